package com.galvedex.peripherservice.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

import java.util.List;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * Sets a system property; the app must be a system app for the persist.sys.* keys.
     */
    public static void setProperties(String key, String value) {
        try {
            SystemProperties.set(key, value);
        } catch (Exception e) {
            Log.e(TAG, "setProperties " + key + " failed: " + e.getMessage());
        }
    }

    public static String getSystemProperties(String key, String defValue) {
        return SystemProperties.get(key, defValue);
    }

    /**
     * Whether a service with this full class name is running (only the caller's own on newer
     * Android).
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Package of the activity on top of the foreground task, e.g. the camera app using the camera;
     * "" when no task is visible.
     */
    public static String getTopActivityPackageName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return "";
        }
        return tasks.get(0).topActivity.getPackageName();
    }

    public static int dp2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Upper-case hex, one space between bytes, e.g. "04 F3 00".
     */
    public static String bytes2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
