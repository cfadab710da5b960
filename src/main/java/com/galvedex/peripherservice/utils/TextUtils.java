package com.galvedex.peripherservice.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class TextUtils {

    /**
     * Puts the text on the system clipboard as plain text.
     */
    public static void ClipboardText(Context context, String text) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText("scanner", text));
    }
}
