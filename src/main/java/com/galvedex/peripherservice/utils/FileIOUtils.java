package com.galvedex.peripherservice.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Whole-file reads and writes (UTF-8) for the config files and the app's assets.
 */
public class FileIOUtils {
    private static final String TAG = "FileIOUtils";

    /**
     * Replaces the file's content, creating missing parent directories. Returns false on an error.
     */
    public static boolean writeFileFromString(String filePath, String content) {
        File file = new File(filePath);
        file.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(file);
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writeFileFromString " + filePath, e);
            return false;
        }
    }

    /**
     * Returns the file's content, or null when it is missing or unreadable.
     */
    public static String readFile2String(String filePath) {
        try {
            return readStream(new FileInputStream(filePath));
        } catch (IOException e) {
            Log.d(TAG, "readFile2String " + filePath + ": " + e.getMessage());
            return null;
        }
    }

    public static void copyFilesFromAssets(Context context, String assetName, String destPath) {
        String content = getAssetsJson(assetName, context);
        if (content != null) {
            writeFileFromString(destPath, content);
        }
    }

    /**
     * Returns the asset's content, or null when it cannot be read.
     */
    public static String getAssetsJson(String assetName, Context context) {
        try {
            return readStream(context.getAssets().open(assetName));
        } catch (IOException e) {
            Log.e(TAG, "getAssetsJson " + assetName, e);
            return null;
        }
    }

    private static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
