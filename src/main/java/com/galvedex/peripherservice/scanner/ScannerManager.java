/*
 * Exposes the scanner service's static status and builds the paths of the main and backup scanner
 * config JSON files inside the app's private files directory.
 */
package com.galvedex.peripherservice.scanner;

import android.content.Context;

public class ScannerManager {
   public int getStatus() {
        return IminScannerService.STATUS;
    }

    /**
     * The path is built from the current files directory, so it follows the context's app and
     * user.
     */
    public static String getConfigJsonPath(Context mContext) {
        return mContext.getFilesDir().getAbsolutePath() + "/scannerConfig.json";
    }

    public static String getBackUpConfigJsonPath(Context mContext) {
        return mContext.getFilesDir().getAbsolutePath() + "/scannerConfigBackUp.json";
    }
}
