/*
 * Runs the OTA workflow as an IntentService, handling one intent at a time on a worker thread. A
 * boot notification triggers a reset that syncs the OTA settings from system settings into shared
 * preferences and then queues an immediate alarm intent. Each alarm runs an OtaUpdater unless
 * packages are being pushed, and reschedules itself five minutes later when the updater asks for
 * it or the run is skipped. Push intents for writing, verifying and executing a package are
 * handled here too, and onStartCommand cancels any running download as soon as one arrives.
 */
package com.sollario.usbservice.ota;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.sollario.common.OtaNative;
import com.sollario.common.QbicUtils;
import com.sollario.common.UserAgent;
import com.sollario.usbservice.Manifest;

import java.util.Random;

public class OtaService extends IntentService
{
  private static final String TAG = OtaService.class.getSimpleName();
  private static final long FW_RECHECK_ALARM_TIME = 5 * 60 * 1000; // in millis

  /**
   * Set only while an alarm-driven update runs; read and written under the OtaService class lock
   * so the main thread can cancel it.
   */
  private volatile OtaUpdater mUpdater = null;

  public OtaService()
  {
    super(TAG);
  }

  public static void notifyBoot(Context aContext)
  {
    Intent intent = new Intent(aContext, OtaService.class);
    intent.setAction("com.sollario.intent.action.OTA.RESET");
    aContext.startService(intent);
  }

  private void onResetIntent(Intent aIntent)
  {
    Log.d(TAG, "onResetIntent");
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = sp.edit();
    String action = Settings.System.getString(getContentResolver(), "qbic_ota_action");
    String method = Settings.System.getString(getContentResolver(), "qbic_ota_method");
    String updateMinus = Settings.System.getString(getContentResolver(), "qbic_ota_updateMinus");
    // A blank or whitespace-only action means no OTA is configured, so all stored OTA state is
    // dropped and the daily reboot install path is cleared.
    if(TextUtils.isEmpty(action) || TextUtils.isEmpty(action.trim()))
    {
      Log.d(TAG, "no action for setting ota");
      editor.remove("requestId");
      editor.remove("action");
      editor.remove("method");
      editor.remove("updateMinus");
      editor.remove("checksum");
      editor.apply();
      setDailyRebootInstallPath(this, null);
      return;
    }
    action = QbicUtils.addHttpHeaderIfNeed(action.trim());
    boolean resetRequest = false;
    // A stored id of 0 or below, including the default when none was saved, forces a new request.
    int oriReqId = sp.getInt("requestId", 0);
    if(oriReqId <= 0)
    {
      // No valid original request id.
      resetRequest = true;
    }
    else
    {
      String oriAction = sp.getString("action", "");
      String oriMethod = sp.getString("method", "");
      String oriUpdateMinus = sp.getString("updateMinus", "");
      if (!TextUtils.equals(action, oriAction) ||
          !TextUtils.equals(method, oriMethod) ||
          !TextUtils.equals(updateMinus, oriUpdateMinus))
      {
        resetRequest = true;
      }
    }
    if (resetRequest)
    {
      // Generate a different request id from original.
      Random random = new Random(System.currentTimeMillis());
      int newReqId;
      do
      {
        newReqId = random.nextInt(100000);
      } while (newReqId == oriReqId);
      editor.putInt("requestId", newReqId);
      
      editor.putString("action", action);
      editor.putString("method", method);
      editor.putString("updateMinus", updateMinus);
      // The stored checksum belongs to the previous settings, so it is dropped with them.
      editor.remove("checksum");
      // Clear the daily reboot install path for the new OTA settings.
      setDailyRebootInstallPath(this, null);
    }
    editor.apply();

    // The zero delay queues an alarm intent at once; it runs after this reset returns because
    // intents are handled in order.
    resetAlarm(0); // check ota packages now
  }

  static void setDailyRebootInstallPath(Context aContext, String aPath)
  {
    Intent i = new Intent("com.sollario.intent.action.OTA.ALIGN_DAILY_REBOOT_PATH");
    // With a null or empty path no extra is sent, which is how callers clear the path; receivers
    // must hold the OTA permission.
    if(!TextUtils.isEmpty(aPath))
    {
      i.putExtra("dailyRebootInstallPath", aPath);
    }
    aContext.sendBroadcast(i, Manifest.permission.OTA);
  }

