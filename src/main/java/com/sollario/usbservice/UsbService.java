/*
 * Listens for media mount and unmount of file: URIs, forwards each event with its storage type to
 * the log service, and on a USB mount looks for a single firmware zip and validates it. Results
 * reach the user through the Main dialog: the first message starts the activity, and later ones
 * reach it by broadcast until Main sends cmd 1. A valid package's path is kept until the dialog
 * sends cmd 2, which shows a progress notice and starts the install.
 */
package com.sollario.usbservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RecoverySystem;
import android.util.Log;

import com.sollario.qbiclogger.QbicLogService;
import com.sollario.qbiclogger.QbicLogSettings;
import com.sollario.qbiclogger.QbicLogSettings.STORAGE_TYPE;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Hands storage mount events to the log service, checks a mounted USB storage for a firmware
 * package and opens the dialog that asks for the password to install it.
 */
public class UsbService extends Service {

    private static final String TAG = "UsbService";

    public static final String INTERNAL_STORAGE_PATH = "/mnt/internal_sd";
    public static final String SD_STORAGE_PATH = "/mnt/external_sd";
    public static final String USB_STORAGE_PATH = "/mnt/usb_storage";

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not running.
     */
    public static UsbService mInstance = null;

    /**
     * True from the first showDialog until cmd 1; while it is true, messages go by broadcast
     * instead of starting a new activity.
     */
    private boolean mIsDialogShown = false;
    /**
     * Set only when a package passes validation; cmd 2 installs nothing while it is null, and cmd
     * 1 clears it.
     */
    private String mOtaPackagePath = null;

    private final BroadcastReceiver mStorageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String path = intent.getData().getPath();
            STORAGE_TYPE type = STORAGE_TYPE.fromName(path);
            Log.i(TAG, intent.getAction() + " " + path);

            Intent event = new Intent(intent.getAction());
            event.putExtra(QbicLogSettings.STR_KEY_STORAGE_TYPE, type.mValue);
            QbicLogService logService = QbicLogService.getInstance();
            // When the log service is not running, the event is not delivered to it.
            if (logService != null) {
                logService.notifyEvent(event);
            }

            // Only a USB mount checks for firmware; unmounts and other storages are only
            // forwarded.
            if (type == STORAGE_TYPE.STORAGE_USB && Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                checkOtaPackage();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        mInstance = this;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file: URI, and a filter without a data scheme does not match
        // intents that have data.
        filter.addDataScheme("file");
        registerReceiver(mStorageReceiver, filter);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        unregisterReceiver(mStorageReceiver);
        mInstance = null;
        super.onDestroy();
    }

    /**
     * cmd 1: the dialog is closing. cmd 2: the right password was entered.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, read as cmd 0, which does nothing.
        int cmd = (intent == null) ? 0 : intent.getIntExtra("cmd", 0);
        Log.d(TAG, "onStartCommand cmd " + cmd);
        if (cmd == 1) {
            mIsDialogShown = false;
            mOtaPackagePath = null;
        } else if (cmd == 2 && mOtaPackagePath != null) {
            // The progress notice goes to the open dialog first; the error follows only if
            // installPackage throws.
            showDialog(R.string.notice, R.string.firmware_update_progress_msg, 0, false);
            try {
                RecoverySystem.installPackage(this, new File(mOtaPackagePath));
            } catch (IOException e) {
                Log.e(TAG, "install " + mOtaPackagePath + " fail", e);
                showDialog(R.string.error, R.string.firmware_update_fail, 1, false);
            }
        }
        return START_STICKY;
    }

    private void checkOtaPackage() {
        List<String> packages = QbicOtaUtils.findZipAtMost2FilesFromUSB();
        // More than one zip is reported as an error; no zip shows nothing.
        if (packages.size() > 1) {
            showDialog(R.string.error, R.string.firmware_update_fail_too_many_files, 1, false);
        } else if (packages.size() == 1) {
            switch (QbicOtaUtils.checkOtaJarValid(this, packages.get(0))) {
                case QbicOtaUtils.OTA_OK:
                    mOtaPackagePath = packages.get(0);
                    showDialog(R.string.password, R.string.firmware_update_desc, 0, true);
                    break;
                case QbicOtaUtils.OTA_ERROR_VERSION:
                    showDialog(R.string.error, R.string.firmware_update_fail_old_version, 1, false);
                    break;
                // Every result other than OTA_OK and OTA_ERROR_VERSION is reported as a
                // certificate error.
                default:
                    showDialog(R.string.error, R.string.firmware_update_fail_incorrect_cert, 1, false);
                    break;
            }
        }
    }

    /**
     * Opens Main, or updates it through its broadcast while it is shown.
     */
    private void showDialog(int aTitleId, int aMsgId, int aType, boolean aCouldCancel) {
        Intent intent = new Intent();
        intent.putExtra(Utils.EXTRA_TITLE, getString(aTitleId));
        intent.putExtra(Utils.EXTRA_MSG, getString(aMsgId));
        intent.putExtra(Utils.EXTRA_TYPE, aType);
        intent.putExtra(Utils.EXTRA_COULD_CANCEL, aCouldCancel);
        intent.putExtra(Utils.EXTRA_NEED_LOG, true);
        // While a dialog is open, the message goes by broadcast so the same Main shows it, as
        // UsbServiceTest checks; otherwise Main is started in a new task, which a start from a
        // service context requires.
        if (mIsDialogShown) {
            intent.setAction(Utils.ACTION_OPEN_DIALOG_MANAGER);
            sendBroadcast(intent);
        } else {
            intent.setClass(this, Main.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            mIsDialogShown = true;
        }
    }
}
