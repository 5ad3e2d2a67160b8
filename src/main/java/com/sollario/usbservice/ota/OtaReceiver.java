package com.sollario.usbservice.ota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OtaReceiver extends BroadcastReceiver
{
  private static final String TAG = OtaReceiver.class.getSimpleName(); 

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    Log.d(TAG, "intent action " + action);
    // OTA push intents are sent to OtaPushMonitorService, which marks a push
    // in progress and transfers them to OtaService when started.
    
    
    if("qbic.intent.action.START_WRITE_OTA".equals(action) || 
       "qbic.intent.action.END_WRITE_OTA".equals(action) || 
       "qbic.intent.action.EXECUTE_OTA".equals(action)    )
    {
      intent.setClass(context, OtaPushMonitorService.class);
    }
    else
    {
      intent.setClass(context, OtaService.class);
    }
    context.startService(intent);
  }
}
