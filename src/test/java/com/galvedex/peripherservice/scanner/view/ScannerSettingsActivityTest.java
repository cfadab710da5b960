package com.galvedex.peripherservice.scanner.view;

import android.app.Application;
import android.app.Dialog;
import android.app.iMinServiceManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10: the settings screen, with the config loaded by the service (a TuTe module attached). */
@RunWith(RobolectricTestRunner.class)
public class ScannerSettingsActivityTest {
    private final List<ScannerTypeEvent> events = new CopyOnWriteArrayList<>();
    private ServiceController<IminScannerService> service;
    private ActivityController<ScannerSettingsActivity> screen;
    private Application app;

    @Subscribe
    public void onEvent(ScannerTypeEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IminScannerService.scannerConfig = null;
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        if (screen != null) screen.destroy();
        if (service != null) {
            awaitIdle((ThreadPoolExecutor) field(service.get(), "executor"), true);
            service.destroy();
        }
        IminScannerService.scannerConfig = null;
        model("");
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void model(String model) throws Exception {
        Field f = SystemModuleUtils.class.getDeclaredField("scannerModel");
        f.setAccessible(true);
        f.set(SystemModuleUtils.getInstance(), model);
    }

    /** Starts the service with a TuTe module attached; on the Zebra model the load sends nothing. */
    private void startService() throws Exception {
        model("000\n");
        shadowOf(app).setSystemService("iminservice", new iMinServiceManager(app));
        UsbDevice tute = new UsbDevice.Builder("/dev/bus/usb/001/002", 0xAF99, 0x8003, 0, 0, 0, "", "", "1",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(tute, false);
        service = Robolectric.buildService(IminScannerService.class).create();
        awaitIdle((ThreadPoolExecutor) field(service.get(), "executor"), true);
    }

    private static void awaitIdle(ThreadPoolExecutor executor, boolean runLooper) throws Exception {
        for (int i = 0; i < 250 && executor.getCompletedTaskCount() < executor.getTaskCount(); i++) {
            if (runLooper) ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        if (runLooper) ShadowLooper.idleMainLooper();
    }

    private static String row(View screen, int id) {
        return ((TextView) screen.findViewById(id).findViewById(R.id.tv_function)).getText().toString();
    }

    private static String awaitFile(String path, String part) throws Exception {
        String data = null;
        for (int i = 0; i < 250 && (data == null || !data.contains(part)); i++) {
            Thread.sleep(20);
            data = FileIOUtils.readFile2String(path);
        }
        return data;
    }

    private List<String> types() {
        List<String> types = new ArrayList<>();
        for (ScannerTypeEvent event : events) types.add(event.getType());
        return types;
    }

    @Test
    public void zebraRowsShowConfigAndChoicesGoOut() throws Exception {
        startService();
        screen = Robolectric.buildActivity(ScannerSettingsActivity.class).setup();
        ScannerSettingsActivity a = screen.get();
        View root = a.getWindow().getDecorView();
        assertEquals(View.GONE, a.findViewById(R.id.rl_empty).getVisibility());
        assertEquals("UTF-8", row(root, R.id.fv_output_encoding));
        assertEquals(a.getString(R.string.keyboard_moni_output) + "," + a.getString(R.string.broadcast_output),
                row(root, R.id.fv_output_method));
        assertEquals("UPC-A,UPC-E,EAN-8,EAN-13,Code 128,GS1-128,ISBT 128,Code 39,GS1 DataBar,"
                + "GS1 DataBar Expanded,PDF417,Data Matrix,QR Code,MicroQR,Aztec", row(root, R.id.fv_id_coder));
        assertEquals(a.getString(R.string.short_press_trigger_release_to_stop), row(root, R.id.fv_trigger_mode_setting));
        assertEquals(a.getString(R.string.sound_tips), row(root, R.id.fv_sound_choose));
        assertEquals(a.getString(R.string.center_decode_none), row(root, R.id.fv_center_point_decoding_setting));
        assertEquals(a.getString(R.string.scanner_model_zebra), row(root, R.id.fv_scanner_mode));
        assertEquals("V1.1.1_0425", row(root, R.id.fv_version));
        assertEquals(View.VISIBLE, a.findViewById(R.id.fv_virtual_floating_button).getVisibility());
        Switch fillLight = a.findViewById(R.id.fv_fill_light_setting).findViewById(R.id.switch_btn);
        assertTrue(fillLight.isChecked());

        a.findViewById(R.id.fv_output_encoding).performClick();
        Dialog encoding = ShadowDialog.getLatestDialog();
        encoding.findViewById(R.id.rb_gbk).performClick();
        assertFalse(encoding.isShowing());
        assertEquals("GBK", row(root, R.id.fv_output_encoding));
        String saved = "\"output_encode\":{\"current\":\"GBK\"}";
        assertTrue(awaitFile(ScannerManager.getConfigJsonPath(app), saved).contains(saved));
        assertTrue(awaitFile(ScannerManager.getBackUpConfigJsonPath(app), saved).contains(saved));

        events.clear();
        a.findViewById(R.id.fv_center_point_decoding_setting).performClick();
        Dialog center = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, center.findViewById(R.id.rb_center_decode_priority).getVisibility());
        center.findViewById(R.id.rb_center_decode_only).performClick();
        fillLight.performClick();
        assertEquals(Arrays.asList(ScannerTypeEvent.TYPE_ZEBRA_SET_PARAM, ScannerTypeEvent.TYPE_ZEBRA_SET_PARAM), types());
        assertArrayEquals(new String[]{"402", "2"}, (String[]) events.get(0).getObject());
        assertArrayEquals(new String[]{"298", "0"}, (String[]) events.get(1).getObject());
        assertEquals(a.getString(R.string.center_decode_only), row(root, R.id.fv_center_point_decoding_setting));
        assertEquals("0", IminScannerService.scannerConfig.fillLight.get("zebra").current);
    }

    @Test
    public void tutinfoShowsEmptyOverlayUntilConfigThenSendsCommands() throws Exception {
        model("-1");
        screen = Robolectric.buildActivity(ScannerSettingsActivity.class).setup();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.rl_empty).getVisibility());
        screen.get().findViewById(R.id.fv_output_encoding).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        screen.destroy();

        startService();
        model("-1");
        screen = Robolectric.buildActivity(ScannerSettingsActivity.class).setup();
        ScannerSettingsActivity a = screen.get();
        View root = a.getWindow().getDecorView();
        assertEquals(View.GONE, a.findViewById(R.id.rl_empty).getVisibility());
        assertEquals(a.getString(R.string.scanner_model_totuinfo), row(root, R.id.fv_scanner_mode));
        assertEquals(View.GONE, a.findViewById(R.id.fv_virtual_floating_button).getVisibility());

        events.clear();
        a.findViewById(R.id.fv_fill_light_setting).findViewById(R.id.switch_btn).performClick();
        a.findViewById(R.id.fv_center_point_decoding_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rb_center_decode_priority).performClick();
        ScannerConfig config = IminScannerService.scannerConfig;
        ScannerConfig.CenterDecode center = config.centerDecode.get("tutinfo");
        assertEquals(Arrays.asList(config.fillLight.get("tutinfo").unableOrder, center.checkOrder, center.centerOrder),
                types());
        assertEquals(center.centerOrder, center.current);
        assertEquals(a.getString(R.string.center_decode_priority), row(root, R.id.fv_center_point_decoding_setting));
    }

