/*
 * Handles each incoming broadcast as a keep-alive check: if IminScannerService is not running, it
 * starts the service, otherwise it only logs. The check is delegated to Utils through the
 * service's class name.
 */
package com.galvedex.peripherservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.galvedex.peripherservice.IminApplication;
import com.galvedex.peripherservice.scanner.IminScannerService;
import com.galvedex.peripherservice.utils.Utils;

public class KeepAliveReceiver extends BroadcastReceiver {
    private String TAG = KeepAliveReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "receiver keepAlive broadcast");
        if (!isServiceRunning(context.getApplicationContext(), IminScannerService.class)) {
            Log.d(TAG, "iMinScannerService is no running,ready start!");
            Intent iminService = new Intent(IminApplication.myApplication, IminScannerService.class);
            // From API 26, an app in the background may not start a plain service, so the
            // foreground variant is used; the service must then promptly call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                IminApplication.myApplication.startForegroundService(iminService);
            } else {
                context.startService(iminService);
            }
        } else {
            Log.d(TAG, "iMinScannerService is running");
        }
    }

    /**
     * Compares by the class's fully qualified name, which Utils matches against running services.
     */
    public static boolean isServiceRunning(Context context, Class serviceClass) {
        return Utils.isServiceRunning(context, serviceClass.getName());
    }
}
