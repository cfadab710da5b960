/*
 * Drives the scanner test screen end to end: the settings screen's more popup starts the test
 * screen, and a decode completed by the running IminScannerService must show in both the broadcast
 * field and the keyboard field. setUp builds the settings screen before the service, because the
 * service is built from the intent that screen started. It then waits until the service has
 * published its static scannerConfig. The clear button must empty both fields and leave focus on
 * the keyboard field.
 */
package com.galvedex.peripherservice.scanner.view;

import android.app.Application;
import android.app.iMinServiceManager;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.galvedex.peripherservice.R;
import com.galvedex.peripherservice.scanner.IminScannerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static com.galvedex.peripherservice.TestSupport.setModel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The test screen, opened from the settings screen's "more" popup on a terminal with the
 * built-in engine, shows a scan's result broadcast and its keyboard output; clear empties both.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTestingActivityTest {
    private ActivityController<ScannerSettingsActivity> settings;
    private ActivityController<ScannerTestingActivity> testing;
    private ServiceController<IminScannerService> service;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        setModel("000\n");
        // scannerConfig is static and outlives a test, so it is cleared here and again in
        // tearDown; the wait loop below treats null as not yet loaded.
        IminScannerService.scannerConfig = null;
        // Registers an iMinServiceManager under the iminservice name before any screen or service
        // is created, so it is there when they look it up.
        shadowOf(app).setSystemService("iminservice", new iMinServiceManager(app));
        settings = Robolectric.buildActivity(ScannerSettingsActivity.class).setup();
        // The service receives the very intent the settings screen started, with whatever that
        // screen put in it.
        service = Robolectric.buildService(IminScannerService.class, shadowOf(app).getNextStartedService()).create();
        // Adds one camera with default characteristics, so code that lists cameras finds one.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // Runs main-looper work queued within one second of fake time, then polls up to 500 times,
        // 10 ms apart, with real sleeps so work on other threads can finish loading the config.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        for (int i = 0; i < 500 && IminScannerService.scannerConfig == null; i++) {
            Thread.sleep(10);
        }
    }

    @After
    public void tearDown() throws Exception {
        ShadowLooper.idleMainLooper();
        // testing is only set once a test reached the test screen, so a failure before that leaves
        // it null.
        if (testing != null) {
            testing.pause().stop().destroy();
        }
        service.destroy();
        settings.destroy();
        setModel("");
        IminScannerService.scannerConfig = null;
    }

    @Test
    public void showsBroadcastAndKeyboardOutputAndClears() throws Exception {
        // Robolectric records started activities instead of launching them, so the intent from the
        // popup's test entry is taken and used to build the test screen by hand.
        settings.get().findViewById(R.id.iv_scanner_settings_more).performClick();
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        more.getContentView().findViewById(R.id.tv_scanner_teset).performClick();
        Intent started = shadowOf(settings.get()).getNextStartedActivity();
        // The settings screen is paused and stopped as it would be when another activity covers
        // it.
        settings.pause().stop();
        testing = Robolectric.buildActivity(ScannerTestingActivity.class, started).setup();
        EditText keyboard = testing.get().findViewById(R.id.et_scanner_test_kb_output);
        EditText broadcast = testing.get().findViewById(R.id.et_scanner_test_bc_output);

        byte[] data = "4006381333931".getBytes(StandardCharsets.UTF_8);
        // Calls the service's decode callback directly, passing data.length, here 13, as the byte
        // count.
        service.get().onDecodeComplete(3, data.length, data, null);
        // Only the keyboard field is waited on, idling the main looper up to 500 times, 10 ms
        // apart; the broadcast field must hold the code by then as well.
        for (int i = 0; i < 500 && !"4006381333931".equals(keyboard.getText().toString()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals("4006381333931", broadcast.getText().toString());
        assertEquals("4006381333931", keyboard.getText().toString());

        testing.get().findViewById(R.id.btn_clear).performClick();
        assertEquals("", broadcast.getText().toString());
        assertEquals("", keyboard.getText().toString());
        assertTrue(keyboard.isFocused());
    }
}