    @Test
    public void morePopupOpensTestScreenOrResetsBehindAnimatedOverlay() throws Exception {
        startService();
        IminScannerService.scannerConfig.output_encode.current = "GBK";
        screen = Robolectric.buildActivity(ScannerSettingsActivity.class).setup();
        ScannerSettingsActivity a = screen.get();
        View more = a.findViewById(R.id.iv_scanner_settings_more);

        more.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.tv_scanner_teset).performClick();
        assertFalse(popup.isShowing());
        assertEquals(ScannerTestingActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        more.performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_clear_configure).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The reset waits behind this on the service's worker, as behind a slow module's commands.
        final CountDownLatch module = new CountDownLatch(1);
        ((ThreadPoolExecutor) field(service.get(), "executor")).execute(new Runnable() {
            @Override
            public void run() {
                try {
                    module.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        ImageView loading = a.findViewById(R.id.iv_loading);
        Drawable firstFrame = loading.getDrawable();
        confirm.findViewById(R.id.bt_agree).performClick();
        assertFalse(confirm.isShowing());
        View overlay = a.findViewById(R.id.rl_clear_content);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        for (int i = 0; i < 250 && loading.getDrawable() == firstFrame; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotSame(firstFrame, loading.getDrawable());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        module.countDown();
        assertTrue(types().contains(ScannerTypeEvent.TYPE_RESET_CONFIG));
        for (int i = 0; i < 250 && overlay.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals("UTF-8", row(a.getWindow().getDecorView(), R.id.fv_output_encoding));
    }
}
