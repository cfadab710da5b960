/*
 * Tests the id code list screen, whose RecyclerView rows come from
 * IminScannerService.scannerConfig after the service has loaded it. Tapping a row flips its check
 * box, writes the new current value into the config entry at that position, and posts one
 * ScannerTypeEvent. The form of that event depends on the model: a set-param event with a
 * string-array payload for the default model, and a command string as the type for "-1". The last
 * test rebinds one holder from the last row to the first to check that the divider visibility is
 * reset.
 */
package com.galvedex.peripherservice.scanner.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvedex.peripherservice.R;
import com.galvedex.peripherservice.bean.ScannerTypeEvent;
import com.galvedex.peripherservice.scanner.IminScannerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

import static com.galvedex.peripherservice.TestSupport.setModel;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The id code screen, with the config loaded by the service. */
@RunWith(RobolectricTestRunner.class)
public class ScannerIdCodeSettingsActivityTest extends SettingsScreenTestBase<ScannerIdCodeSettingsActivity> {
    private View row(int position) {
        // The looper is idled so the adapter lays out its rows; findViewHolderForAdapterPosition
        // returns holders only for positions already laid out.
        RecyclerView list = screen.get().findViewById(R.id.rv_id_code);
        ShadowLooper.idleMainLooper();
        // A count of 22 fixes the list size; the divider test relies on 21 being the last
        // position.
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

        // The first tap unchecks the box and writes "0", and the second writes "1". Each posts a
        // set-param event whose two-string payload has the box state as its second element.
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
        // With model "-1" each config entry holds its own command strings; unchecking stores
        // unableOrder as current and posts that same string as the event type.
        setModel("-1");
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
        // A fresh holder is bound to position 21, the last one, where the divider is hidden.
        // Rebinding it to 0 must make the divider visible again, so a recycled holder does not
        // keep GONE.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, 21);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.view_divier).getVisibility());
        adapter.bindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.view_divier).getVisibility());
    }
}
