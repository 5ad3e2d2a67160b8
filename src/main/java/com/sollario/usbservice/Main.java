/*
 * Shows a full-screen dialog whose title, message and cancel button come from the launch extras
 * and from later open broadcasts. When the title matches the password string, it also shows a
 * password field and an unlock button. It then starts a 10-second countdown on the cancel button
 * that sends a close broadcast when it ends. Typing or pressing a button pauses the countdown and
 * schedules a recount 30 seconds later on a background handler thread. A close broadcast starts
 * UsbService with cmd 1 and finishes the activity. A matching password starts it with cmd 2, and
 * type-1 dialogs close themselves after 3 seconds.
 */
package com.sollario.usbservice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sollario.common.QbicUtils;

public class Main extends Activity implements TextWatcher {

    private static final String TAG = "UsbServiceMain";
    /**
     * Length of the cancel countdown in seconds; startTimer() resets mCountDownCounter to this
     * before every start.
     */
    private static final int DEF_USB_COUNTDOWN_SEC = 10;
    private int mCountDownCounter = DEF_USB_COUNTDOWN_SEC;

    private CountDownTimer mTimer = null;
    private Button mCancelButton;
    private Button mUnlockButton;
    private TextView mTitle;
    private TextView mMsg;
    private EditText mPWText;
    private HandlerThread mThread;
    private Handler mThreadHandler;

    /**
     * Runs on the "DM" handler thread. It rebroadcasts the recount action only while the unlock
     * button is still visible, so a dialog that has since switched to a non-password view is not
     * counted down again. The receiver then restarts the timer.
     */
    private Runnable mBack2CountDownAgainRunnable = new Runnable() {
        public void run() {
            Log.d(TAG, "Trigger Back2CountDownAgain Runnable");
            if (isUnlockViewShow()) {
                Utils.sendBroadcast(Main.this, Utils.ACTION_RECOUNTDOWN_BACK_HOME);
            }
        }
    };

