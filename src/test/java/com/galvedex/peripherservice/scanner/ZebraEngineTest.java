/*
 * Tests the built-in engine path from camera availability to decoded broadcast. setUp creates the
 * service, then adds camera "0" so the availability callback fires, and connect advances the main
 * looper and drains the worker until a BarCodeReader is open with the config applied. Tests press
 * the scan key by broadcast, feed reads by calling onDecodeComplete directly, and inspect the
 * reader's private bcr, parameters and decoding fields by reflection. Because the subscriber runs
 * on the main thread, key waits for the start or stop event by idling the main looper.
 */
package com.galvedex.peripherservice.scanner;

import android.app.Application;
import android.app.iMinServiceManager;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.galvedex.peripherservice.bean.ScannerConfig;
import com.galvedex.peripherservice.bean.ScannerTypeEvent;
import com.galvedex.peripherservice.utils.FileIOUtils;
import com.google.gson.Gson;
import com.zebra.adc.decoder.BarCodeReader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.galvedex.peripherservice.TestSupport.drain;
import static com.galvedex.peripherservice.TestSupport.lastBroadcast;
import static com.galvedex.peripherservice.TestSupport.setModel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The built-in Zebra engine (model "000"), played through the camera availability callback,
 * the scan key broadcast and the engine's decode callback.
 */
