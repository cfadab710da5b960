/*
 * Tests the floating scan button, which lives in its own overlay window. It can be turned on by
 * the settings screen's switch, or by creating IminScannerService while the stored switch is on.
 * The overlay() helper finds the button among the shadow window manager's views by its overlay
 * window type. Touches are sent to that view, and the tests check the key broadcasts or EventBus
 * session events that follow. They also check the view's layout params across dismiss and show,
 * rotation and a reset event. setUp clears two static singletons so no state cached by an earlier
 * test is reused, and tearDown dismisses the button and destroys whichever controllers the test
 * built.
 */
package com.galvedex.peripherservice.scanner.view;

import android.app.Application;
import android.app.iMinServiceManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.galvedex.peripherservice.R;
import com.galvedex.peripherservice.bean.ScannerTypeEvent;
import com.galvedex.peripherservice.scanner.IminScannerService;
import com.galvedex.peripherservice.scanner.sdk.Utils;
import com.galvedex.peripherservice.utils.SharedManager;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.galvedex.peripherservice.TestSupport.setModel;
import static com.galvedex.peripherservice.TestSupport.usbModule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The floating scan button in its overlay window: shown by the settings switch or by the
 * service, press/release scans, the drop position per orientation, reset.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerFloatViewTest {
    /**
     * Filled by onEvent with the type of each ScannerTypeEvent posted on the default bus while
     * this test is registered.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Application app;
    private ActivityController<ScannerSettingsActivity> screen;
    private ServiceController<IminScannerService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Nulling the static instances makes getInstance build new ones for this test's
        // application instead of reusing those of a previous test.
        setField(SharedManager.class, null, "instance", null);
        setField(ScannerFloatView.class, null, "scannerFloatView", null);
        // With this model string the first press goes down the key-broadcast path; setting "-1"
        // later switches to session events.
        setModel("000\n");
        // Registers an iMinServiceManager under "iminservice" so that lookups of that service name
        // get an object.
        shadowOf(app).setSystemService("iminservice", new iMinServiceManager(app));
        // Registered only after the resets, so onEvent records just this test's events; tearDown
        // unregisters it.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Removes the overlay so it is not still in the shadow window manager when the next test
        // looks for it.
        ScannerFloatView.getInstance(app).dismiss();
        EventBus.getDefault().unregister(this);
        if (screen != null) {
            screen.destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Collects only event types; the payloads are not looked at in this class.
     */
    @Subscribe
    public void onEvent(ScannerTypeEvent event) {
        events.add(event.getType());
    }

    @Test
    public void pressStartsScanAndReleaseOrDragStopsIt() throws Exception {
        screen = Robolectric.buildActivity(ScannerSettingsActivity.class).setup();
        View floatSwitch = screen.get().findViewById(R.id.fv_virtual_floating_button).findViewById(R.id.switch_btn);
        // One click stores FLOAT_BUTTON as true, and the button's overlay window has to exist for
        // the touch calls below.
        floatSwitch.performClick();
        assertTrue(SharedManager.getInstance(app).getBoolean(ScannerSettingsActivity.FLOAT_BUTTON, false));

        // Zebra model: key-down and key-up of the scan key on the app's key event action
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // assertKeyBroadcast inspects only the latest broadcast, so each press and release is
        // checked right after it happens.
        assertKeyBroadcast(KeyEvent.ACTION_DOWN);
        // While pressed, the first child of the overlay shows the pressed mipmap.
        assertEquals(R.mipmap.view_float_scan_press, shadowOf(((ViewGroup) overlay()).getChildAt(0).getBackground()).getCreatedFromResId());
        touch(MotionEvent.ACTION_UP, 10, 10);
        assertKeyBroadcast(KeyEvent.ACTION_UP);

        // TuTe: session commands through EventBus; a drag stops the session once
        setModel("-1");
        // The moves go 20 and then 50 px right of the down point, which makes this a drag. After
        // filtering to START_SESSION and STOP_SESSION, exactly one of each must appear in that
        // order, so the UP after the drag must not send a second stop.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 30, 10);
        touch(MotionEvent.ACTION_MOVE, 60, 10);
        touch(MotionEvent.ACTION_UP, 60, 10);
        List<String> sessions = new ArrayList<>(events);
        sessions.retainAll(Arrays.asList(Utils.START_SESSION, Utils.STOP_SESSION));
        assertEquals(Arrays.asList(Utils.START_SESSION, Utils.STOP_SESSION), sessions);

        // A second click turns the switch off, and the overlay window is gone.
        floatSwitch.performClick();
        assertNull(overlay());
    }

    @Test
    public void dropPositionIsKeptPerOrientationUntilReset() throws Exception {
        // Stored before the service is created, so the service shows the button itself without any
        // settings screen.
        SharedManager.getInstance(app).put(ScannerSettingsActivity.FLOAT_BUTTON, true);
        // The shadow USB manager gets a module built by usbModule, with permission granted, before
        // the service starts.
        attachZebra();
        service = Robolectric.buildService(IminScannerService.class).create();
        // Polls for at most 5 s, idling the main looper every 20 ms, because the overlay is not
        // yet there right after create() returns.
        for (long end = System.currentTimeMillis() + 5000; overlay() == null; Thread.sleep(20)) {
            assertTrue("not shown", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
        assertPosition(224, 376); // unsaved: 0.7 and 0.8 of the 320x470 screen

        // dragged 100 px left and up; the portrait save takes half the button's width off y
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // From a DOWN at (10,10), the moves to (-90,-90) drag 100 px each way: 224-100 is 124, and
        // 376-100 is 276 before the 40 px the save takes off.
        touch(MotionEvent.ACTION_MOVE, -90, -90);
        touch(MotionEvent.ACTION_UP, -90, -90);
        // Dismiss followed by show reads the stored position, which is why y comes back as 236
        // rather than 276.
        ScannerFloatView.getInstance(app).dismiss();
        ScannerFloatView.getInstance(app).show();
        assertPosition(124, 276 - 40);

        // rotate swaps the screen size and tells the service the new orientation; nothing was
        // saved for landscape.
        rotate("+land", Configuration.ORIENTATION_LANDSCAPE);
        assertPosition(376, 192); // unsaved: 0.8 and 0.6 of the 470x320 screen
        // Back in portrait the saved 124,236 returns, so the landscape default did not overwrite
        // the portrait entry.
        rotate("+port", Configuration.ORIENTATION_PORTRAIT);
        assertPosition(124, 236);

        // The reset_config event removes the overlay and drops the saved position, so the
        // following show uses the default 224,376.
        EventBus.getDefault().post(new ScannerTypeEvent("reset_config"));
        assertNull(overlay());
        ScannerFloatView.getInstance(app).show();
        assertPosition(224, 376);
    }

    /**
     * The qualifiers change what the resources report, but the service only learns of the change
     * through onConfigurationChanged. So a Configuration is copied from the updated resources with
     * the orientation forced, and the looper is idled so posted view updates land before the
     * assert.
     */
    private void rotate(String qualifiers, int orientation) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        Configuration configuration = new Configuration(app.getResources().getConfiguration());
        configuration.orientation = orientation;
        service.get().onConfigurationChanged(configuration);
        ShadowLooper.idleMainLooper();
    }

    /**
     * x and y are compared as one string, so a failure shows both coordinates.
     */
    private void assertPosition(int x, int y) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay().getLayoutParams();
        assertEquals(x + "," + y, params.x + "," + params.y);
    }

    /**
     * Only the last broadcast is read; it must carry the KeyEvent in EXTRA_KEY_EVENT with the
     * given action and key code 170.
     */
    private void assertKeyBroadcast(int action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("com.galvedex.keyevent", intent.getAction());
        KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        assertEquals(action, key.getAction());
        assertEquals(170, key.getKeyCode());
    }

    /**
     * Idles the looper before the touch so the view is laid out, and after it so work posted by
     * the handler is done before asserting.
     */
    private void touch(int action, float x, float y) {
        ShadowLooper.idleMainLooper();
        overlay().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the first window view whose type is TYPE_APPLICATION_OVERLAY, skipping activity
     * windows. It returns null when there is none, which the tests read as the button not being
     * shown.
     */
    private View overlay() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return view;
            }
        }
        return null;
    }

    private void attachZebra() {
        // The ids are passed straight to usbModule; this class does not interpret them.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbModule(1504, 5889, 64), true);
    }

    /**
     * With a null target this sets a static field; setAccessible is needed because the singleton
     * fields are private.
     */
    private static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
