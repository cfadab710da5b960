package com.galvedex.peripherservice.scanner;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.galvedex.peripherservice.R;
import com.galvedex.peripherservice.bean.ScannerConfig;
import com.galvedex.peripherservice.scanner.sdk.Scanner;
import com.galvedex.peripherservice.utils.FileIOUtils;
import com.galvedex.peripherservice.utils.ScanUtils;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.galvedex.peripherservice.TestSupport.drain;
import static com.galvedex.peripherservice.TestSupport.lastBroadcast;
import static com.galvedex.peripherservice.TestSupport.setModel;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A scan that a scanner hands on (the Zebra engine's decode callback, no reader attached) goes
 * out as the result broadcast and as keyboard output into the focused field of the resumed window.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanOutputTest {
    private static final int ISBT_128 = 25;
    private static final int EAN_13 = 3;

    private Application app;
    private ServiceController<IminScannerService> controller;
    private ActivityController<Activity> window;
    private IminScannerService service;
    private ScannerConfig config;
    private EditText input;
    /** What reaches the input field: the key code of each key down, "ctrl+" in front when ctrl is held. */
    private final List<String> keys = new ArrayList<>();
    /** Real time of each key down (System.currentTimeMillis is Robolectric's paused clock here). */
    private final List<Long> keyTimes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setModel("-1");
        // the config as the service reads it when a scanner connects
        config = new Gson().fromJson(FileIOUtils.getAssetsJson("scannerConfig.json", app), ScannerConfig.class);
        IminScannerService.scannerConfig = config;
        controller = Robolectric.buildService(IminScannerService.class).create();
        service = controller.get();
        window = Robolectric.buildActivity(Activity.class).setup();
        input = new EditText(window.get());
        window.get().setContentView(input);
        input.requestFocus();
        input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    keys.add((event.isCtrlPressed() ? "ctrl+" : "") + keyCode);
                    keyTimes.add(Instant.now().toEpochMilli());
                }
                return false;
            }
        });
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() throws Exception {
        drain(service);
        controller.destroy();
        window.pause().stop().destroy();
        setModel("");
        IminScannerService.scannerConfig = null;
    }

    @Test
    public void broadcastWithDataRules() throws Exception {
        config.output_type.keyboard.current = IminScannerService.OUTPUT_NONE;
        config.output_type.broadcast.currentAction = "test.SCAN";
        config.output_type.broadcast.currentExtraStr = "test.str";
        config.output_type.broadcast.currentExtraByte = "test.bytes";
        config.output_encode.current = "GBK";
        config.barcode_data.remove_char.current = true;
        config.barcode_data.remove_char.currentPrefix = "1";
        config.barcode_data.remove_char.currentSuffix = "2";
        config.barcode_data.prefix.current = true;
        config.barcode_data.prefix.text = "\\t<";
        config.barcode_data.suffix.current = true;
        config.barcode_data.suffix.text = ">\\n";
        config.sound.vibrateTips = "1";
        int beeps = beeps();

        scan(ISBT_128, "=AB条码12", "GBK");
        Intent sent = lastBroadcast("test.SCAN");
        assertEquals("  <B条码>\n", sent.getStringExtra("test.str"));
        assertArrayEquals("  <B条码>\n".getBytes(), sent.getByteArrayExtra("test.bytes"));
        assertEquals("ISBT-128", sent.getStringExtra(Scanner.LABEL_TYPE));
        assertEquals(beeps + 1, beeps());
        assertArrayEquals(new long[]{200, 100}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
        assertEquals(0, keys.size());

        config.output_type.broadcast.current = 0;
        config.sound.soundTips = "0";
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        scan(EAN_13, "4006381333931", "GBK");
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
        assertEquals(beeps + 1, beeps());
    }

    @Test
    public void dataRuleEdges() throws Exception {
        config.output_type.keyboard.current = IminScannerService.OUTPUT_NONE;
        // "=" is an ISBT-128 formatter only
        scan(EAN_13, "=12345", "UTF-8");
        assertEquals("=12345", lastResult());
        // a removal that would take the whole code leaves it as scanned
        config.barcode_data.remove_char.current = true;
        config.barcode_data.remove_char.currentPrefix = "3";
        config.barcode_data.remove_char.currentSuffix = "3";
        scan(EAN_13, "123456", "UTF-8");
        assertEquals("123456", lastResult());
    }

    @Test
    public void simulatedTyping() throws Exception {
        config.output_type.keyboard.current = IminScannerService.OUTPUT_MONI_KEYBOARD;
        config.output_type.keyboard.interval = 50;
        config.output_type.keyboard.moniSupplementType = "012";
        config.barcode_data.prefix.current = true;
        config.barcode_data.prefix.type = "button";
        config.barcode_data.prefix.keys = "Tab";
        config.barcode_data.suffix.current = true;
        config.barcode_data.suffix.type = "button";
        config.barcode_data.suffix.keys = "Space Enter";

        scan(EAN_13, "Ab1", "UTF-8");
        assertEquals(Arrays.asList(key(KeyEvent.KEYCODE_TAB), key(KeyEvent.KEYCODE_A), key(KeyEvent.KEYCODE_B),
                key(KeyEvent.KEYCODE_1), key(KeyEvent.KEYCODE_SPACE), key(KeyEvent.KEYCODE_ENTER),
                key(KeyEvent.KEYCODE_TAB), key(KeyEvent.KEYCODE_ENTER), key(KeyEvent.KEYCODE_SPACE)), keys);
        assertEquals("Ab1 \n\n ", input.getText().toString());
        assertTrue(keyTimes.get(3) - keyTimes.get(1) >= 2 * 50);
    }

    @Test
    public void blockOutput() throws Exception {
        config.output_type.keyboard.current = IminScannerService.OUTPUT_BLOCK;
        config.barcode_data.suffix.current = true;
        config.barcode_data.suffix.type = "button";
        config.barcode_data.suffix.keys = "Space";

        scan(EAN_13, "Ab1", "UTF-8");
        assertEquals("Ab1", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(Arrays.asList(key(KeyEvent.KEYCODE_PASTE), key(KeyEvent.KEYCODE_SPACE)), keys);
        assertEquals("Ab1 ", input.getText().toString());

        keys.clear();
        config.output_type.keyboard.blockSupplementType = "31";
        scan(EAN_13, "Cd2", "UTF-8");
        assertEquals("Cd2", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(Arrays.asList("ctrl+" + KeyEvent.KEYCODE_A, key(KeyEvent.KEYCODE_PASTE), key(KeyEvent.KEYCODE_SPACE),
                key(KeyEvent.KEYCODE_ENTER)), keys);
    }

    private static String key(int keyCode) {
        return String.valueOf(keyCode);
    }

    /** Hands the scan on as the engine does, then lets the service's worker type it out. */
    private void scan(int symbology, String data, String charset) throws Exception {
        byte[] bytes = data.getBytes(Charset.forName(charset));
        service.onDecodeComplete(symbology, bytes.length, bytes, null);
        drain(service);
    }

    private String lastResult() {
        return lastBroadcast(IminScannerService.DEFAULT_BROADCAST_ACTION).getStringExtra(IminScannerService.DEFAULT_BROADCAST_EXTRA_STR);
    }

    private int beeps() throws Exception {
        Field field = ScanUtils.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) field.get(ScanUtils.getInstance(app)));
        return pool.getResourcePlaybacks(R.raw.short_beep).size();
    }
}