@RunWith(RobolectricTestRunner.class)
public class ZebraEngineTest {
    private Application app;
    /**
     * Kept so tests can send generic events through it, such as the camera one in
     * releaseAndReconnect.
     */
    private iMinServiceManager system;
    private CameraManager cameras;
    private ServiceController<IminScannerService> controller;
    private IminScannerService service;
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setModel("000\n");
        IminScannerService.scannerConfig = null;
        system = new iMinServiceManager(app);
        shadowOf(app).setSystemService("iminservice", system);
        cameras = app.getSystemService(CameraManager.class);
        EventBus.getDefault().register(this);
        controller = Robolectric.buildService(IminScannerService.class).create();
        service = controller.get();
        // Added after create, so the availability callback the service registered reports the
        // camera.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        connect();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Pending worker tasks finish before destroy; tests that destroy the service
            // themselves null the controller to skip this.
            drain(service);
            controller.destroy();
        }
        EventBus.getDefault().unregister(this);
        // Restores the model so later test classes do not inherit it.
        setModel("");
        IminScannerService.scannerConfig = null;
    }

    /**
     * MAIN mode delivers events only when the main looper runs, which key does while waiting.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScannerEvent(ScannerTypeEvent event) {
        events.add(event.getType());
    }

    @Test
    public void keyDrivenScan() throws Exception {
        // Values the service sets on the reader at connect; each id_code entry's checkOrder is the
        // parameter number and current its value, with the code name as the failure message.
        assertEquals(Integer.valueOf(35), param(8600));
        assertEquals(Integer.valueOf(1), param(8602));
        assertEquals(Integer.valueOf(5), param(764));
        for (ScannerConfig.IdCode code : IminScannerService.scannerConfig.id_code.get("zebra")) {
            assertEquals(code.code, Integer.valueOf(code.current), param(Integer.parseInt(code.checkOrder)));
        }
        assertEquals(Integer.valueOf(1), param(298));
        assertEquals(Integer.valueOf(0), param(402));

        key(KeyEvent.ACTION_DOWN);
        assertTrue(decoding());
        // The length argument is the byte count of the data, 13 here and 4 in read; the read ends
        // the session before the key is released.
        service.onDecodeComplete(3, 13, "4006381333931".getBytes(StandardCharsets.UTF_8), reader());
        assertFalse(decoding());
        key(KeyEvent.ACTION_UP);
        Intent result = lastBroadcast(IminScannerService.DEFAULT_BROADCAST_ACTION);
        assertEquals("4006381333931", result.getStringExtra(IminScannerService.DEFAULT_BROADCAST_EXTRA_STR));
    }

    @Test
    public void triggerModeRules() throws Exception {
        ScannerConfig.TriggerMode mode = IminScannerService.scannerConfig.triggerMode;
        // Both intervals are shortened so waitFor sees the re-arm within its 5 second limit.
        mode.scanInterval = 100;
        mode.longScanInterval = 100;
        // 0: press scans, release stops; a press within 250 ms of the last one is ignored
        key(KeyEvent.ACTION_DOWN);
        assertTrue(decoding());
        key(KeyEvent.ACTION_UP);
        assertFalse(decoding());
        key(KeyEvent.ACTION_DOWN);
        assertFalse(decoding());
        key(KeyEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        key(KeyEvent.ACTION_DOWN);
        assertTrue(decoding());
        key(KeyEvent.ACTION_UP);

        // 1: press starts, re-armed after each read, release ignored, second press stops
        mode.current = 1;
        key(KeyEvent.ACTION_DOWN);
        key(KeyEvent.ACTION_UP);
        assertTrue(decoding());
        read();
        assertFalse(decoding());
        waitFor(true);
        key(KeyEvent.ACTION_DOWN);
        key(KeyEvent.ACTION_UP);
        assertFalse(decoding());

        // 2: press scans until a read or the engine's timeout; second press stops
        mode.current = 2;
        // The value 3000 carried by the event reaches the reader as 30, one hundredth of it.
        EventBus.getDefault().post(new ScannerTypeEvent(ScannerTypeEvent.TYPE_TRIGGER_MODE, 3000));
        ShadowLooper.idleMainLooper();
        assertEquals(Integer.valueOf(30), param(136));
        key(KeyEvent.ACTION_DOWN);
        key(KeyEvent.ACTION_UP);
        assertTrue(decoding());
        read();
        assertFalse(decoding());
        key(KeyEvent.ACTION_DOWN);
        key(KeyEvent.ACTION_UP);
        assertTrue(decoding());
        // An empty completion ends the session as a timeout would; the next press starts a new one
        // and the press after that stops it.
        service.onDecodeComplete(0, 0, null, reader());
        key(KeyEvent.ACTION_DOWN);
        assertTrue(decoding());
        key(KeyEvent.ACTION_UP);
        key(KeyEvent.ACTION_DOWN);
        assertFalse(decoding());
        key(KeyEvent.ACTION_UP);

        // 3: held scans continuously, re-armed after each read; release stops
        mode.current = 3;
        // Mode 3 re-arms after the read while the key is still held, and only the release ends it.
        key(KeyEvent.ACTION_DOWN);
        assertTrue(decoding());
        read();
        waitFor(true);
        key(KeyEvent.ACTION_UP);
        assertFalse(decoding());
    }

    @Test
    public void releaseAndReconnect() throws Exception {
        BarCodeReader first = reader();
        // The camera event makes the service drop the reader and clear the reader's decode
        // callback, so later callbacks cannot reach the service.
        system.sendGenericEvent("camera", 1, 0);
        assertNull(reader());
        assertNull(get(first, "decodeCallback"));
        cameraFreed();
        // Freeing the camera reconnects with a new reader object, not the released one.
        BarCodeReader second = reader();
        assertNotNull(second);
        assertNotSame(first, second);

        // While the screen is off a freed camera must not reopen the reader; after screen on,
        // connect reopens it and the parameters are set again.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertNull(reader());
        cameraFreed();
        assertNull(reader());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        connect();
        assertNotNull(reader());
        assertEquals(Integer.valueOf(35), param(8600));
    }

    @Test
    public void destroyReleasesReaderAndWorker() throws Exception {
        BarCodeReader reader = reader();
        // Nulled so tearDown does not drain and destroy again; destroy must release the reader and
        // shut the worker down.
        controller.destroy();
        controller = null;
        assertNull(reader());
        assertNull(get(reader, "decodeCallback"));
        assertTrue(service.executor.isShutdown());
    }

    @Test
    public void setParamFromScreenSetsAndSaves() throws Exception {
        // Entry 18 of the list gets value 0 both in memory and through the event, which carries
        // its parameter number and the new value.
        ScannerConfig.IdCode qr = IminScannerService.scannerConfig.id_code.get("zebra").get(18);
        qr.current = "0";
        EventBus.getDefault().post(new ScannerTypeEvent(ScannerTypeEvent.TYPE_ZEBRA_SET_PARAM, new String[]{qr.checkOrder, "0"}));
        // The event is handled on the main looper and the save runs on the worker, so both are run
        // before the file is read.
        ShadowLooper.idleMainLooper();
        drain(service);
        assertEquals(Integer.valueOf(0), param(293));
        ScannerConfig saved = new Gson().fromJson(FileIOUtils.readFile2String(ScannerManager.getConfigJsonPath(app)), ScannerConfig.class);
        assertEquals("0", saved.id_code.get("zebra").get(18).current);
    }

    private void read() throws Exception {
        service.onDecodeComplete(3, 4, "1234".getBytes(StandardCharsets.UTF_8), reader());
    }

    /** The system reports the camera free again (released by whoever held it). */
    private void cameraFreed() throws Exception {
        // Removing and adding the camera again makes the availability callback report it free.
        shadowOf(cameras).removeCamera("0");
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        connect();
    }

    /** Runs the main looper past the connect delay, then lets the worker finish applying the config. */
    private void connect() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        drain(service);
    }

    /** Sends the scan key broadcast and waits until the service has handled the event it leads to. */
    private void key(int action) throws Exception {
        // Cleared first so an event from an earlier key cannot end the wait; the loop gives up
        // after 500 rounds of 10 ms.
        events.clear();
        app.sendBroadcast(new Intent("com.galvedex.keyevent")
                .putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(action, 170)));
        String expected = action == KeyEvent.ACTION_DOWN ? ScannerTypeEvent.TYPE_START_SCAN : ScannerTypeEvent.TYPE_STOP_SCAN;
        for (int i = 0; i < 500 && !events.contains(expected); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One more idle runs whatever the handled event posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    private void waitFor(boolean decoding) throws Exception {
        // Polls up to 500 times 10 ms for the reader's decoding flag to reach the wanted state,
        // then asserts it.
        for (int i = 0; i < 500 && decoding() != decoding; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(decoding, decoding());
    }

    private BarCodeReader reader() throws Exception {
        return get(service, "bcr");
    }

    /** A parameter as the reader was last set. */
    private Integer param(int number) throws Exception {
        // Null when the service never set that parameter on the current reader.
        return this.<Map<Integer, Integer>>get(reader(), "parameters").get(number);
    }

    /** Whether the reader runs a decode session. */
    private boolean decoding() throws Exception {
        return this.<Boolean>get(reader(), "decoding");
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so the field must be declared there
        // and not on a superclass.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
    }
}
