/*
 * Runs the app's queued work synchronously: broadcast hands the intent to the app and then calls
 * settle. settle repeats looper idling, service starts, activity launch and teardown, and due
 * alarms until a pass changes nothing, then prints the reboots and broadcasts it has not printed
 * yet, with counters ensuring each is printed once. waitSeconds and waitFor move the main looper
 * clock on in 100 ms steps and settle after each step.
 */
package com.sollario.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IRecoverySystem;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the parts of the Android system that Robolectric does not play. It runs each
 * service the app starts (one instance per class, onStartCommand for each start), opens each
 * activity it starts and drops it when it finishes, fires alarms when due, and lets device time
 * pass. Its recovery service takes the install command and prints it; the reboot that follows is
 * printed, and nothing reboots. Each broadcast that the app sends is printed with its extras.
 * MEDIA_MOUNTED / MEDIA_UNMOUNTED set the storage state of their path.
 */
public class Device {
    private static final long STEP_MILLIS = 100;

    public final Application mApp = RuntimeEnvironment.getApplication();
    private final Map<String, Service> mServices = new HashMap<>();
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    private int mStartId = 0;
    private int mReboots = 0;
    private int mBroadcasts = 0;
    private Intent mDelivered = null;

    public Device() {
        IRecoverySystem recovery = (IRecoverySystem) Proxy.newProxyInstance(
                IRecoverySystem.class.getClassLoader(), new Class<?>[] {IRecoverySystem.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("setupBcb")) {
                        System.out.println("recovery: " + args[0].toString().trim().replace('\n', ' '));
                    }
                    // Unlike the platform recovery service, every boolean call answers true and
                    // nothing is written or installed.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        ShadowServiceManager.addBinderService(Context.RECOVERY_SERVICE, IRecoverySystem.class, recovery);
    }

    public void broadcast(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_MEDIA_MOUNTED.equals(action) || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
            ShadowEnvironment.setExternalStorageState(new File(intent.getData().getPath()),
                    Intent.ACTION_MEDIA_MOUNTED.equals(action) ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED);
        }
        mDelivered = intent;
        mApp.sendBroadcast(intent);
        settle();
    }

    /**
     * Runs what is due now, without letting time pass.
     */
    public void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
                startService(intent);
                busy = true;
            }
            while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
                mActivities.add(Robolectric.buildActivity(activityClass(intent), intent).setup());
                busy = true;
            }
            for (Iterator<ActivityController<? extends Activity>> it = mActivities.iterator(); it.hasNext(); ) {
                ActivityController<? extends Activity> activity = it.next();
                if (activity.get().isFinishing()) {
                    activity.pause().stop().destroy();
                    it.remove();
                    busy = true;
                }
            }
            ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (alarm.triggerAtTime <= SystemClock.elapsedRealtime()) {
                    alarms.fireAlarm(alarm);
                    busy = true;
                }
            }
        }
        List<String> reboots = shadowOf((PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).getRebootReasons();
        while (mReboots < reboots.size()) {
            System.out.println("reboot: " + reboots.get(mReboots++));
        }
        List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
        while (mBroadcasts < broadcasts.size()) {
            Intent intent = broadcasts.get(mBroadcasts++);
            if (intent != mDelivered) {
                String line = "broadcast: " + intent.getAction();
                Bundle extras = intent.getExtras();
                for (String key : extras == null ? Collections.<String>emptySet() : extras.keySet()) {
                    line += " " + key + "=" + extras.get(key);
                }
                System.out.println(line);
            }
        }
    }

    /**
     * Lets device time pass; background threads run meanwhile in real time.
     */
    public void waitSeconds(double seconds) throws InterruptedException {
        for (long left = (long) (seconds * 1000); left > 0; left -= STEP_MILLIS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(STEP_MILLIS, left)));
            settle();
            Thread.sleep(10);
        }
    }

    /**
     * Lets device time pass until done holds, for at most maxSeconds; returns whether it held.
     */
    public boolean waitFor(double maxSeconds, BooleanSupplier done) throws InterruptedException {
        for (double waited = 0; !done.getAsBoolean(); waited += 0.1) {
            if (waited >= maxSeconds) {
                return false;
            }
            waitSeconds(0.1);
        }
        return true;
    }

    public Activity topActivity() {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = mServices.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            mServices.put(name, service);
        }
        // Here start ids are counted across all services together, whereas Android numbers the
        // starts of each service separately; the flags are always 0.
        service.onStartCommand(intent, 0, ++mStartId);
    }
}
