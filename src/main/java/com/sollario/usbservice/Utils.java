/*
 * Static helpers shared by the service: intent key and action constants, a broadcast shortcut,
 * reflective access to hidden platform APIs, and a one-at-a-time toast queue. showToast either
 * shows a toast on the main looper or, if one is already up, queues it in sToastArray.
 * MyCountDowntimer keeps the current toast visible and hands over to the next queued one, and
 * isShowToast marks whether a timer currently owns the screen.
 */
package com.sollario.usbservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class Utils {

    public static final String EXTRA_TYPE = "TYPE";
	public static final String EXTRA_MSG = "MSG";
	public static final String EXTRA_TITLE = "TITLE";
    public static final String EXTRA_COULD_CANCEL = "COULD_CANCEL";
    public static final String EXTRA_NEED_LOG = "NEED_LOG";

    public static final String ACTION_OPEN_DIALOG_MANAGER = "com.sollario.usbservice.open_dialog_manager";
    public static final String ACTION_CLOSE_DIALOG_MANAGER = "com.sollario.usbservice.close_dialog_manager";
    public static final String ACTION_UPDATE_CONTENT = "com.sollario.usbservice.update_content";
    public static final String ACTION_RECOUNTDOWN_BACK_HOME = "com.sollario.usbservice.recountdown_back_home";

    public static final String randomLetters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Pending toasts in arrival order; index 0 is shown next.
     */
    private static ArrayList<MyToast> sToastArray = new ArrayList<>();
    /**
     * True from the moment a toast is posted until its timer finishes; both writes happen under
     * the Utils class lock.
     */
    private static boolean isShowToast = false;

    public static void sendBroadcast(Context c, String action){
		Intent i = new Intent(action);
		c.sendBroadcast(i);
	}

    /*
     * Hide navigation bar
     */
    public static void hideSystemUI(Activity activity) {
        Window w = activity.getWindow();

        // Both the method and the flag are hidden APIs looked up by reflection; if either lookup
        // fails the method is nulled, so nothing is applied.
        Method method = null;
        int flag = 0;
        try {
            method = Window.class.getMethod("addPrivateFlags", new Class[]{Integer.TYPE});
            flag = WindowManager.LayoutParams.class.getField("PRIVATE_FLAG_FORCE_HIDE_NAV_BAR").getInt(null);
        } catch (Exception e) {
            method = null;
        }
        if (method != null) {
            try {
                Log.d("UsbServiceUtils", "Set PRIVATE_FLAG_FORCE_HIDE_NAV_BAR");
                // Invocation errors are ignored, so where these APIs are absent the call has no
                // effect.
                method.invoke(w, flag);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads a property through the hidden SystemProperties.get via reflection; the context is
     * unused, and any failure or non-String result yields an empty string.
     */
    public static String getSystemProperties(Context context, String key) {
        String ret = "";
        try{
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getMethod("get", new Class<?>[] { String.class });
            Object obj = method.invoke(null, new Object[]{key});
            if(obj != null && obj instanceof String){
                ret = (String)obj;
            }
        }
        catch(Exception e){
            Log.e("UsbServiceUtils", "getSystemProperties, Fail to get " + key, e);
        }
        return ret;
    }

    public static class MyToast
    {
        public MyToast(String aText, long aDur)
        {
            mText = aText;
            mDur = aDur;
        }
        public final String mText;
        public final long mDur;
    }

    /**
     * The sec argument goes straight to CountDownTimer as total milliseconds, so the one-argument
     * overload's 10000 keeps a toast up for about 10 seconds.
     */
    public static synchronized void showToast(final String text, final long sec)
    {
        Log.v("UsbServiceUtils", "showToast:" + text);

        if(isShowToast)
        {
            synchronized (sToastArray)
            {
                sToastArray.add(new MyToast(text, sec));
            }
            return;
        }

        isShowToast = true;
        // Toasts must be created and shown on the main thread, so the work is posted to the app's
        // main looper whatever thread calls this.
        new Handler(App.getAppContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast aToast = Toast.makeText(App.getAppContext(), text, Toast.LENGTH_LONG);
                aToast.show();
                new MyCountDowntimer(aToast, sec, 2000).start();
            }
        });
    }

    public static void showToast(final String text)
    {
        showToast(text, 10000);
    }

    /**
     * Ticks every 2000 ms for the requested duration; isCancel stops a timer that has already
     * handed over from acting on late ticks or on finish.
     */
    public static class MyCountDowntimer extends CountDownTimer
    {
        final Toast toast;
        boolean isCancel = false;
        public MyCountDowntimer(Toast aToast, long totalTime, long interval){
            super(totalTime, interval);
            toast = aToast;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if(isCancel)
                return;

            // Switches only once the current toast is actually on screen and something is waiting;
            // isShowToast stays true across the handover.
            if(toast.getView().getWindowVisibility() == View.VISIBLE && !sToastArray.isEmpty()) {
                Log.v("UsbServiceUtils", "toast is shown, show next");
                MyToast aMyToast;
                synchronized (sToastArray) {
                    aMyToast = sToastArray.get(0);
                    sToastArray.remove(0);
                }

                isCancel = true;
                toast.cancel();
                cancel();

                Toast aToast = Toast.makeText(App.getAppContext(), aMyToast.mText, Toast.LENGTH_LONG);
                aToast.show();
                new MyCountDowntimer(aToast, aMyToast.mDur, 2000).start();
            }
            else
            {
                // Re-showing on each tick keeps a LENGTH_LONG toast up for longer totals, e.g.
                // about five ticks across 10000 ms.
                toast.show();
            }
        }

        @Override
        public void onFinish() {
            Log.v("UsbServiceUtils", "MyCountDowntimer:onFinish");
            if(isCancel)
                return;

            isCancel = true;
            toast.cancel();
            // under showToast's lock, so a toast queued meanwhile is shown and not left behind
            synchronized (Utils.class) {
                isShowToast = false;
                if (!sToastArray.isEmpty()) {
                    MyToast aMyToast = sToastArray.remove(0);
                    // Runs on the main thread holding the Utils class lock, which showToast
                    // re-enters; with the flag just cleared it shows this toast and sets the flag
                    // again.
                    showToast(aMyToast.mText, aMyToast.mDur);
                }
            }
        }
    }

}
