/*
 * Tracks whether OTA packages are being pushed: each start sets a static flag and restarts a
 * five-minute timer, and once five minutes pass with no new start the flag is cleared and the
 * service stops itself. Each non-null intent is forwarded to OtaService, which checks isPushing
 * before downloading.
 */
package com.sollario.usbservice.ota;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class OtaPushMonitorService extends Service
{
  private static final String TAG = OtaPushMonitorService.class.getSimpleName();
  private static final long WAIT_MILLIS = 5 * 60 * 1000; // 5 minutes

  /**
   * Volatile because OtaService reads it on its worker thread while this service writes it on the
   * main thread.
   */
  private static volatile boolean sIsPushing = false;

  private final Handler mHandler = new Handler();

  private final Runnable mRunnable =
      new Runnable()
      {
        @Override
        public void run()
        {
          sIsPushing = false;
          stopSelf();
        }
      };

  /**
   * Return true if the OTA related packages are being pushed.
   */
  public static boolean isPushing()
  {
    return sIsPushing;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    Log.d(TAG, "intent action " + (intent == null ? "null" : intent.getAction()));

    // Only the latest start counts: starts at minute 0 and minute 3 keep the flag set until minute
    // 8.
    mHandler.removeCallbacks(mRunnable);
    sIsPushing = true;
    mHandler.postDelayed(mRunnable, WAIT_MILLIS);

    if (intent != null)
    {
      // Transfer intent to the OtaService for processing.
      intent.setClass(this, OtaService.class);
      startService(intent);
    }

    // A sticky restart may deliver a null intent, which still marks a push but forwards nothing.
    return START_STICKY;
  }

  @Override
  public void onDestroy()
  {
    Log.d(TAG, "onDestroy");
    super.onDestroy();
  }
}
