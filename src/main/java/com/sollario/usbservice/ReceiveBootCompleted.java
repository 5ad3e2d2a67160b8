/*
 * On a boot broadcast, starts the logging service with an intent carrying the same action, then
 * starts UsbService, then asks OtaService to reset its stored OTA state and schedule an immediate
 * update check.
 */
package com.sollario.usbservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sollario.qbiclogger.QbicLogService;
import com.sollario.usbservice.ota.OtaService;

public class ReceiveBootCompleted extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    //start qbicLogService
    Intent i = new Intent(intent.getAction());
    i.setClass(context, QbicLogService.class);
    context.startService(i);

    Log.i("UsbService", "receive BOOT_COMPLETED");
    // start UsbService
    Intent usb_serviceIntent = new Intent(context, UsbService.class);
    context.startService(usb_serviceIntent);

    // register service to wake up at certain point
    OtaService.notifyBoot(context);
  }
}
