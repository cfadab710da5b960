package com.galvedex.peripherservice.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * Plays the scan beep from a raw resource through a SoundPool. Vibration is left to the caller.
 */
public class ScanUtils {
    private static ScanUtils instance;
    private final Context mContext;
    private SoundPool soundPool;
    private int soundId;
    private boolean playBeep;

    private ScanUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized ScanUtils getInstance(Context context) {
        if (instance == null) {
            instance = new ScanUtils(context);
        }
        return instance;
    }

    /**
     * Loads the beep once; later calls only change whether it is played.
     */
    public void initBeepSound(boolean playBeep, int rawResId) {
        this.playBeep = playBeep;
        if (playBeep && soundPool == null) {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(1)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
            soundId = soundPool.load(mContext, rawResId, 1);
        }
    }

    public void playBeepSound() {
        if (playBeep && soundPool != null) {
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }
}
