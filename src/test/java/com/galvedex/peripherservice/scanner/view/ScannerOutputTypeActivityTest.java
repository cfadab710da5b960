/*
 * Tests the output method screen against IminScannerService.scannerConfig. Radio rows pick
 * simulated typing or block output, check boxes pick supplements, and a switch enables the
 * broadcast action field. tv_save checks the interval, writes the choices into the config, posts
 * one TYPE_CONFIG event and shows a toast. The first test also reads the JSON at
 * ScannerManager.getConfigJsonPath after awaitServiceIdle, because the service writes that file
 * rather than the screen. A refused interval must leave the event list and the stored config
 * unchanged.
 */
package com.galvedex.peripherservice.scanner.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;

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

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The output method screen, with the config loaded by the service, which writes what is saved. */
@RunWith(RobolectricTestRunner.class)
public class ScannerOutputTypeActivityTest extends SettingsScreenTestBase<ScannerOutputTypeActivity> {
    @Test
    public void blockModeWithFillsAndBlankBroadcastNameIsSaved() throws Exception {
        screen = Robolectric.buildActivity(ScannerOutputTypeActivity.class).setup();
        ScannerOutputTypeActivity a = screen.get();
        ScannerConfig.OutputType.Broadcast broadcast = IminScannerService.scannerConfig.output_type.broadcast;
        EditText action = a.findViewById(R.id.et_scanner_result_broadcast_name);
        // The screen opens with simulated typing checked, its options visible, an interval of 10,
        // and the default action in the action field.
        assertTrue(((RadioButton) a.findViewById(R.id.rb_kb_moni_output)).isChecked());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_moni_type).getVisibility());
        assertEquals("10", ((EditText) a.findViewById(R.id.et_scanner_output_interval)).getText().toString());
        assertEquals(broadcast.defaultAction, action.getText().toString());

        // Choosing block output hides the simulated-typing options and shows the rg_block choices.
        a.findViewById(R.id.rl_keyboard_block_output).performClick();
        assertTrue(((RadioButton) a.findViewById(R.id.rb_kb_block_output)).isChecked());
        assertEquals(View.GONE, a.findViewById(R.id.ll_moni_type).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rg_block).getVisibility());
        // These two boxes are what make the saved blockSupplementType "03" below.
        a.findViewById(R.id.cb_kb_block_add_tab).performClick();
        a.findViewById(R.id.cb_kb_block_replace_all).performClick();
        // Turning the switch off disables the action field, and turning it on again enables it, so
        // the broadcast ends up on.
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
        // The file is written by the service, so the test waits for its work to finish before
        // reading it.
        awaitServiceIdle();
        String saved = FileIOUtils.readFile2String(ScannerManager.getConfigJsonPath(app));
        // current 2 with an empty moniSupplementType is what block mode saves; the interval stays
        // at 10.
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
        // An empty field and 101 are each refused with their own toast; the next step shows that
        // 100 is accepted.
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
        // One click turns the broadcast off, so broadcast.current is saved as 0 and currentAction
        // holds the default.
        a.findViewById(R.id.switch_broadcast).performClick();
        a.findViewById(R.id.tv_save).performClick();
        ScannerConfig.OutputType saved = IminScannerService.scannerConfig.output_type;
        assertEquals(Collections.singletonList(ScannerTypeEvent.TYPE_CONFIG), types());
        assertEquals(100, saved.keyboard.interval);
        assertEquals("2", saved.keyboard.moniSupplementType);
        assertEquals(0, saved.broadcast.current);
        assertEquals(saved.broadcast.defaultAction, saved.broadcast.currentAction);
    }

    @Test
    public void storedBroadcastOnShowsOnAndATooLongIntervalIsRefused() throws Exception {
        ScannerConfig.OutputType.Broadcast broadcast = IminScannerService.scannerConfig.output_type.broadcast;
        // With defaultX set to 0 on the loaded config, the screen opens with the broadcast switch
        // on.
        broadcast.defaultX = 0;
        screen = Robolectric.buildActivity(ScannerOutputTypeActivity.class).setup();
        ScannerOutputTypeActivity a = screen.get();
        assertTrue(((Switch) a.findViewById(R.id.switch_broadcast)).isChecked());
        EditText interval = a.findViewById(R.id.et_scanner_output_interval);
        // In both modes an 11-digit interval, beyond int range, gets the same range toast as 101
        // and not some other failure.
        for (int mode : new int[]{R.id.rl_keyboard_moni_output, R.id.rl_keyboard_block_output}) {
            a.findViewById(mode).performClick();
            interval.setText("99999999999");
            a.findViewById(R.id.tv_save).performClick();
            assertEquals(a.getString(R.string.input_valid_value_interval), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(events.isEmpty());
        // Nothing was saved, so keyboard.current is still 1 even though block mode was the last
        // row clicked.
        assertEquals(1, IminScannerService.scannerConfig.output_type.keyboard.current);
        interval.setText("10");
        a.findViewById(R.id.tv_save).performClick();
        assertEquals(Collections.singletonList(ScannerTypeEvent.TYPE_CONFIG), types());
        // With the switch left on, the save keeps broadcast.current at 1.
        assertEquals(1, broadcast.current);
    }

    @Test
    public void saveWithoutALoadedConfigDoesNothing() {
        assertSaveWithoutConfigDoesNothing(ScannerOutputTypeActivity.class);
    }
}
