/*
 * Tests how the scanner service gets started and how it loads, upgrades, saves and resets its
 * config file, using Robolectric shadows in place of the device. Each test first clears the
 * SharedManager singleton, the static scannerConfig and STATUS, then registers on the default
 * EventBus so the ScannerTypeEvents the service posts are recorded in events. Config tests go
 * through startWithScanner and drain, so the service's worker has finished before the saved JSON
 * is parsed back with Gson. tearDown destroys whatever controller is left in the field, so a test
 * that destroys one itself either nulls the field or replaces it.
 */
package com.galvedex.peripherservice.scanner;

import android.app.ActivityManager;
import android.app.Application;
import android.app.iMinServiceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.galvedex.peripherservice.bean.ScannerConfig;
import com.galvedex.peripherservice.bean.ScannerTypeEvent;
import com.galvedex.peripherservice.scanner.sdk.Scanner;
import com.galvedex.peripherservice.scanner.view.ScannerSettingsActivity;
import com.galvedex.peripherservice.utils.FileIOUtils;
import com.galvedex.peripherservice.utils.SharedManager;
import com.galvedex.peripherservice.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static com.galvedex.peripherservice.TestSupport.setModel;
import static com.galvedex.peripherservice.TestSupport.usbModule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Service start from the launcher screen and from boot, the config file and the
 * status query. The phone model is the built-in Zebra engine one; a Zebra USB module is the
 * scanner whose arrival makes the service load its config.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {
    /**
     * Property keys the service writes the broadcast action and extra names to; tests read them
     * back with Utils.getSystemProperties after each config change.
     */
    private static final String ACTION = "persist.sys.scanner.action";
    private static final String STR = "persist.sys.scanner.data.string";
    private static final String BYTE = "persist.sys.scanner.data.byte";
    /**
     * With the default POSTING thread mode onEvent runs on whichever thread posts, possibly the
     * service's worker, so the list must accept writes from outside the test thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Application app;
    /**
     * Set by each test that creates a service; tearDown destroys it only when non-null.
     */
    private ServiceController<IminScannerService> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new Application, so the cached singleton is cleared to
        // keep it from holding preferences from the previous test.
        setStatic(SharedManager.class, "instance", null);
        setModel("000\n");
        // Registers the object so getSystemService("iminservice") on this test's application
        // returns it.
        shadowOf(app).setSystemService("iminservice", new iMinServiceManager(app));
        // Static fields survive between tests in one JVM; a null config makes the next service
        // start load it again.
        IminScannerService.scannerConfig = null;
        IminScannerService.STATUS = 0;
        // The default EventBus is process-wide, so this registration is undone in tearDown or it
        // would keep collecting events in later tests.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        if (controller != null) {
            controller.destroy();
        }
    }

    @Subscribe
    public void onEvent(ScannerTypeEvent event) {
        events.add(event.getType());
    }

    @Test
    public void launcherScreenStartsServiceInForeground() {
        // The scan key receiver must exist before any service has been created.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("com.galvedex.keyevent")));
        ActivityController<ScannerSettingsActivity> screen = Robolectric.buildActivity(ScannerSettingsActivity.class).setup();
        // getNextStartedService removes the intent from the shadow's queue, so a later call
        // returns only starts made after this one.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(IminScannerService.class.getName(), started.getComponent().getClassName());
        // Builds the service from the intent the screen sent, so create runs as it would for that
        // start; it must go foreground with notification id 1.
        controller = Robolectric.buildService(IminScannerService.class, started).create();
        assertEquals(1, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        screen.destroy();

        // Once ActivityManager reports the service as running, opening the screen again must start
        // nothing, and the queue is already empty from the call above.
        markRunning();
        Robolectric.buildActivity(ScannerSettingsActivity.class).setup().destroy();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bootStartsServiceUnlessRunning() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast is delivered on the main looper, so it is idled before the started
        // intent is read.
        ShadowLooper.idleMainLooper();
        assertEquals(IminScannerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        markRunning();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void firstRunCopiesConfigAndSavesChanges() throws Exception {
        startWithScanner();
        assertEquals(IminScannerService.DEFAULT_BROADCAST_ACTION, Utils.getSystemProperties(ACTION, ""));
        // A first start with no file copies the packaged asset, which carries version 7, and
        // writes the default action property.
        assertEquals(7, (int) fileConfig().configVersion);

        // The in-memory config is edited directly and TYPE_CONFIG announces it; the service then
        // writes properties and file on its worker, hence drain before reading.
        ScannerConfig.OutputType.Broadcast broadcast = IminScannerService.scannerConfig.output_type.broadcast;
        broadcast.currentAction = "my.action";
        broadcast.currentExtraStr = "my.str";
        broadcast.currentExtraByte = "my.byte";
        EventBus.getDefault().post(new ScannerTypeEvent(ScannerTypeEvent.TYPE_CONFIG));
        drain();
        assertEquals("my.action", Utils.getSystemProperties(ACTION, ""));
        assertEquals("my.str", Utils.getSystemProperties(STR, ""));
        assertEquals("my.byte", Utils.getSystemProperties(BYTE, ""));
        assertEquals("my.action", fileConfig().output_type.broadcast.currentAction);
    }

    @Test
    public void configVersionFourIsUpgradedToSeven() throws Exception {
        // Builds a version 4 file from the packaged asset: no fillLight, a changed tutinfoOrder
        // default, a button prefix with keys Tab and a keyboard interval of 55.
        JsonObject json = JsonParser.parseString(FileIOUtils.getAssetsJson("scannerConfig.json", app)).getAsJsonObject();
        json.addProperty("configVersion", 4);
        json.remove("fillLight");
        json.getAsJsonObject("triggerMode").getAsJsonObject("tutinfoOrder").addProperty("default", "old");
        JsonObject prefix = json.getAsJsonObject("barcode_data").getAsJsonObject("prefix");
        prefix.addProperty("type", "button");
        prefix.addProperty("keys", "Tab");
        json.getAsJsonObject("output_type").getAsJsonObject("keyboard").addProperty("interval", 55);
        FileIOUtils.writeFileFromString(configFile().getPath(), json.toString());

        startWithScanner();
        ScannerConfig config = fileConfig();
        ScannerConfig source = new Gson().fromJson(FileIOUtils.getAssetsJson("scannerConfig.json", app), ScannerConfig.class);
        // After the upgrade the tutinfoOrder default and fillLight match the asset and the prefix
        // is back to char with empty keys, while the interval of 55 is kept from the old file.
        assertEquals(7, (int) config.configVersion);
        assertEquals(source.triggerMode.tutinfoOrder.defaultX, config.triggerMode.tutinfoOrder.defaultX);
        assertEquals(source.fillLight.get("zebra").checkOrder, config.fillLight.get("zebra").checkOrder);
        assertEquals("char", config.barcode_data.prefix.type);
        assertEquals("", config.barcode_data.prefix.keys);
        assertEquals(55, config.output_type.keyboard.interval);
    }

    @Test
    public void emptyCorruptOrTooOldConfigIsReimported() throws Exception {
        // Three files that must each be replaced by the asset: empty, cut off in the middle of the
        // JSON, and version 3, which is below the version 4 handled by the upgrade above.
        for (String content : new String[]{"", "{\"configVersion\": 7, \"id_code\": {", "{\"configVersion\": 3}"}) {
            FileIOUtils.writeFileFromString(configFile().getPath(), content);
            // Without this the service would keep the config loaded in the previous round instead
            // of reading the file.
            IminScannerService.scannerConfig = null;
            startWithScanner();
            assertNotNull(content, fileConfig().id_code);
            // Destroyed and nulled so neither the next round nor tearDown destroys the same
            // controller twice.
            controller.destroy();
            controller = null;
        }
    }

    @Test
    public void resetRestoresDefaults() throws Exception {
        startWithScanner();
        IminScannerService.scannerConfig.output_type.broadcast.currentAction = "my.action";
        Utils.setProperties(ACTION, "my.action");
        SharedManager.getInstance(app).put("float_button", true);
        // The reset must post reset_config_complete when done and restore config, action property
        // and preferences.
        EventBus.getDefault().post(new ScannerTypeEvent("reset_config"));
        drain();
        assertTrue(events.contains("reset_config_complete"));
        assertEquals(IminScannerService.DEFAULT_BROADCAST_ACTION, IminScannerService.scannerConfig.output_type.broadcast.currentAction);
        assertEquals(IminScannerService.DEFAULT_BROADCAST_ACTION, Utils.getSystemProperties(ACTION, ""));
        // The default passed is true, so only a stored false satisfies the assertion; a missing
        // key would fail it.
        assertFalse(SharedManager.getInstance(app).getBoolean("float_button", true));
    }

    @Test
    public void factoryConfigSetsBroadcastNamesOnce() throws Exception {
        // mkdirs returns true only when it created the directory, and only then does the finally
        // block delete it.
        File factory = new File("/imin_data/factoryConfig.json");
        boolean madeDir = factory.getParentFile().mkdirs();
        // A leftover factory file would feed old values into the test, so the run stops here
        // instead.
        assertTrue(factory.getParentFile().canWrite() && !factory.exists());
        try {
            // Flag 1 with names f.action, f.str and f.byte; the first start copies these into the
            // config and properties.
            writeFactory(factory, 1);
            startWithScanner();
            ScannerConfig.OutputType.Broadcast broadcast = IminScannerService.scannerConfig.output_type.broadcast;
            assertEquals("f.action", broadcast.currentAction);
            assertEquals("f.str", Utils.getSystemProperties(STR, ""));
            assertEquals("f.byte", Utils.getSystemProperties(BYTE, ""));

            // written once: a later start keeps the saved config even when the factory file changes
            writeFactory(factory, 0);
            controller.destroy();
            // startWithScanner puts the new controller in the field, so tearDown destroys this
            // one.
            startWithScanner();
            assertEquals(1, IminScannerService.scannerConfig.output_type.broadcast.current);

            // a reset applies it again
            EventBus.getDefault().post(new ScannerTypeEvent("reset_config"));
            drain();
            // After the reset current follows the file's flag, now 0.
            assertEquals(0, IminScannerService.scannerConfig.output_type.broadcast.current);
        } finally {
            factory.delete();
            if (madeDir) {
                factory.getParentFile().delete();
            }
        }
    }

    @Test
    public void statusQueryAnswersWhetherScannerIsAttached() {
        // No module is attached yet, so the first answer is 0; the attach broadcast with the
        // device turns it to 1.
        controller = Robolectric.buildService(IminScannerService.class).create();
        assertEquals(0, askStatus());
        UsbDevice device = attachZebra();
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        assertEquals(1, askStatus());
        // screen on again: still one answer per query and one scanner for the module
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertEquals(1, askStatus());
        // Read by reflection from the service's private list.
        assertEquals(1, ReflectionHelpers.<List<?>>getField(controller.get(), "scanners").size());
    }

    /**
     * Sends a status query and returns the CONNECTION_TYPE extra of the reply, or -1 if the reply
     * has none.
     */
    private int askStatus() {
        app.sendBroadcast(new Intent(IminScannerService.CONNECTION_STATUS_ACTION));
        ShadowLooper.idleMainLooper();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent answer = sent.get(sent.size() - 1);
        assertEquals(IminScannerService.CONNECTION_BACK_ACTION, answer.getAction());
        // The broadcast before the reply must not be a reply as well, so each query gets exactly
        // one answer.
        assertNotEquals("one answer", IminScannerService.CONNECTION_BACK_ACTION, sent.get(sent.size() - 2).getAction());
        return answer.getIntExtra(IminScannerService.CONNECTION_TYPE, -1);
    }

    /**
     * Writes the factory file as a response object whose data.currentConfig holds the flag and the
     * three broadcast names.
     */
    private void writeFactory(File factory, int flag) {
        FileIOUtils.writeFileFromString(factory.getPath(), "{\"code\":200,\"data\":{\"currentConfig\":{\"broadcastOutputFlag\":" + flag
                + ",\"scanResultAction\":\"f.action\",\"decodeDataStr\":\"f.str\",\"decodeData\":\"f.byte\"}}}");
    }

    /**
     * Attaches a Zebra module, creates the service and waits until the loaded config has been saved.
     */
    private void startWithScanner() throws Exception {
        attachZebra();
        controller = Robolectric.buildService(IminScannerService.class).create();
        drain();
    }

    /**
     * Waits until the service's config worker has nothing left to run.
     */
    private void drain() throws Exception {
        // The probe task runs only after the tasks queued ahead of it have been taken by a worker,
        // and returns whether more were queued behind it; between rounds the main looper is idled
        // so anything posted there runs and may queue further work. A wait over 5 seconds throws.
        final ThreadPoolExecutor executor = controller.get().executor;
        while (!executor.submit(() -> executor.getQueue().isEmpty()).get(5, TimeUnit.SECONDS)) {
            ShadowLooper.idleMainLooper();
        }
    }

    private UsbDevice attachZebra() {
        UsbDevice device = usbModule(Scanner.ZEBRA_VID, Scanner.ZEBRA_PID, 64);
        // The second argument grants permission for the device, so the service can use it without
        // a permission request.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    private void markRunning() {
        // Makes ActivityManager list the service as running, which is what the start checks above
        // look at.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, IminScannerService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    private File configFile() {
        return new File(ScannerManager.getConfigJsonPath(app));
    }

    private ScannerConfig fileConfig() {
        // Parses the file on disk, not the static config, so the assertions check what was saved.
        return new Gson().fromJson(FileIOUtils.readFile2String(configFile().getPath()), ScannerConfig.class);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // Sets a private static field by reflection; the field must be declared on the given class
        // itself.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
