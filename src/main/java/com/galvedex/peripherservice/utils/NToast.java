package com.galvedex.peripherservice.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class NToast {

    /**
     * A short toast in the middle of the screen. Must be called on the main thread.
     */
    public static void showToastCenter(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
