package com.galvedex.peripherservice.scanner.view;

import android.app.Application;
import android.app.iMinServiceManager;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.galvedex.peripherservice.R;
import com.galvedex.peripherservice.bean.ScannerConfig;
import com.galvedex.peripherservice.bean.ScannerTypeEvent;
import com.galvedex.peripherservice.scanner.IminScannerService;
import com.galvedex.peripherservice.scanner.ScannerManager;
import com.galvedex.peripherservice.utils.FileIOUtils;
import com.galvedex.peripherservice.utils.SystemModuleUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13: the output method screen, with the config loaded by the service, which writes what is saved. */
@RunWith(RobolectricTestRunner.class)
public class ScannerOutputTypeActivityTest {
    private final List<ScannerTypeEvent> events = new CopyOnWriteArrayList<>();
    private ServiceController<IminScannerService> service;
    private ActivityController<ScannerOutputTypeActivity> screen;
    private Application app;

    @Subscribe
    public void onEvent(ScannerTypeEvent event) {
        events.add(event);
    }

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
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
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

    private List<String> types() {
        List<String> types = new ArrayList<>();
        for (ScannerTypeEvent event : events) types.add(event.getType());
        return types;
    }

    @Test
    public void blockModeWithFillsAndBlankBroadcastNameIsSaved() throws Exception {
        screen = Robolectric.buildActivity(ScannerOutputTypeActivity.class).setup();
        ScannerOutputTypeActivity a = screen.get();
        ScannerConfig.OutputType.Broadcast broadcast = IminScannerService.scannerConfig.output_type.broadcast;
        EditText action = a.findViewById(R.id.et_scanner_result_broadcast_name);
        assertTrue(((RadioButton) a.findViewById(R.id.rb_kb_moni_output)).isChecked());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_moni_type).getVisibility());
        assertEquals("10", ((EditText) a.findViewById(R.id.et_scanner_output_interval)).getText().toString());
        assertEquals(broadcast.defaultAction, action.getText().toString());

        a.findViewById(R.id.rl_keyboard_block_output).performClick();
        assertTrue(((RadioButton) a.findViewById(R.id.rb_kb_block_output)).isChecked());
        assertEquals(View.GONE, a.findViewById(R.id.ll_moni_type).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rg_block).getVisibility());
        a.findViewById(R.id.cb_kb_block_add_tab).performClick();
        a.findViewById(R.id.cb_kb_block_replace_all).performClick();
        a.findViewById(R.id.switch_broadcast).performClick();
        assertFalse(action.isEnabled());
        a.findViewById(R.id.switch_broadcast).performClick();
        assertTrue(action.isEnabled());
        action.setText("");
        ((EditText) a.findViewById(R.id.et_extra_name)).setText("scan.text");
        broadcast.currentAction = "old.action"; // the blank field must save the default, not this
        a.findViewById(R.id.tv_save).performClick();

        assertEquals(Collections.singletonList(ScannerTypeEvent.TYPE_CONFIG), types());
        assertEquals(a.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        awaitServiceIdle();
        String saved = FileIOUtils.readFile2String(ScannerManager.getConfigJsonPath(app));
        assertTrue(saved, saved.contains("\"keyboard\":{\"current\":2,\"interval\":10,\"moniSupplementType\":\"\","
                + "\"blockSupplementType\":\"03\"}"));
        assertTrue(saved, saved.contains("\"currentAction\":\"" + broadcast.defaultAction + "\""));
        assertTrue(saved, saved.contains("\"currentExtraStr\":\"scan.text\""));
    }

    @Test
    public void simulatedTypingNeedsAnIntervalOfAtMost100() throws Exception {
        screen = Robolectric.buildActivity(ScannerOutputTypeActivity.class).setup();
        ScannerOutputTypeActivity a = screen.get();
        EditText interval = a.findViewById(R.id.et_scanner_output_interval);
        interval.setText("");
        a.findViewById(R.id.tv_save).performClick();
        assertEquals(a.getString(R.string.interval_cant_empty), ShadowToast.getTextOfLatestToast());
        interval.setText("101");
        a.findViewById(R.id.tv_save).performClick();
        assertEquals(a.getString(R.string.input_valid_value_interval), ShadowToast.getTextOfLatestToast());
        assertTrue(events.isEmpty());
        assertEquals(10, IminScannerService.scannerConfig.output_type.keyboard.interval);

        interval.setText("100");
        ((CheckBox) a.findViewById(R.id.cb_kb_moni_add_space)).setChecked(true);
        a.findViewById(R.id.switch_broadcast).performClick();
        a.findViewById(R.id.tv_save).performClick();
        ScannerConfig.OutputType saved = IminScannerService.scannerConfig.output_type;
        assertEquals(Collections.singletonList(ScannerTypeEvent.TYPE_CONFIG), types());
        assertEquals(100, saved.keyboard.interval);
        assertEquals("2", saved.keyboard.moniSupplementType);
        assertEquals(0, saved.broadcast.current);
        assertEquals(saved.broadcast.defaultAction, saved.broadcast.currentAction);
    }
}