  private void resetAlarm(long aMillis)
  {
    Intent intent = new Intent(this, OtaService.class);
    intent.setAction("com.sollario.intent.action.OTA.ALARM");
    // The fixed request code and FLAG_CANCEL_CURRENT make each call replace the previous alarm, so
    // only the latest scheduled check stays pending.
    PendingIntent pi = PendingIntent.getService(this, 152001, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    am.cancel(pi);

    if (aMillis > 0)
    {
      // ELAPSED_REALTIME counts time since boot and does not wake the device;
      // FW_RECHECK_ALARM_TIME of 300000 ms logs as 300 seconds.
      am.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + aMillis, pi);
    }
    else
    {
      startService(intent);
    }
    Log.d(TAG, "Reset alarm to wake up after " + aMillis / 1000 + " seconds");
  }

  private void onAlarmIntent()
  {
    Log.d(TAG, "onAlarmIntent");

    boolean resetAlarm = true;
    // While a push is in progress the updater is skipped and resetAlarm stays true, so the check
    // is retried five minutes later.
    if (!OtaPushMonitorService.isPushing())
    {
      synchronized (OtaService.class)
      {
        mUpdater = new OtaUpdater(this);
        // a push that began after the check above found no updater to cancel
        if (OtaPushMonitorService.isPushing())
        {
          mUpdater.cancel();
        }
      }
      // perform runs outside the lock so cancelDownload can reach mUpdater while it works; its
      // return value decides whether to reschedule.
      resetAlarm = mUpdater.perform();

      synchronized (OtaService.class)
      {
        mUpdater = null;
      }
    }

    if (resetAlarm)
    {
      resetAlarm(FW_RECHECK_ALARM_TIME);
    }
  }

  private void cancelDownload()
  {
    Log.d(TAG, "cancelDownload");
    synchronized(OtaService.class)
    {
      if (mUpdater != null)
      {
        mUpdater.cancel();
      }
    }
  }

  private void onStartWriteOtaIntent()
  {
    Log.d(TAG, "onStartWriteOtaIntent");
    OtaUpdater.clean();
  }

  /**
   * filename comes from the ota_file_path extra and is null if the sender left it out; the verify
   * result is broadcast as ota_verify_result.
   */
  private void onEndWriteOtaIntent(String filename)
  {
    Log.d(TAG, "onEndWriteOtaIntent");
    int value = new OtaUpdater(this).verify(filename);
    Intent intent = new Intent("qbic.intent.action.VERIFY_OTA_RESULT");
    intent.putExtra("ota_verify_result", value);
    sendBroadcast(intent);
  }

  private void onExecuteOtaIntent()
  {
    Log.d(TAG, "onExecuteOtaIntent");
    new OtaUpdater(this).installPackage();
  }

  @Override
  public void onCreate() //must init before onStartCommand
  {
    super.onCreate();

    // The WebView is built only to derive a user-agent string for OtaNative; onCreate runs on the
    // main thread, where a WebView must be created.
    WebView webView = new WebView(this);

    OtaNative.setUserAgent(new UserAgent(webView).getFinalUserAgent());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();
    // This runs on the main thread before the intent is queued, so a running download is cancelled
    // at once instead of after the current onHandleIntent returns.
    if("qbic.intent.action.START_WRITE_OTA".equals(action) ||
       "qbic.intent.action.END_WRITE_OTA".equals(action) ||
       "qbic.intent.action.EXECUTE_OTA".equals(action)    )
    {
      cancelDownload();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Actions not listed below are ignored.
    String action = intent.getAction();
    if("com.sollario.intent.action.OTA.RESET".equals(action))
    {
      onResetIntent(intent);
    }
    else if("com.sollario.intent.action.OTA.ALARM".equals(action))
    {
      onAlarmIntent();
    }
    else if("qbic.intent.action.START_WRITE_OTA".equals(action))
    {
      onStartWriteOtaIntent();
    }
    else if("qbic.intent.action.END_WRITE_OTA".equals(action))
    {
      String filepath = intent.getStringExtra("ota_file_path");
      onEndWriteOtaIntent(filepath);
    }
    else if("qbic.intent.action.EXECUTE_OTA".equals(action))
    {
      onExecuteOtaIntent();
    }
  }
}
