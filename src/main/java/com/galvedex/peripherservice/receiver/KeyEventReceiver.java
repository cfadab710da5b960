/*
 * Turns the key events for keycode 170 that arrive in the custom key broadcast into start and stop
 * scan events on EventBus, only when the scanner module is Zebra. Each event is handed to a
 * single-thread executor, so handling runs off the receiver thread, one event at a time and in
 * arrival order. The isDownUpComplete latch ties a press to its release so that one start is
 * posted per press. For example, down, down, up posts start, nothing, stop.
 */
package com.galvedex.peripherservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.galvedex.peripherservice.bean.ScannerTypeEvent;
import com.galvedex.peripherservice.utils.SystemModuleUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class KeyEventReceiver extends BroadcastReceiver {
    public static final int KEYCODE_SCANNER = 170;
    String broadcastAction = "com.galvedex.keyevent";
    public static final String SCANNER_ZEBRA = "000\n";
    public static final String SCANNER_TUTENG = "001\n";
    public static final String SCANNER_SCREEN_NFC_ZEBRA = "010\n";
    /**
     * Set false after a start is posted and true after a stop is posted, so repeated ACTION_DOWN
     * events from a held key post only one start.
     */
    public boolean isDownUpComplete = true;
    /**
     * One thread and an unbounded queue make tasks run serially, so the latch is only read and
     * written from that worker thread.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("KeyReceiver", "action:" + intent.getAction());
        if (broadcastAction.equals(intent.getAction())) {
            // The event is read from the standard KEY_EVENT extra; this broadcast must carry one,
            // or the next line fails.
            KeyEvent event = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
            Log.d("KeyReceiver", "keyEvent action:" + event.getAction() + " keycode:" + event.getKeyCode());
            if (event.getKeyCode() == KEYCODE_SCANNER) {
                // Any action other than ACTION_DOWN, including ACTION_UP, counts as a stop
                // request.
                handlerKeyEvent(event.getAction() == KeyEvent.ACTION_DOWN);
            }
        }
    }

    private void handlerKeyEvent(boolean isStartScan) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // On non-Zebra modules the key is ignored and the latch never changes.
                if (SystemModuleUtils.getInstance().isZebra()) {
                    if (isStartScan && isDownUpComplete) {
                        Log.d("handlerKeyEvent", "EventBus.getDefault().post(new ScannerTypeEvent(TYPE_START_SCAN));");
                        EventBus.getDefault().post(new ScannerTypeEvent(ScannerTypeEvent.TYPE_START_SCAN));
                        isDownUpComplete = false;
                    } else {
                        // A down that arrives while the latch is false lands here and is dropped.
                        if (!isStartScan) {
                            Log.d("handlerKeyEvent", "EventBus.getDefault().post(new ScannerTypeEvent(TYPE_STOP_SCAN));");
                            EventBus.getDefault().post(new ScannerTypeEvent(ScannerTypeEvent.TYPE_STOP_SCAN));
                            isDownUpComplete = true;
                        }
                    }
                }
            }
        });
    }
}