    /**
     * Removing the pending run first leaves only one run, 30 s after the most recent call. For
     * example, edits at 0 s and 20 s give a single recount at 50 s.
     */
    private void restartBack2CountDownAgainTimer() {
        Log.d(TAG, "restartBack2CountDownAgainTimer");
        if (mThreadHandler != null) {
            mThreadHandler.removeCallbacks(mBack2CountDownAgainRunnable);
            mThreadHandler.postDelayed(mBack2CountDownAgainRunnable, 30000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Utils.hideSystemUI(this);

        mTitle = findViewById(R.id.title);
        mMsg = findViewById(R.id.msg);
        mPWText = findViewById(R.id.passwd);
        mPWText.addTextChangedListener(this);
        mUnlockButton = findViewById(R.id.btn_unlock);
        mCancelButton = findViewById(R.id.btn_cancel);

        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Utils.ACTION_CLOSE_DIALOG_MANAGER);
        ifilter.addAction(Utils.ACTION_OPEN_DIALOG_MANAGER);
        ifilter.addAction(Utils.ACTION_RECOUNTDOWN_BACK_HOME);
        // Unregistered in onDestroy. The filter lists exactly the three actions this activity
        // reacts to, and only senders holding the OTA permission reach it.
        registerReceiver(mDialogReceiver, ifilter, Manifest.permission.OTA, null);
        // This thread hosts both delayed runnables (auto-close and recount). onDestroy quits it,
        // which drops any runs still pending.
        mThread = new HandlerThread("DM");
        mThread.start();
        mThreadHandler = new Handler(mThread.getLooper());


        // Starts UsbService only when its static instance is null, so an already running service
        // is not started again from here.
        if (UsbService.mInstance == null) {
            Intent serviceIntent = new Intent(this, UsbService.class);
            startService(serviceIntent);
        }

        // Launch extras are handled the same way as an open broadcast. Without extras, the views
        // keep their layout defaults and no countdown starts.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.getBoolean(Utils.EXTRA_NEED_LOG)) {
                Log.i("UsbService", "ACTION_OPEN_DIALOG_MANAGER, msg=" + b.getString(Utils.EXTRA_MSG, ""));
            }
            mTitle.setText(b.getString(Utils.EXTRA_TITLE, ""));
            mMsg.setText(b.getString(Utils.EXTRA_MSG, ""));
            // Type 1 marks a transient dialog. It closes itself 3000 ms later by broadcasting the
            // close action.
            if (b.getInt(Utils.EXTRA_TYPE) == 1) {
                mThreadHandler.postDelayed(closeDialogRunnable, 3000);
            }

            if (b.getBoolean(Utils.EXTRA_COULD_CANCEL)) {
                mCancelButton.setVisibility(View.VISIBLE);
            } else {
                mCancelButton.setVisibility(View.GONE);
            }

            // The password view appears only when the title equals the password string, ignoring
            // case. showPWView also starts the countdown.
            if (needShowPWView(b.getString(Utils.EXTRA_TITLE, ""))) {
                showPWView();
            } else {
                hidePWView();
            }
        }
    }

    /**
     * Back presses are swallowed, so the dialog leaves only through the close broadcast.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mDialogReceiver);
        // Cancels a running countdown so its onFinish cannot broadcast a close after the activity
        // is gone.
        stopTimer();
        mThread.quit();
    }

    /**
     * Posted on the handler thread. The close broadcast it sends is handled by mDialogReceiver,
     * which does the actual finishing.
     */
    private Runnable closeDialogRunnable = new Runnable() {
        public void run() {
            Log.i("UsbService", "sendBroadcast ACTION_CLOSE_DIALOG_MANAGER");
            Utils.sendBroadcast(Main.this, Utils.ACTION_CLOSE_DIALOG_MANAGER);
        }
    };

    /**
     * Dispatches on the three registered actions: open updates the dialog, close notifies the
     * service and finishes, and recount restarts the countdown.
     */
    private final BroadcastReceiver mDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // Every received broadcast first cancels a pending auto-close. An open broadcast of
            // type 1 then posts it again, restarting the 3-second wait.
            mThreadHandler.removeCallbacks(closeDialogRunnable);
            if (TextUtils.equals(intent.getAction(), Utils.ACTION_OPEN_DIALOG_MANAGER)) {
                if (intent.getExtras().getBoolean(Utils.EXTRA_NEED_LOG)) {
                    Log.i("UsbService", "ACTION_OPEN_DIALOG_MANAGER, msg=" + intent.getExtras().
                        getString(Utils.EXTRA_MSG, ""));
                }

                mTitle.setText(intent.getExtras().getString(Utils.EXTRA_TITLE, ""));
                mMsg.setText(intent.getExtras().getString(Utils.EXTRA_MSG, ""));
                if (intent.getExtras().getInt(Utils.EXTRA_TYPE) == 1) {
                    mThreadHandler.postDelayed(closeDialogRunnable, 3000);
                }

                if (intent.getExtras().getBoolean(Utils.EXTRA_COULD_CANCEL)) {
                    mCancelButton.setVisibility(View.VISIBLE);
                } else {
                    mCancelButton.setVisibility(View.GONE);
                }

                if (needShowPWView(intent.getExtras().getString(Utils.EXTRA_TITLE, ""))) {
                    showPWView();
                } else {
                    hidePWView();
                }
            } else if (TextUtils.equals(intent.getAction(), Utils.ACTION_CLOSE_DIALOG_MANAGER)) {
                Log.i("UsbService", "ACTION_CLOSE_DIALOG_MANAGER");

                // Tells UsbService with cmd 1 that the dialog is closing, before the activity
                // finishes.
                Intent usb_serviceIntent = new Intent(context, UsbService.class);
                usb_serviceIntent.putExtra("cmd", 1);
                context.startService(usb_serviceIntent);

                hideKeyboard();
                finish();
            } else if (TextUtils.equals(intent.getAction(), Utils.ACTION_RECOUNTDOWN_BACK_HOME)) {
                Log.i(TAG, "ACTION_RECOUNTDOWN_BACK_HOME");
                // Stopping first is required because startTimer(long) does nothing while mTimer is
                // non-null. Together the two calls restart the countdown from 10.
                stopTimer();
                startTimer();
            }
        }
    };


    /**
     * While the countdown runs, the first press only pauses it and arms the 30-second recount. A
     * press with no timer running closes the dialog.
     */
    public void btnCancelClick(View v) {
        Log.i("UsbService", "btnUnlockClick");
        if (mTimer != null) {
            // stop timer and reset
            stopTimer();
            mCancelButton.setText(getResources().getString(android.R.string.cancel));
            // Post count down again out of 30 sec
            restartBack2CountDownAgainTimer();
        } else {
            Utils.sendBroadcast(this, Utils.ACTION_CLOSE_DIALOG_MANAGER);
        }
    }

    /**
     * Pressing unlock also pauses a running countdown. The password check follows either way, so a
     * wrong password leaves the countdown paused with the recount pending.
     */
    public void btnUnlockClick(View v) {
        Log.i("UsbService", "btnUnlockClick");
        if (mTimer != null) {
            // stop timer and reset
            stopTimer();
            mCancelButton.setText(getResources().getString(android.R.string.cancel));
            // Post count down again out of 30 sec
            restartBack2CountDownAgainTimer();
        }
        String pwd = mPWText.getText().toString();
        // An empty field, or a field whose QbicUtils.MD5 value differs from
        // QbicUtils.getSecurityPasswd, returns without any further action.
        if (TextUtils.isEmpty(pwd) || !QbicUtils.MD5(pwd).equals(QbicUtils.getSecurityPasswd(this))) {
            Log.d("UsbService", "Unlock fail, No passwd input or compare fail");
            return;
        }
        hideKeyboard();
        Intent usb_serviceIntent = new Intent(this, UsbService.class);
        // cmd 2 tells UsbService the password matched.
        usb_serviceIntent.putExtra("cmd", 2);
        startService(usb_serviceIntent);
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token, so the keyboard is left as is.
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private boolean needShowPWView(String title) {
        if (title.equalsIgnoreCase(getResources().getString(R.string.password))) {
            return true;
        }
        return false;
    }

    /**
     * Package-private. The recount runnable uses it to decide whether the password view is still
     * up.
     */
    boolean isUnlockViewShow() {
        return mUnlockButton.getVisibility() == View.VISIBLE;
    }

    private void showPWView() {
        mPWText.setVisibility(View.VISIBLE);
        mUnlockButton.setVisibility(View.VISIBLE);
        startTimer();
    }

    private void hidePWView() {
        mPWText.setVisibility(View.GONE);
        mUnlockButton.setVisibility(View.GONE);
    }

    /**
     * Safe to call when no timer exists. Nulling mTimer is what lets startTimer(long) create a new
     * one.
     */
    public void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void startTimer() {
        mCountDownCounter = DEF_USB_COUNTDOWN_SEC;
        startTimer(mCountDownCounter);
    }

    /**
     * Returns true only when a new timer was created; while one is running, it returns false and
     * changes nothing.
     */
    public boolean startTimer(long countDownSecs) {
        boolean ret = false;
        if (mTimer == null) {
            long interval = countDownSecs*1000L;
            // A little extra time so the first tick still shows the full count.
            interval += 200;
            mTimer = new CountDownTimer(interval, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Adding 500 rounds to the nearest second. The first tick at about 10200 ms
                    // shows (10200 + 500) / 1000 = 10, and a tick at 4700 ms shows 5.
                    String str = String.format(getResources().getString(R.string.cancel_countdown), (millisUntilFinished + 500) / 1000);
                    mCancelButton.setText(str);
                }

                public void onFinish() {
                    // mTimer is cleared before broadcasting, so a cancel press after expiry takes
                    // the close branch.
                    mTimer = null;
                    Utils.sendBroadcast(Main.this, Utils.ACTION_CLOSE_DIALOG_MANAGER);
                }
            }.start();
            ret = true;
        }
        return ret;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit of the password text pauses the countdown, restores the plain cancel label
        // and schedules the 30-second recount.
        stopTimer();
        mCancelButton.setText(getResources().getString(android.R.string.cancel));
        restartBack2CountDownAgainTimer();
    }
}
