/*
 * Tests the main scanner settings screen, whose rows show values from
 * IminScannerService.scannerConfig. Its dialogs, switches and popup either post ScannerTypeEvents
 * or save to the config files. setUp starts with the config null, and only tests that call
 * startService get one; without it the screen shows rl_empty and opens no dialog. The reset test
 * parks a latched task on the service's executor to hold the reset in flight. It then checks that
 * the loading animation moves and that the overlay stays up until the worker is released.
 */
package com.galvedex.peripherservice.scanner.view;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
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

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static com.galvedex.peripherservice.TestSupport.setModel;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, with the config loaded by the service (a TuTe module attached). */
@RunWith(RobolectricTestRunner.class)
public class ScannerSettingsActivityTest extends SettingsScreenTestBase<ScannerSettingsActivity> {
    /** The service is started by the tests that want it. */
    @Before
    @Override
    public void setUp() {
        // Nulling the static config leaves the screen with nothing loaded until a test starts the
        // service; registering lets events collect what the screen posts.
        app = RuntimeEnvironment.getApplication();
        IminScannerService.scannerConfig = null;
        EventBus.getDefault().register(this);
    }

    /**
     * Each settings row shows its current value in its tv_function text.
     */
    private static String row(View screen, int id) {
        return ((TextView) screen.findViewById(id).findViewById(R.id.tv_function)).getText().toString();
    }

    @Test
    public void zebraRowsShowConfigAndChoicesGoOut() throws Exception {
        startService();
        screen = Robolectric.buildActivity(ScannerSettingsActivity.class).setup();
        ScannerSettingsActivity a = screen.get();
        View root = a.getWindow().getDecorView();
        // A hidden rl_empty shows that the screen found a loaded config.
        assertEquals(View.GONE, a.findViewById(R.id.rl_empty).getVisibility());
        assertEquals("UTF-8", row(root, R.id.fv_output_encoding));
        assertEquals(a.getString(R.string.keyboard_moni_output) + "," + a.getString(R.string.broadcast_output),
                row(root, R.id.fv_output_method));
        // The enabled symbologies are listed in config order, joined by commas with no spaces.
        assertEquals("UPC-A,UPC-E,EAN-8,EAN-13,Code 128,GS1-128,ISBT 128,Code 39,GS1 DataBar,"
                + "GS1 DataBar Expanded,PDF417,Data Matrix,QR Code,MicroQR,Aztec", row(root, R.id.fv_id_coder));
        assertEquals(a.getString(R.string.short_press_trigger_release_to_stop), row(root, R.id.fv_trigger_mode_setting));
        assertEquals(a.getString(R.string.sound_tips), row(root, R.id.fv_sound_choose));
        assertEquals(a.getString(R.string.center_decode_none), row(root, R.id.fv_center_point_decoding_setting));
        assertEquals(a.getString(R.string.scanner_model_zebra), row(root, R.id.fv_scanner_mode));
        assertEquals("V1.1.1_0425", row(root, R.id.fv_version));
        // With this model the floating button row is visible; with "-1" it is hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.fv_virtual_floating_button).getVisibility());
        Switch fillLight = a.findViewById(R.id.fv_fill_light_setting).findViewById(R.id.switch_btn);
        assertTrue(fillLight.isChecked());

        a.findViewById(R.id.fv_output_encoding).performClick();
        Dialog encoding = ShadowDialog.getLatestDialog();
        // Picking GBK closes the dialog and updates the row at once.
        encoding.findViewById(R.id.rb_gbk).performClick();
        assertFalse(encoding.isShowing());
        assertEquals("GBK", row(root, R.id.fv_output_encoding));
        String saved = "\"output_encode\":{\"current\":\"GBK\"}";
        // Both the main and the backup file get the new encoding; awaitFile waits for the expected
        // text instead of reading right after the click.
        assertTrue(awaitFile(ScannerManager.getConfigJsonPath(app), saved).contains(saved));
        assertTrue(awaitFile(ScannerManager.getBackUpConfigJsonPath(app), saved).contains(saved));

        // Cleared so that index 0 and index 1 below refer to the center-decode and fill-light
        // events.
        events.clear();
        a.findViewById(R.id.fv_center_point_decoding_setting).performClick();
        Dialog center = ShadowDialog.getLatestDialog();
        // The priority option is hidden for this model.
        assertEquals(View.GONE, center.findViewById(R.id.rb_center_decode_priority).getVisibility());
        center.findViewById(R.id.rb_center_decode_only).performClick();
        fillLight.performClick();
        assertEquals(Arrays.asList(ScannerTypeEvent.TYPE_ZEBRA_SET_PARAM, ScannerTypeEvent.TYPE_ZEBRA_SET_PARAM), types());
        // The center choice and the fill-light switch each post one set-param event, in click
        // order. Turning the light off stores "0" as the "zebra" current.
        assertArrayEquals(new String[]{"402", "2"}, (String[]) events.get(0).getObject());
        assertArrayEquals(new String[]{"298", "0"}, (String[]) events.get(1).getObject());
        assertEquals(a.getString(R.string.center_decode_only), row(root, R.id.fv_center_point_decoding_setting));
        assertEquals("0", IminScannerService.scannerConfig.fillLight.get("zebra").current);
    }

