/*
 * An Android settings screen lets the user pick one of four scanner trigger modes and, on the
 * isZebra() path, enter an interval or timeout for some of them. It then writes the choice into
 * the ScannerConfig held by IminScannerService and announces it over EventBus. onCreate binds the
 * views, then initData reads the current mode from the config and hands it to selectTriggerMode,
 * which syncs the radio buttons and input rows and records the index in triggerMode. Row clicks
 * call selectTriggerMode, and the save button picks one of two save methods by the same isZebra()
 * check as initData.
 */
package com.galvedex.peripherservice.scanner.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.galvedex.peripherservice.BaseActivity;
import com.galvedex.peripherservice.R;
import com.galvedex.peripherservice.bean.ScannerConfig;
import com.galvedex.peripherservice.bean.ScannerTypeEvent;
import com.galvedex.peripherservice.scanner.IminScannerService;
import com.galvedex.peripherservice.utils.NToast;
import com.galvedex.peripherservice.utils.SystemModuleUtils;

import org.greenrobot.eventbus.EventBus;

public class ScannerTriggerModeSettingActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout llMoniOutput;
    private LinearLayout llBlock;
    private Switch switchBroadcast;
    private TextView tvTitle;
    private ImageView ivReturn;
    private EditText etInterval;
    private EditText etBroadcastAction;
    private EditText etBroadcastExtraStr;
    private EditText etBroadcastExtraByte;
    private TextView tvSave;
    private ScannerConfig scannerConfig;
    private RelativeLayout rl_short_scan_timeout;
    private RelativeLayout rlKeyboardMoniOutput;
    private RelativeLayout rlKeyboardBlockOutput;
    private RelativeLayout rlKeyboardNoneOutput;
    private RadioButton rb_short_press_release_stop;
    private RadioButton rb_short_press_continuous_scan;
    private RadioButton rb_short_press_scan_timeout;
    private RadioButton rb_long_press_release_stop;
    private TextView tvIntervalTips;
    private LinearLayout ll_short_continuous_interval;
    private LinearLayout ll_short_scan_timeout;
    private LinearLayout ll_long_scan_interval;
    private EditText et_short_scan_interval;
    private EditText et_short_scan_timeout;
    private EditText et_long_scan_interval;

    /**
     * Index of the selected mode, shared by selectTriggerMode and both save methods. It stays 0
     * until initData or a row click sets it, so a screen with no matching config starts on the
     * first mode.
     */
    int triggerMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner_trigger_mode_setting);
        // initViews must run first, because initData writes into the radio buttons and text fields
        // that it looks up.
        initViews();
        initData();
    }

    private void initData() {
        // This is the same object as the static field, not a copy, so every save below changes it
        // in place.
        scannerConfig = IminScannerService.scannerConfig;
        if (scannerConfig == null) return;
        if (SystemModuleUtils.getInstance().isZebra()) {
            // On this path the config stores the index directly. A value outside 0 to 3 matches no
            // case in selectTriggerMode, so no radio button is checked, but it is still kept in
            // triggerMode.
            triggerMode = scannerConfig.triggerMode.current;
        } else {
            // On the other path the config stores an order string, which is matched against the
            // four known orders to get the index. If none matches, triggerMode keeps its earlier
            // value.
            String current = scannerConfig.triggerMode.tutinfoOrder.current;
            if (current.equals(scannerConfig.triggerMode.tutinfoOrder.shortPressReleaseStop)) {
                triggerMode = 0;
            } else if (current.equals(scannerConfig.triggerMode.tutinfoOrder.shortPressContinuousScan)) {
                triggerMode = 1;
            } else if (current.equals(scannerConfig.triggerMode.tutinfoOrder.shortPressScanTimeout)) {
                triggerMode = 2;
            } else if (current.equals(scannerConfig.triggerMode.tutinfoOrder.longPressReleaseStop)) {
                triggerMode = 3;
            }
        }
        selectTriggerMode(triggerMode);
        // Concatenating with an empty string turns the stored int into text for the field. All
        // three fields are filled whatever the mode, so switching rows later shows the saved
        // value.
        et_short_scan_interval.setText("" + scannerConfig.triggerMode.scanInterval);
        et_short_scan_timeout.setText("" + scannerConfig.triggerMode.scanTimeout);
        et_long_scan_interval.setText("" + scannerConfig.triggerMode.longScanInterval);
    }

    private void selectTriggerMode(int select) {
        // Each case checks exactly one radio button and shows at most one input row. For example,
        // 2 checks the timeout button and shows only the timeout field.
        switch (select) {
            case 0:
                rb_short_press_release_stop.setChecked(true);
                rb_short_press_continuous_scan.setChecked(false);
                rb_short_press_scan_timeout.setChecked(false);
                rb_long_press_release_stop.setChecked(false);
                ll_short_continuous_interval.setVisibility(View.GONE);
                ll_short_scan_timeout.setVisibility(View.GONE);
                ll_long_scan_interval.setVisibility(View.GONE);
                break;
            case 1:
                rb_short_press_release_stop.setChecked(false);
                rb_short_press_continuous_scan.setChecked(true);
                rb_short_press_scan_timeout.setChecked(false);
                rb_long_press_release_stop.setChecked(false);
                ll_short_continuous_interval.setVisibility(View.VISIBLE);
                ll_short_scan_timeout.setVisibility(View.GONE);
                ll_long_scan_interval.setVisibility(View.GONE);
                break;
            case 2:
                rb_short_press_release_stop.setChecked(false);
                rb_short_press_continuous_scan.setChecked(false);
                rb_short_press_scan_timeout.setChecked(true);
                rb_long_press_release_stop.setChecked(false);
                ll_short_continuous_interval.setVisibility(View.GONE);
                ll_short_scan_timeout.setVisibility(View.VISIBLE);
                ll_long_scan_interval.setVisibility(View.GONE);
                break;
            case 3:
                rb_short_press_release_stop.setChecked(false);
                rb_short_press_continuous_scan.setChecked(false);
                rb_short_press_scan_timeout.setChecked(false);
                rb_long_press_release_stop.setChecked(true);
                ll_short_continuous_interval.setVisibility(View.GONE);
                ll_short_scan_timeout.setVisibility(View.GONE);
                ll_long_scan_interval.setVisibility(View.VISIBLE);
                break;
        }
        // Applied after the switch so it overrides any row the switch made visible. The
        // non-isZebra save path never reads these fields, so they stay hidden there.
        if (!SystemModuleUtils.getInstance().isZebra()) {
            ll_short_continuous_interval.setVisibility(View.GONE);
            ll_short_scan_timeout.setVisibility(View.GONE);
            ll_long_scan_interval.setVisibility(View.GONE);
        }
        // Stored last, and read by the save methods when the save button is clicked. Clicking a
        // row changes only this index and the UI, not the config.
        this.triggerMode = select;
    }

    private void initViews() {
        rlKeyboardMoniOutput = findViewById(R.id.rl_keyboard_moni_output);
        rlKeyboardBlockOutput = findViewById(R.id.rl_keyboard_block_output);
        rl_short_scan_timeout = findViewById(R.id.rl_short_scan_timeout);
        rlKeyboardNoneOutput = findViewById(R.id.rl_keyboard_none_output);
        rb_short_press_release_stop = findViewById(R.id.rb_short_press_release_stop);
        rb_short_press_continuous_scan = findViewById(R.id.rb_short_press_continuous_scan);
        rb_short_press_scan_timeout = findViewById(R.id.rb_short_press_scan_timeout);
        rb_long_press_release_stop = findViewById(R.id.rb_long_press_release_stop);
        ll_short_continuous_interval = findViewById(R.id.ll_short_continuous_interval);
        ll_short_scan_timeout = findViewById(R.id.ll_short_scan_timeout);
        ll_long_scan_interval = findViewById(R.id.ll_long_scan_interval);
        etInterval = findViewById(R.id.et_scanner_output_interval);
        tvIntervalTips = findViewById(R.id.tv_interval_tips);
        et_short_scan_interval = findViewById(R.id.et_short_scan_interval);
        et_short_scan_timeout = findViewById(R.id.et_short_scan_timeout);
        et_long_scan_interval = findViewById(R.id.et_long_scan_interval);
        switchBroadcast = findViewById(R.id.switch_broadcast);
        etBroadcastAction = findViewById(R.id.et_scanner_result_broadcast_name);
        etBroadcastExtraStr = findViewById(R.id.et_extra_name);
        etBroadcastExtraByte = findViewById(R.id.et_source_byte_name);
        llMoniOutput = findViewById(R.id.ll_moni_type);
        llBlock = findViewById(R.id.rg_block);
        tvSave = findViewById(R.id.tv_save);
        ivReturn = findViewById(R.id.iv_return);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.trigger_mode_setting));

        // Closing here discards any selection or typed value that was not saved, because only the
        // save methods write to the config.
        ivReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScannerTriggerModeSettingActivity.this.finish();
            }
        });

        tvSave.setOnClickListener(this);


        // The four rows map to indexes in layout order: keyboard-moni row to 0, block row to 1,
        // short scan timeout row to 2, none row to 3.
        rlKeyboardMoniOutput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTriggerMode(0);
            }
        });


        rlKeyboardBlockOutput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTriggerMode(1);
            }
        });
        rl_short_scan_timeout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTriggerMode(2);
            }
        });
        rlKeyboardNoneOutput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTriggerMode(3);
            }
        });

    }


    /**
     * 设置广播界面是否可以编辑
     */
    private void setBroadcastCanEdit(boolean canEdite) {
        // All three broadcast fields are enabled or disabled together.
        etBroadcastAction.setEnabled(canEdite);
        etBroadcastExtraStr.setEnabled(canEdite);
        etBroadcastExtraByte.setEnabled(canEdite);
    }

    @Override
    public void onClick(View v) {
        // Only the save text view is registered with this listener, so any other id does nothing.
        int i = v.getId();
        if (i == R.id.tv_save) {
            // With no config loaded there is nothing to save, as initData leaves the screen unset.
            if (scannerConfig == null) return;
            if (SystemModuleUtils.getInstance().isZebra()) {
                saveZebraTriggerMode();
            } else {
                saveTutinfoTriggerMode();
            }
        }
    }

    private void saveTutinfoTriggerMode() {
        // Starts from the first order so that an index outside 0 to 3 saves the short-press
        // release-stop order.
        String saveTriggerMode = scannerConfig.triggerMode.tutinfoOrder.shortPressReleaseStop;

        switch (triggerMode) {
            case 0:
                saveTriggerMode = scannerConfig.triggerMode.tutinfoOrder.shortPressReleaseStop;
                break;
            case 1:
                saveTriggerMode = scannerConfig.triggerMode.tutinfoOrder.shortPressContinuousScan;
                // Mode 1 posts the interval and continuous-time orders taken from the config
                // before the mode order at the end. The text fields are not read, so the user sees
                // no validation on this path.
                EventBus.getDefault().post(new ScannerTypeEvent(scannerConfig.triggerMode.tutinfoOrder.continuousIdentifyInterval));
                EventBus.getDefault().post(new ScannerTypeEvent(scannerConfig.triggerMode.tutinfoOrder.scannerContinuousTime));
                break;
            case 2:
                saveTriggerMode = scannerConfig.triggerMode.tutinfoOrder.shortPressScanTimeout;
                // Mode 2 posts the stored timeout order ahead of the mode order. Mode 3 and mode 0
                // post only the mode order.
                String val = scannerConfig.triggerMode.tutinfoOrder.scannerTimeOut;
                EventBus.getDefault().post(new ScannerTypeEvent(val));
                break;
            case 3:
                saveTriggerMode = scannerConfig.triggerMode.tutinfoOrder.longPressReleaseStop;
                break;
        }

        // The config is updated before the event is posted, so it already holds the new order when
        // the event goes out.
        scannerConfig.triggerMode.tutinfoOrder.current = saveTriggerMode;
        EventBus.getDefault().post(new ScannerTypeEvent(saveTriggerMode));

        NToast.showToastCenter(this, getResources().getString(R.string.save_success));
    }

    private void saveZebraTriggerMode() {
        // The isZebra() path reads only the field shown for the mode, then stores the index once
        // every check has passed.
        if (1 == triggerMode) {
            String interval = et_short_scan_interval.getText().toString();
            if (TextUtils.isEmpty(interval)) {
                NToast.showToastCenter(this, getResources().getString(R.string.interval_cant_empty));
                return;
            }
            // The upper bound is inclusive: 9000 passes and 9001 is rejected. There is no lower
            // bound, so 0 is accepted.
            if (parseNum(interval) > 9000) {
                NToast.showToastCenter(this, getResources().getString(R.string.input_valid_value_scan_interval));
                return;
            }
            // This parses the text a second time, after parseNum has already checked it against
            // the limit.
            scannerConfig.triggerMode.scanInterval = Integer.parseInt(interval);
        } else if (2 == triggerMode) {
            String intervalTimeout = et_short_scan_timeout.getText().toString();
            if (TextUtils.isEmpty(intervalTimeout)) {
                NToast.showToastCenter(this, getResources().getString(R.string.interval_cant_empty));
                return;
            }
            int timeout = parseNum(intervalTimeout);
            // Only 1000 to 9000 inclusive is accepted. For example, 999 and 9001 are rejected,
            // while 1000 is stored.
            if (timeout > 9000 || timeout < 1000) {
                NToast.showToastCenter(this, getResources().getString(R.string.scan_timeout));
                return;
            }
            scannerConfig.triggerMode.scanTimeout = timeout;
            // Mode 2 posts this timeout event in addition to the general config event below, so
            // two events go out for this mode.
            EventBus.getDefault().post(new ScannerTypeEvent(ScannerTypeEvent.TYPE_TRIGGER_MODE, Integer.valueOf(timeout)));
        } else if (3 == triggerMode) {
            String longInterval = et_long_scan_interval.getText().toString();
            if (TextUtils.isEmpty(longInterval)) {
                NToast.showToastCenter(this, getResources().getString(R.string.interval_cant_empty));
                return;
            }
            // Same inclusive 9000 ceiling as the short interval. For example, 9000 is stored and
            // 12000 is rejected with the interval message.
            if (parseNum(longInterval) > 9000) {
                NToast.showToastCenter(this, getResources().getString(R.string.input_valid_value_scan_interval));
                return;
            }
            int value = Integer.parseInt(longInterval);
            scannerConfig.triggerMode.longScanInterval = value;
        }

        // This is reached for every mode, including 0, which has no field to check. A failed check
        // returns earlier, so the config is unchanged, no event is posted and no success toast is
        // shown.
        scannerConfig.triggerMode.current = triggerMode;
        // A single config-type event with no payload follows any mode's update, after the fields
        // above have been written into the config.
        EventBus.getDefault().post(new ScannerTypeEvent(ScannerTypeEvent.TYPE_CONFIG));
        NToast.showToastCenter(this, getResources().getString(R.string.save_success));
    }

    /**
     * The fields take digits only, so a number that does not parse is beyond int range and counts
     * as too large.
     */
    private int parseNum(String num) {
        try {
            // For example, "99999999999" throws here and returns Integer.MAX_VALUE. That value is
            // above every 9000 limit, so each caller rejects it with its range message.
            return Integer.parseInt(num);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }
}
