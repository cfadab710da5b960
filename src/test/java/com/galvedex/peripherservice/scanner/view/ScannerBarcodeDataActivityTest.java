/*
 * Tests the barcode data settings screen against the config the service keeps in a static field:
 * switches enable their rows, dialogs edit the prefix and suffix chars or keys, and save writes
 * into IminScannerService.scannerConfig.barcode_data and posts a config event. The screen, the
 * posted events and the check for a save with no config come from SettingsScreenTestBase. The
 * tests cover the input filters and limits, refusals shown as toasts, and stored text and keys
 * that stay while their switches are off.
 */
package com.galvedex.peripherservice.scanner.view;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvedex.peripherservice.R;
import com.galvedex.peripherservice.bean.ScannerConfig;
import com.galvedex.peripherservice.bean.ScannerTypeEvent;
import com.galvedex.peripherservice.scanner.IminScannerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The barcode data screen, with the config loaded by the service. */
@RunWith(RobolectricTestRunner.class)
public class ScannerBarcodeDataActivityTest extends SettingsScreenTestBase<ScannerBarcodeDataActivity> {
    /**
     * Reads a view's current text, as for the dialog fields, labels and chosen-key items.
     */
    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void prefixCharsSuffixKeysAndRemoveCountsAreSaved() throws Exception {
        screen = Robolectric.buildActivity(ScannerBarcodeDataActivity.class).setup();
        ScannerBarcodeDataActivity a = screen.get();
        // The prefix switch starts off with its char row disabled; one click enables the row.
        assertFalse(((Switch) a.findViewById(R.id.switch_prefix)).isChecked());
        assertFalse(a.findViewById(R.id.rl_pre_char).isEnabled());
        a.findViewById(R.id.switch_prefix).performClick();
        assertTrue(a.findViewById(R.id.rl_pre_char).isEnabled());

        a.findViewById(R.id.rl_pre_char).performClick();
        Dialog chars = ShadowDialog.getLatestDialog();
        EditText field = chars.findViewById(R.id.et_prefix);
        // Twelve chars appended to an empty field leave 10, the field's limit.
        field.getText().append("abcdefghijkl"); // a paste is cut to the 10 chars left
        assertEquals("abcdefghij", text(field));
        // Letters, digits and a backslash before t or n pass; a paste is cut at the first other char,
        // typing stops at 10.
        field.setText("A1\\n-x");
        assertEquals("A1\\n", text(field));
        // "A1\n" is 4 chars; typed one at a time, "-" is refused, then b to g fill the 10, and h
        // is refused.
        for (char typed : "-bcdefgh".toCharArray()) {
            field.getText().append(String.valueOf(typed));
        }
        assertEquals("A1\\nbcdefg", text(field));
        // Confirming closes the dialog, shows the text on the screen and selects the char option.
        chars.findViewById(R.id.tv_confirm).performClick();
        assertFalse(chars.isShowing());
        assertEquals("A1\\nbcdefg", text(a.findViewById(R.id.tv_pre_char)));
        assertTrue(((RadioButton) a.findViewById(R.id.rb_prefix_char)).isChecked());

        a.findViewById(R.id.switch_suffix).performClick();
        a.findViewById(R.id.rl_suf_button).performClick();
        Dialog keys = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        RecyclerView offered = keys.findViewById(R.id.rv_button_keys);
        RecyclerView chosen = keys.findViewById(R.id.rv_add_keys);
        assertEquals(ScannerConfig.BARCODE_ADD_KEYS.length, offered.getAdapter().getItemCount());
        // Eleven clicks alternate between offered positions 0 and 1; the chosen list stops at 10,
        // so the last click adds nothing.
        for (int i = 0; i < 11; i++) {
            offered.findViewHolderForAdapterPosition(i % 2).itemView.performClick();
        }
        assertEquals(10, chosen.getAdapter().getItemCount());
        // Delete removes the last chosen key, a Tab, leaving Enter at index 8; idling lets the
        // list lay out the change.
        keys.findViewById(R.id.iv_delete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(9, chosen.getChildCount());
        assertEquals("Enter", text(chosen.getChildAt(8)));
        keys.findViewById(R.id.tv_confirm).performClick();
        assertFalse(keys.isShowing());
        assertTrue(((RadioButton) a.findViewById(R.id.rb_suffix_button)).isChecked());

        a.findViewById(R.id.switch_remove_char).performClick();
        ((EditText) a.findViewById(R.id.et_remove_prefix)).setText("2");
        ((EditText) a.findViewById(R.id.et_remove_suffix)).setText("20");
        a.findViewById(R.id.tv_save).performClick();

        // One save posts exactly one event, a config event.
        assertEquals(Collections.singletonList(ScannerTypeEvent.TYPE_CONFIG), types());
        ScannerConfig.BarcodeData saved = IminScannerService.scannerConfig.barcode_data;
        assertEquals(Arrays.asList(true, "char", "A1\\nbcdefg"), Arrays.asList(saved.prefix.current, saved.prefix.type, saved.prefix.text));
        // The chosen keys are saved as one string, joined by single spaces.
        assertEquals(Arrays.asList(true, "button", "Enter Tab Enter Tab Enter Tab Enter Tab Enter"),
                Arrays.asList(saved.suffix.current, saved.suffix.type, saved.suffix.keys));
        assertEquals(Arrays.asList(true, "2", "20"),
                Arrays.asList(saved.remove_char.current, saved.remove_char.currentPrefix, saved.remove_char.currentSuffix));
    }

    @Test
    public void emptyCharsEmptyKeysAndCountsOver20AreRefused() throws Exception {
        screen = Robolectric.buildActivity(ScannerBarcodeDataActivity.class).setup();
        ScannerBarcodeDataActivity a = screen.get();
        a.findViewById(R.id.switch_prefix).performClick();
        a.findViewById(R.id.rl_pre_char).performClick();
        Dialog chars = ShadowDialog.getLatestDialog();
        // An empty char field is refused: the dialog stays open and a toast explains.
        chars.findViewById(R.id.tv_confirm).performClick();
        assertTrue(chars.isShowing());
        assertEquals(a.getString(R.string.char_cannt_empty), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.rl_pre_button).performClick();
        Dialog keys = ShadowDialog.getLatestDialog();
        // An empty key list is refused the same way.
        keys.findViewById(R.id.tv_confirm).performClick();
        assertTrue(keys.isShowing());
        assertEquals(a.getString(R.string.key_not_empty), ShadowToast.getTextOfLatestToast());
        // The refusals leave the prefix char text empty.
        assertEquals("", text(a.findViewById(R.id.tv_pre_char)));

        a.findViewById(R.id.switch_remove_char).performClick();
        ((EditText) a.findViewById(R.id.et_remove_suffix)).setText("21");
        // Typing 21 raises a third toast on its own; the save then raises a fourth, the count
        // error.
        assertEquals(3, ShadowToast.shownToastCount());
        a.findViewById(R.id.tv_save).performClick();
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.remove_char_num_error_tips), ShadowToast.getTextOfLatestToast());
        assertTrue(events.isEmpty());
        // Nothing was posted, and the remove switch's click alone was not written to the config.
        assertFalse(IminScannerService.scannerConfig.barcode_data.remove_char.current);
    }

    @Test
    public void storedTextAndKeysStayWhileOffAndATooLongCountIsRefused() throws Exception {
        // Stored text and keys are set before the screen opens, while the prefix and suffix
        // switches are off.
        ScannerConfig.BarcodeData data = IminScannerService.scannerConfig.barcode_data;
        data.prefix.text = "AB";
        data.prefix.keys = "Enter";
        data.suffix.text = "CD";
        data.suffix.keys = "Tab";
        screen = Robolectric.buildActivity(ScannerBarcodeDataActivity.class).setup();
        ScannerBarcodeDataActivity a = screen.get();
        a.findViewById(R.id.switch_remove_char).performClick();
        EditText count = a.findViewById(R.id.et_remove_prefix);
        // An 11-digit count, beyond the int range, is refused with the same tip as a count over
        // 20.
        count.setText("99999999999");
        a.findViewById(R.id.tv_save).performClick();
        assertEquals(a.getString(R.string.remove_char_num_error_tips), ShadowToast.getTextOfLatestToast());
        assertTrue(events.isEmpty());
        count.setText("1");
        a.findViewById(R.id.tv_save).performClick();
        // With prefix and suffix off, the save keeps their stored text and keys and leaves them
        // off.
        assertEquals(Arrays.asList(false, "AB", "Enter", false, "CD", "Tab", "1"), Arrays.asList(data.prefix.current,
                data.prefix.text, data.prefix.keys, data.suffix.current, data.suffix.text, data.suffix.keys,
                data.remove_char.currentPrefix));
    }

    @Test
    public void saveWithoutALoadedConfigDoesNothing() {
        // Runs the base class's check for a save when no config is loaded.
        assertSaveWithoutConfigDoesNothing(ScannerBarcodeDataActivity.class);
    }
}
