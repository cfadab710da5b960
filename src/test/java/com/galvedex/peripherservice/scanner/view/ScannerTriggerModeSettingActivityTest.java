/*
 * Tests the trigger mode screen against the config loaded by the service in
 * SettingsScreenTestBase. On the default model, a save first validates the interval and timeout
 * fields. It then posts a trigger-mode event carrying the typed value, followed by a config event,
 * updates the static config and writes the JSON file. Invalid input only shows a toast and posts
 * nothing. After setModel("-1"), a save instead posts the command types held in the config's
 * tutinfoOrder.
 */
package com.galvedex.peripherservice.scanner.view;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.galvedex.peripherservice.R;
import com.galvedex.peripherservice.bean.ScannerConfig;
import com.galvedex.peripherservice.bean.ScannerTypeEvent;
import com.galvedex.peripherservice.scanner.IminScannerService;
import com.galvedex.peripherservice.scanner.ScannerManager;
import com.galvedex.peripherservice.utils.FileIOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.galvedex.peripherservice.TestSupport.setModel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The trigger mode screen, with the config loaded by the service. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTriggerModeSettingActivityTest extends SettingsScreenTestBase<ScannerTriggerModeSettingActivity> {
    @Test
    public void zebraSaveStoresModeAndTimeout() throws Exception {
        screen = Robolectric.buildActivity(ScannerTriggerModeSettingActivity.class).setup();
        ScannerTriggerModeSettingActivity a = screen.get();
        // The loaded config starts on the release-stop button, which keeps the timeout block
        // hidden.
        assertTrue(((RadioButton) a.findViewById(R.id.rb_short_press_release_stop)).isChecked());
        assertEquals(View.GONE, a.findViewById(R.id.ll_short_scan_timeout).getVisibility());

        // Choosing the timeout row swaps the checked button and shows the timeout field, filled
        // with the loaded 3000.
        a.findViewById(R.id.rl_short_scan_timeout).performClick();
        assertFalse(((RadioButton) a.findViewById(R.id.rb_short_press_release_stop)).isChecked());
        assertTrue(((RadioButton) a.findViewById(R.id.rb_short_press_scan_timeout)).isChecked());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_short_scan_timeout).getVisibility());
        EditText timeout = a.findViewById(R.id.et_short_scan_timeout);
        assertEquals("3000", timeout.getText().toString());
        timeout.setText("1000");
        a.findViewById(R.id.tv_save).performClick();

        // Exactly two events, trigger mode first and config second; the first carries the typed
        // timeout as an Integer, so 1000 compares equal.
        assertEquals(Arrays.asList(ScannerTypeEvent.TYPE_TRIGGER_MODE, ScannerTypeEvent.TYPE_CONFIG), types());
        assertEquals(1000, events.get(0).getObject());
        assertEquals(a.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        // current becomes 2 for the timeout mode, while the written scanInterval keeps its loaded
        // 1000.
        assertEquals(2, IminScannerService.scannerConfig.triggerMode.current);
        // Lets the service's executor finish its queued tasks, so the file is read once without
        // polling.
        awaitServiceIdle();
        String saved = FileIOUtils.readFile2String(ScannerManager.getConfigJsonPath(app));
        assertTrue(saved, saved.contains("\"triggerMode\":{\"current\":2,\"scanInterval\":1000,\"scanTimeout\":1000,"));
    }

    @Test
    public void zebraSaveRefusesEmptyOrOutOfRangeValues() throws Exception {
        screen = Robolectric.buildActivity(ScannerTriggerModeSettingActivity.class).setup();
        ScannerTriggerModeSettingActivity a = screen.get();
        // Each case is a mode row, the field that row shows, and the toast expected when Save is
        // tapped with the matching entry of values: empty text gives the can't-empty message,
        // out-of-range numbers a range message, for instance 999 or 9001 in the timeout field both
        // give scan_timeout.
        int[][] cases = {
                {R.id.rl_keyboard_block_output, R.id.et_short_scan_interval, R.string.interval_cant_empty},
                {R.id.rl_keyboard_block_output, R.id.et_short_scan_interval, R.string.input_valid_value_scan_interval},
                {R.id.rl_short_scan_timeout, R.id.et_short_scan_timeout, R.string.interval_cant_empty},
                {R.id.rl_short_scan_timeout, R.id.et_short_scan_timeout, R.string.scan_timeout},
                {R.id.rl_short_scan_timeout, R.id.et_short_scan_timeout, R.string.scan_timeout},
                {R.id.rl_keyboard_none_output, R.id.et_long_scan_interval, R.string.interval_cant_empty},
                {R.id.rl_keyboard_none_output, R.id.et_long_scan_interval, R.string.input_valid_value_scan_interval},
                {R.id.rl_keyboard_block_output, R.id.et_short_scan_interval, R.string.input_valid_value_scan_interval},
                {R.id.rl_short_scan_timeout, R.id.et_short_scan_timeout, R.string.scan_timeout},
                {R.id.rl_keyboard_none_output, R.id.et_long_scan_interval, R.string.input_valid_value_scan_interval}};
        // 99999999999 has 11 digits and exceeds Integer.MAX_VALUE (2147483647), so these cases
        // check that an unparsable number is refused with the same range toast rather than ending
        // the test with an exception.
        String big = "99999999999";
        String[] values = {"", "9001", "", "999", "9001", "", "9001", big, big, big};
        for (int i = 0; i < cases.length; i++) {
            a.findViewById(cases[i][0]).performClick();
            ((EditText) a.findViewById(cases[i][1])).setText(values[i]);
            a.findViewById(R.id.tv_save).performClick();
            // values[i] is the assertion message, so a failure names the input that was not
            // refused.
            assertEquals(values[i], a.getString(cases[i][2]), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(events.isEmpty());
        // Every refused save must leave the loaded values in place: mode 0, interval 1000, timeout
        // 3000, long interval 500.
        ScannerConfig.TriggerMode saved = IminScannerService.scannerConfig.triggerMode;
        assertEquals(Arrays.asList(0, 1000, 3000, 500),
                Arrays.asList(saved.current, saved.scanInterval, saved.scanTimeout, saved.longScanInterval));
    }

    @Test
    public void saveWithoutALoadedConfigDoesNothing() {
        assertSaveWithoutConfigDoesNothing(ScannerTriggerModeSettingActivity.class);
    }

    @Test
    public void tutinfoSavePostsTheModeCommands() throws Exception {
        // The service was started in setUp with the other model, so only the screen built below
        // sees this one.
        setModel("-1");
        screen = Robolectric.buildActivity(ScannerTriggerModeSettingActivity.class).setup();
        ScannerTriggerModeSettingActivity a = screen.get();
        // The expected command types are read from the loaded config, so the test follows whatever
        // the config holds.
        ScannerConfig.TutinfoOrder order = IminScannerService.scannerConfig.triggerMode.tutinfoOrder;

        a.findViewById(R.id.rl_keyboard_block_output).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.ll_short_continuous_interval).getVisibility());
        a.findViewById(R.id.tv_save).performClick();
        assertEquals(order.shortPressContinuousScan, order.current);
        a.findViewById(R.id.rl_short_scan_timeout).performClick();
        a.findViewById(R.id.tv_save).performClick();

        // The first save posts three types and the second two, in this order, and each save moves
        // current to the mode chosen.
        assertEquals(Arrays.asList(order.continuousIdentifyInterval, order.scannerContinuousTime,
                order.shortPressContinuousScan, order.scannerTimeOut, order.shortPressScanTimeout), types());
        assertEquals(order.shortPressScanTimeout, order.current);
        assertEquals(a.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
    }
}
