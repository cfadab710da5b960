// Plain stand-in (own code, written from the callers) for the camera scan engine, a device that
// is not here: it loads no native library, accepts and keeps the settings and callbacks, keeps
// whether a decode session runs (startDecode/stopDecode), and decodes nothing (a caller playing
// the engine calls the app's DecodeCallback itself).
package com.zebra.adc.decoder;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class BarCodeReader {

    public interface DecodeCallback {
        void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader);

        void onEvent(int eventCode, int eventData, byte[] data, BarCodeReader reader);
    }

    public interface ErrorCallback {
        void onError(int errCode, BarCodeReader reader);
    }

    private final Map<Integer, Integer> parameters = new HashMap<>();
    private DecodeCallback decodeCallback;
    private ErrorCallback errorCallback;
    private boolean decoding;

    public static BarCodeReader open(int readerId, Context context) {
        return new BarCodeReader();
    }

    public static BarCodeReader open(int readerId) {
        return new BarCodeReader();
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    public void setErrorCallback(ErrorCallback callback) {
        errorCallback = callback;
    }

    public int setParameter(int paramNum, int paramVal) {
        parameters.put(paramNum, paramVal);
        return 0;
    }

    public int startDecode() {
        decoding = true;
        return 0;
    }

    public void stopDecode() {
        decoding = false;
    }

    public void release() {
        decodeCallback = null;
        errorCallback = null;
    }
}
