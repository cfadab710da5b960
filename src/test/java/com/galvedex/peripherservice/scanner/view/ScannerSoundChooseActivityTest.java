package com.galvedex.peripherservice.scanner.view;

import android.app.Application;
import android.app.iMinServiceManager;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.CheckBox;

import com.galvedex.peripherservice.R;
import com.galvedex.peripherservice.scanner.IminScannerService;
import com.galvedex.peripherservice.scanner.ScannerManager;
import com.galvedex.peripherservice.utils.FileIOUtils;
import com.galvedex.peripherservice.utils.SystemModuleUtils;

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

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15: the sound screen, with the config loaded by the service. */
@RunWith(RobolectricTestRunner.class)
public class ScannerSoundChooseActivityTest {
    private ServiceController<IminScannerService> service;
    private ActivityController<ScannerSoundChooseActivity> screen;
    private Application app;

    /** The service loads the config for an attached TuTe module; on the Zebra model the load sends nothing. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        model("000\n");
        shadowOf(app).setSystemService("iminservice", new iMinServiceManager(app));
        UsbDevice tute = new UsbDevice.Builder("/dev/bus/usb/001/002", 0xAF99, 0x8003, 0, 0, 0, "", "", "1",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(tute, false);
        service = Robolectric.buildService(IminScannerService.class).create();
        awaitServiceIdle();
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) screen.destroy();
        awaitServiceIdle();
        service.destroy();
        IminScannerService.scannerConfig = null;
        model("");
    }

    private static void model(String model) throws Exception {
        Field f = SystemModuleUtils.class.getDeclaredField("scannerModel");
        f.setAccessible(true);
        f.set(SystemModuleUtils.getInstance(), model);
    }

    private void awaitServiceIdle() throws Exception {
        Field f = IminScannerService.class.getDeclaredField("executor");
        f.setAccessible(true);
        ThreadPoolExecutor executor = (ThreadPoolExecutor) f.get(service.get());
        for (int i = 0; i < 250 && executor.getCompletedTaskCount() < executor.getTaskCount(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    private static String awaitFile(String path, String part) throws Exception {
        String data = null;
        for (int i = 0; i < 250 && (data == null || !data.contains(part)); i++) {
            Thread.sleep(20);
            data = FileIOUtils.readFile2String(path);
        }
        return data;
    }

    @Test
    public void rowsToggleTheirBoxesAndWriteConfigAndBackup() throws Exception {
        screen = Robolectric.buildActivity(ScannerSoundChooseActivity.class).setup();
        ScannerSoundChooseActivity a = screen.get();
        CheckBox sound = a.findViewById(R.id.cb_sound_code);
        CheckBox vibrate = a.findViewById(R.id.cb_vibrate_code);
        assertTrue(sound.isChecked());
        assertFalse(vibrate.isChecked());

        a.findViewById(R.id.rl_sound_content).performClick();
        a.findViewById(R.id.rl_vibration_content).performClick();

        assertFalse(sound.isChecked());
        assertTrue(vibrate.isChecked());
        assertEquals("0", IminScannerService.scannerConfig.sound.soundTips);
        String saved = "\"sound\":{\"soundTips\":\"0\",\"vibrateTips\":\"1\"}";
        assertTrue(awaitFile(ScannerManager.getConfigJsonPath(app), saved).contains(saved));
        assertTrue(awaitFile(ScannerManager.getBackUpConfigJsonPath(app), saved).contains(saved));
    }
}
