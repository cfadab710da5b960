/*
 * Sets up the process at startup. It stores itself in the static myApplication for code without a
 * Context, initialises the crash handler and toast library, records the screen orientation, and
 * registers a KeyEventReceiver for the "com.galvedex.keyevent" broadcast action.
 */
package com.galvedex.peripherservice;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.util.Log;

import com.hjq.toast.Toaster;
import com.galvedex.peripherservice.receiver.KeyEventReceiver;
import com.galvedex.peripherservice.utils.CrashHandler;

public class IminApplication extends Application {
    public static Application myApplication;
    public static int orientation;
    public static String TAG = "MyApplication";

    public static volatile Activity currentActivity;
    public static volatile String printStatus = "";

    public static int isVoice = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        myApplication = this;

        Log.e(TAG, "MyApplication onCreate");

        CrashHandler.getInstance().init(this);

        // Read once at process start, so a later rotation does not update this field.
        orientation = getResources().getConfiguration().orientation;
        Toaster.init(this);

        Thread initAppThread = new Thread(new Runnable() {
            @Override
            public void run() {
            }
        });
        initAppThread.start();

        KeyEventReceiver keyEventReceiver = new KeyEventReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galvedex.keyevent");
        registerReceiver(keyEventReceiver, intentFilter);
    }
}
