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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvedex.peripherservice.R;
import com.galvedex.peripherservice.bean.ScannerTypeEvent;
import com.galvedex.peripherservice.scanner.IminScannerService;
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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11: the id code screen, with the config loaded by the service. */
@RunWith(RobolectricTestRunner.class)
public class ScannerIdCodeSettingsActivityTest {
    private final List<ScannerTypeEvent> events = new CopyOnWriteArrayList<>();
    private ServiceController<IminScannerService> service;
    private ActivityController<ScannerIdCodeSettingsActivity> screen;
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

    private View row(int position) {
        RecyclerView list = screen.get().findViewById(R.id.rv_id_code);
        ShadowLooper.idleMainLooper();
        assertEquals(22, list.getAdapter().getItemCount());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void zebraRowTapFlipsBoxAndSetsParameter() throws Exception {
        screen = Robolectric.buildActivity(ScannerIdCodeSettingsActivity.class).setup();
        View upcA = row(0);
        CheckBox box = upcA.findViewById(R.id.cb_id_code);
        assertEquals("UPC-A", ((TextView) upcA.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(box.isChecked());

        upcA.performClick();
        assertFalse(box.isChecked());
        assertEquals("0", IminScannerService.scannerConfig.id_code.get("zebra").get(0).current);
        upcA.performClick();
        assertTrue(box.isChecked());
        assertEquals("1", IminScannerService.scannerConfig.id_code.get("zebra").get(0).current);
        assertEquals(Arrays.asList(ScannerTypeEvent.TYPE_ZEBRA_SET_PARAM, ScannerTypeEvent.TYPE_ZEBRA_SET_PARAM), types());
        assertArrayEquals(new String[]{"1", "0"}, (String[]) events.get(0).getObject());
        assertArrayEquals(new String[]{"1", "1"}, (String[]) events.get(1).getObject());
    }

    @Test
    public void tutinfoRowTapSendsItsCommand() throws Exception {
        model("-1");
        screen = Robolectric.buildActivity(ScannerIdCodeSettingsActivity.class).setup();
        View upcE = row(1);
        upcE.performClick();
        String unable = IminScannerService.scannerConfig.id_code.get("tutinfo").get(1).unableOrder;
        assertFalse(((CheckBox) upcE.findViewById(R.id.cb_id_code)).isChecked());
        assertEquals(unable, IminScannerService.scannerConfig.id_code.get("tutinfo").get(1).current);
        assertEquals(Collections.singletonList(unable), types());
    }

    @Test
    public void aRowReusedFromTheLastOneGetsItsDividerBack() throws Exception {
        screen = Robolectric.buildActivity(ScannerIdCodeSettingsActivity.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.rv_id_code);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, 21);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.view_divier).getVisibility());
        adapter.bindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.view_divier).getVisibility());
    }
}
