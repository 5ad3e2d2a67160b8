/*
 * Keeps a static handle to the application context, set in onCreate, and lazily opens one private
 * preferences store named "settings" on first request.
 */
package com.sollario.usbservice;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class App extends Application {
    private static final String TAG = App.class.getSimpleName();
    /**
     * Stays null until onCreate runs, so any caller reaching getAppContext before that gets null.
     */
    private static Context sAppContext = null;
    private SharedPreferences mAppSettings = null;

    public static Context getAppContext() {
        return sAppContext;
    }

    public SharedPreferences getAppSharedPreferences() {
        if (null == mAppSettings) {
            mAppSettings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        }
        return mAppSettings;
    }

    @Override
    public void onCreate() {

        Log.v(TAG, "onCreate");

        sAppContext = this;
    }
}
