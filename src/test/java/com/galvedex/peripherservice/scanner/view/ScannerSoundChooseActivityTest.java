/*
 * Checks that tapping the sound row and the vibration row of the sound screen flips their check
 * boxes. It also checks that the taps update the static config held by IminScannerService and
 * write the new sound section to both the config file and its backup copy.
 */
package com.galvedex.peripherservice.scanner.view;

import android.widget.CheckBox;

import com.galvedex.peripherservice.R;
import com.galvedex.peripherservice.scanner.IminScannerService;
import com.galvedex.peripherservice.scanner.ScannerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The sound screen, with the config loaded by the service. */
@RunWith(RobolectricTestRunner.class)
public class ScannerSoundChooseActivityTest extends SettingsScreenTestBase<ScannerSoundChooseActivity> {
    @Test
    public void rowsToggleTheirBoxesAndWriteConfigAndBackup() throws Exception {
        screen = Robolectric.buildActivity(ScannerSoundChooseActivity.class).setup();
        ScannerSoundChooseActivity a = screen.get();
        CheckBox sound = a.findViewById(R.id.cb_sound_code);
        CheckBox vibrate = a.findViewById(R.id.cb_vibrate_code);
        // The loaded config starts with sound on and vibration off, so one tap on each row must
        // invert both.
        assertTrue(sound.isChecked());
        assertFalse(vibrate.isChecked());

        a.findViewById(R.id.rl_sound_content).performClick();
        a.findViewById(R.id.rl_vibration_content).performClick();

        assertFalse(sound.isChecked());
        assertTrue(vibrate.isChecked());
        assertEquals("0", IminScannerService.scannerConfig.sound.soundTips);
        String saved = "\"sound\":{\"soundTips\":\"0\",\"vibrateTips\":\"1\"}";
        // awaitFile polls up to 250 times, 20 ms apart, so a write that lands late still passes;
        // its result is checked again because it comes back even when the fragment never appeared.
        assertTrue(awaitFile(ScannerManager.getConfigJsonPath(app), saved).contains(saved));
        assertTrue(awaitFile(ScannerManager.getBackUpConfigJsonPath(app), saved).contains(saved));
    }
}
