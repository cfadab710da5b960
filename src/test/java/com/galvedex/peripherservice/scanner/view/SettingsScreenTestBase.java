/*
 * Shared setup for the settings screen tests. Each test gets a running IminScannerService, created
 * with one USB device attached and waited on until its executor is idle. The test object is
 * registered on the default EventBus to collect what the screens post. Subclasses build their
 * activity into screen. tearDown destroys it, waits for the service again, destroys the service
 * and resets the static config and the model, so the next test starts from nothing.
 */
package com.galvedex.peripherservice.scanner.view;

import android.app.Activity;
import android.app.Application;
import android.app.iMinServiceManager;
import android.content.Context;
import android.hardware.usb.UsbManager;

import com.galvedex.peripherservice.R;
import com.galvedex.peripherservice.bean.ScannerConfig;
import com.galvedex.peripherservice.bean.ScannerTypeEvent;
import com.galvedex.peripherservice.scanner.IminScannerService;
import com.galvedex.peripherservice.utils.FileIOUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import static com.galvedex.peripherservice.TestSupport.setModel;
import static com.galvedex.peripherservice.TestSupport.usbModule;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screens' tests: the service with a TuTe module attached loads the config; the events
 * the screens post are kept (device_change comes from the service and scanners, also those of earlier
 * tests whose USB threads end late, so it is not kept).
 */
public abstract class SettingsScreenTestBase<A extends Activity> {
    /**
     * CopyOnWriteArrayList, because subscribers run on the posting thread, which need not be the
     * test thread.
     */
    protected final List<ScannerTypeEvent> events = new CopyOnWriteArrayList<>();
    protected ServiceController<IminScannerService> service;
    protected ActivityController<A> screen;
    protected Application app;

    @Subscribe
    public void onEvent(ScannerTypeEvent event) {
        if (!ScannerTypeEvent.TYPE_DEVICE_CHANGE.equals(event.getType())) {
            events.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The service starts before registration, so events posted while it loads are not
        // collected.
        startService();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        // Unregistering first stops collecting before the screen and service are torn down.
        EventBus.getDefault().unregister(this);
        if (screen != null) screen.destroy();
        if (service != null) {
            // Waiting before destroy lets tasks already queued finish instead of running after the
            // service is gone.
            awaitServiceIdle();
            service.destroy();
        }
        IminScannerService.scannerConfig = null;
        setModel("");
    }

    /** Starts the service with a TuTe module attached; on the Zebra model the load sends nothing. */
    protected void startService() throws Exception {
        setModel("000\n");
        shadowOf(app).setSystemService("iminservice", new iMinServiceManager(app));
        // The device is attached before the service is created, so the service finds it at start;
        // false adds it without USB permission granted.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbModule(0xAF99, 0x8003, 1), false);
        service = Robolectric.buildService(IminScannerService.class).create();
        awaitServiceIdle();
    }

    protected void awaitServiceIdle() throws Exception {
        // executor is a private field read through reflection; renaming it in the service breaks
        // every test built on this class.
        ThreadPoolExecutor executor = ReflectionHelpers.getField(service.get(), "executor");
        // Polls up to 250 times, 20 ms apart, while completed tasks trail submitted ones, idling
        // the main looper each round since tasks may post to it; the final idle runs what the last
        // task posted.
        for (int i = 0; i < 250 && executor.getCompletedTaskCount() < executor.getTaskCount(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Opens the screen while the service has no config loaded and taps Save: nothing happens. */
    protected void assertSaveWithoutConfigDoesNothing(Class<A> type) {
        // The config is put back in finally, so tearDown and later steps see it even if building
        // the screen throws.
        ScannerConfig config = IminScannerService.scannerConfig;
        IminScannerService.scannerConfig = null;
        try {
            screen = Robolectric.buildActivity(type).setup();
            screen.get().findViewById(R.id.tv_save).performClick();
        } finally {
            IminScannerService.scannerConfig = config;
        }
        assertTrue(events.isEmpty());
    }

    protected List<String> types() {
        List<String> types = new ArrayList<>();
        for (ScannerTypeEvent event : events) types.add(event.getType());
        return types;
    }

    /**
     * Polls up to 250 times, 20 ms apart, until the file contains part, and returns the last
     * content read even when part never appeared, so callers must still check it.
     */
    protected static String awaitFile(String path, String part) throws Exception {
        String data = null;
        for (int i = 0; i < 250 && (data == null || !data.contains(part)); i++) {
            Thread.sleep(20);
            data = FileIOUtils.readFile2String(path);
        }
        return data;
    }
}