    @Test
    public void tutinfoShowsEmptyOverlayUntilConfigThenSendsCommands() throws Exception {
        setModel("-1");
        // Without the service there is no config: the empty overlay is shown and a row click opens
        // no dialog.
        screen = Robolectric.buildActivity(ScannerSettingsActivity.class).setup();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.rl_empty).getVisibility());
        screen.get().findViewById(R.id.fv_output_encoding).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        screen.destroy();

        startService();
        setModel("-1");
        screen = Robolectric.buildActivity(ScannerSettingsActivity.class).setup();
        ScannerSettingsActivity a = screen.get();
        View root = a.getWindow().getDecorView();
        assertEquals(View.GONE, a.findViewById(R.id.rl_empty).getVisibility());
        assertEquals(a.getString(R.string.scanner_model_totuinfo), row(root, R.id.fv_scanner_mode));
        // For "-1" the floating button row is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.fv_virtual_floating_button).getVisibility());

        events.clear();
        // For "-1" the switch, opening the center dialog and choosing priority yield, in order,
        // the fill light's unableOrder, checkOrder and centerOrder as event types. centerOrder is
        // also stored as current.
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
        // Set before the screen opens, so the final check can see the reset bring the row back to
        // UTF-8.
        IminScannerService.scannerConfig.output_encode.current = "GBK";
        screen = Robolectric.buildActivity(ScannerSettingsActivity.class).setup();
        ScannerSettingsActivity a = screen.get();
        View more = a.findViewById(R.id.iv_scanner_settings_more);

        more.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // The test entry closes the popup and starts ScannerTestingActivity.
        popup.getContentView().findViewById(R.id.tv_scanner_teset).performClick();
        assertFalse(popup.isShowing());
        assertEquals(ScannerTestingActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        more.performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_clear_configure).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The reset waits behind this on the service's worker, as behind a slow module's commands.
        final CountDownLatch module = new CountDownLatch(1);
        // The service's private executor is reached by reflection. The await is bounded at 5 s, so
        // a stuck reset still lets the test finish.
        ReflectionHelpers.<ThreadPoolExecutor>getField(service.get(), "executor").execute(new Runnable() {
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
        // The frame is kept so the test can see the loading animation move on while the reset is
        // held.
        Drawable firstFrame = loading.getDrawable();
        confirm.findViewById(R.id.bt_agree).performClick();
        assertFalse(confirm.isShowing());
        View overlay = a.findViewById(R.id.rl_clear_content);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Polls up to 250 times at 20 ms, about 5 s, idling the looper so a frame change can show.
        for (int i = 0; i < 250 && loading.getDrawable() == firstFrame; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotSame(firstFrame, loading.getDrawable());
        // The overlay must still be up, since the reset is held behind the latch.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        module.countDown();
        // By the time the latch is released, the reset event is among the recorded types.
        assertTrue(types().contains(ScannerTypeEvent.TYPE_RESET_CONFIG));
        // A second bounded poll waits for the overlay to hide. The encoding row then reads UTF-8,
        // so the reset replaced the GBK set at the start.
        for (int i = 0; i < 250 && overlay.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals("UTF-8", row(a.getWindow().getDecorView(), R.id.fv_output_encoding));
    }
}
