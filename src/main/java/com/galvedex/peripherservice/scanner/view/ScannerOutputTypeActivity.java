/*
 * Edits the scanner output settings held in the shared config object from IminScannerService: the
 * keyboard output mode, the characters appended after each scan, the typing interval, and the
 * broadcast action and extra names. onCreate must run initViews before initData, because initData
 * pushes config values into the views that initViews finds. Keyboard mode changes go through
 * selectKbOutput, which updates the radio buttons, shows only the matching option panel and
 * records the choice in mTmpKbOutputType. Saving validates the interval, writes every value back
 * into that same config object, then posts a ScannerTypeEvent of TYPE_CONFIG on the default
 * EventBus.
 */
package com.galvedex.peripherservice.scanner.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

import org.greenrobot.eventbus.EventBus;

public class ScannerOutputTypeActivity extends BaseActivity implements View.OnClickListener {

    private ImageView ivReturn;

    private RelativeLayout rlKeyboardMoniOutput;
    private RelativeLayout rlKeyboardBlockOutput;
    private RelativeLayout rlKeyboardNoneOutput;

    private RadioButton rbKbMoniOutput;
    private RadioButton rbKbBlockOutput;
    private RadioButton rbKbNoneOutput;

    private TextView tvSave;
    private TextView tvTitle;

    private EditText etInterval;
    private TextView tvIntervalTips;

    private CheckBox cbKbMoniAddTab;
    private CheckBox cbKbMoniAddEnter;
    private CheckBox cbKbMoniAddSpace;
    private CheckBox cbKbBlockAddTab;
    private CheckBox cbKbBlockAddEnter;
    private CheckBox cbKbBlockAddSpace;
    private CheckBox cbKbBlockReplaceAll;

    private Switch switchBroadcast;
    private EditText etBroadcastAction;
    private EditText etBroadcastExtraStr;
    private EditText etBroadcastExtraByte;

    /**
     * Keyboard mode chosen on screen but not yet saved; it is set only by selectKbOutput and
     * copied into the config on save.
     */
    private int mTmpKbOutputType;
    private int mTmpBlockFill;
    private int mTmpMoniFill;
    private int mTmpKbInterval;
    /**
     * Holds the same reference as the service's static field, so saving changes that object in
     * place; it is null when the service has no config loaded.
     */
    private ScannerConfig scannerConfig;
    private LinearLayout llMoniOutput;
    private LinearLayout llBlock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scanner_output_settings_v2);
        initViews();
        initData();

    }

    private void initData() {

        scannerConfig = IminScannerService.scannerConfig;

        if (scannerConfig == null) {
            // Without a config the views keep their layout defaults, and saveOutputConfig also
            // returns early, so the screen cannot store anything.
            return;
        }
        // 键盘初始化
        ScannerConfig.OutputType.Keyboard keyboard = scannerConfig.output_type.keyboard;
        int current = keyboard.current;
        String moniSupplementType = keyboard.moniSupplementType;
        String blockSupplementType = keyboard.blockSupplementType;
        int interval = keyboard.interval;
        // Concatenation turns the int into text, e.g. 30 becomes "30".
        etInterval.setText("" + interval);
        // Runs before the fill check boxes are set, so the matching panel is visible and
        // mTmpKbOutputType holds the loaded mode.
        selectKbOutput(current);
        selectKbFillOutput(moniSupplementType, blockSupplementType);
        /* 键盘结束 ****************************/
        setBroadcastContent(scannerConfig.output_type.broadcast);
    }

    /**
     * 选中键盘输出
     */
    private void selectKbOutput(int keyboardOutputType) {
        // A value matching none of the three cases leaves the radio buttons and panels untouched,
        // but it is still recorded below, so saving writes it back unchanged.
        switch (keyboardOutputType) {
            case IminScannerService.OUTPUT_NONE: // 键盘不输出
                rbKbMoniOutput.setChecked(false);
                rbKbBlockOutput.setChecked(false);
                rbKbNoneOutput.setChecked(true);
                llMoniOutput.setVisibility(View.GONE);
                llBlock.setVisibility(View.GONE);
                break;
            case IminScannerService.OUTPUT_MONI_KEYBOARD: // 模拟键盘
                rbKbMoniOutput.setChecked(true);
                rbKbBlockOutput.setChecked(false);
                rbKbNoneOutput.setChecked(false);
                llMoniOutput.setVisibility(View.VISIBLE);
                llBlock.setVisibility(View.GONE);
                break;
            case IminScannerService.OUTPUT_BLOCK: // 阻塞键盘
                rbKbMoniOutput.setChecked(false);
                rbKbBlockOutput.setChecked(true);
                rbKbNoneOutput.setChecked(false);
                llMoniOutput.setVisibility(View.GONE);
                llBlock.setVisibility(View.VISIBLE);
                break;
        }
        mTmpKbOutputType = keyboardOutputType; // 保存当前值
    }

    /**
     * 选中键盘输出 填充
     */
    private void selectKbFillOutput(String kbMoniFill, String kbBlockFill) {
        // 模拟键盘
        cbKbMoniAddTab.setChecked(kbMoniFill.contains("0"));
        // Each supplement string is a set of digit flags tested with contains, so order does not
        // matter: "20" checks the tab and space boxes and leaves the enter box cleared.
        cbKbMoniAddSpace.setChecked(kbMoniFill.contains("2"));
        cbKbMoniAddEnter.setChecked(kbMoniFill.contains("1"));

        cbKbBlockAddTab.setChecked(kbBlockFill.contains("0"));
        cbKbBlockAddSpace.setChecked(kbBlockFill.contains("2"));
        cbKbBlockAddEnter.setChecked(kbBlockFill.contains("1"));
        // Digit "3" drives the replace-all box and is read only from the block string.
        cbKbBlockReplaceAll.setChecked(kbBlockFill.contains("3"));
    }

    /**
     * 设置广播信息
     */
    private void setBroadcastContent(ScannerConfig.OutputType.Broadcast broadcast) {
        int current = broadcast.current;
        // Broadcast shows as on when current is 1, as the service reads it. Saving writes 1 for on
        // and 0 for off.
        switchBroadcast.setChecked(current == 1);
        String strActionName = broadcast.currentAction;
        String strBroadcastName = broadcast.currentExtraStr;
        String strEtSourceKey = broadcast.currentExtraByte;
        etBroadcastAction.setText(strActionName);
        etBroadcastExtraStr.setText(strBroadcastName);
        etBroadcastExtraByte.setText(strEtSourceKey);
        // setChecked notifies the switch listener only when the state actually changes, so this
        // call makes sure the fields are disabled even when the switch was already off in the
        // layout.
        if (!switchBroadcast.isChecked()) {
            setBroadcastCanEdit(false);
        }
    }

    /**
     * Finds every view and wires the listeners; the three keyboard rows behave as one choice
     * because each calls selectKbOutput, which sets all three radio buttons.
     */
    private void initViews() {

        rlKeyboardMoniOutput = findViewById(R.id.rl_keyboard_moni_output);
        rlKeyboardBlockOutput = findViewById(R.id.rl_keyboard_block_output);
        rlKeyboardNoneOutput = findViewById(R.id.rl_keyboard_none_output);

        rbKbMoniOutput = findViewById(R.id.rb_kb_moni_output);
        rbKbBlockOutput = findViewById(R.id.rb_kb_block_output);
        rbKbNoneOutput = findViewById(R.id.rb_kb_none_output);

        etInterval = findViewById(R.id.et_scanner_output_interval);
        tvIntervalTips = findViewById(R.id.tv_interval_tips);

        cbKbMoniAddTab = findViewById(R.id.cb_kb_moni_add_tab);
        cbKbMoniAddEnter = findViewById(R.id.cb_kb_moni_add_fill);
        cbKbMoniAddSpace = findViewById(R.id.cb_kb_moni_add_space);
        cbKbBlockAddTab = findViewById(R.id.cb_kb_block_add_tab);
        cbKbBlockAddEnter = findViewById(R.id.cb_kb_block_add_fill);
        cbKbBlockAddSpace = findViewById(R.id.cb_kb_block_add_space);
        cbKbBlockReplaceAll = findViewById(R.id.cb_kb_block_replace_all);

        switchBroadcast = findViewById(R.id.switch_broadcast);
        etBroadcastAction = findViewById(R.id.et_scanner_result_broadcast_name);
        etBroadcastExtraStr = findViewById(R.id.et_extra_name);
        etBroadcastExtraByte = findViewById(R.id.et_source_byte_name);

        llMoniOutput = findViewById(R.id.ll_moni_type);
        llBlock = findViewById(R.id.rg_block);

        // 保存按钮
        tvSave = findViewById(R.id.tv_save);

        // 标题栏返回按钮
        ivReturn = findViewById(R.id.iv_return);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.output_method_settings));
        ivReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without saving; edits made since the last save exist only in the views
                // and are dropped.
                finish();
            }
        });

        tvSave.setOnClickListener(this);


        etInterval.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The interval hint is shown only while the field has focus.
                tvIntervalTips.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });
        switchBroadcast.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Disabling keeps the typed text; saving reads these fields only while the switch
                // is on.
                setBroadcastCanEdit(isChecked);
            }
        });


        rlKeyboardMoniOutput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectKbOutput(IminScannerService.OUTPUT_MONI_KEYBOARD);
            }
        });
        rlKeyboardBlockOutput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectKbOutput(IminScannerService.OUTPUT_BLOCK);
            }
        });
        rlKeyboardNoneOutput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectKbOutput(IminScannerService.OUTPUT_NONE);
            }
        });

    }

    private void setBroadcastCanEdit(boolean isEnable) {
        etBroadcastAction.setEnabled(isEnable);
        etBroadcastExtraStr.setEnabled(isEnable);
        etBroadcastExtraByte.setEnabled(isEnable);
    }

    @Override
    public void onClick(View v) {
        // Only the save view is registered with this listener; the other views use their own
        // anonymous listeners.
        switch (v.getId()) {
            case R.id.tv_save:
                saveOutputConfig();
                break;
        }
    }

    /**
     * 保存输出信息
     */
    private void saveOutputConfig() {
        //未加载配置时不保存
        if (scannerConfig == null) return;
        // An empty interval is refused only in simulated-keyboard mode; in the other modes it is
        // stored as 0 below.
        if (rbKbMoniOutput.isChecked() && TextUtils.isEmpty(etInterval.getText().toString())) {
            NToast.showToastCenter(this, getResources().getString(R.string.interval_cant_empty));
            return;
        }
        // The field takes digits only, so a number that does not parse is beyond int range and
        // is refused in every mode before anything is stored.
        String intervalText = etInterval.getText().toString();
        Integer interval;
        try {
            // For example, an empty field in block mode parses "0" and stores an interval of 0.
            interval = Integer.valueOf(TextUtils.isEmpty(intervalText) ? "0" : intervalText);
        } catch (NumberFormatException e) {
            NToast.showToastCenter(this, getResources().getString(R.string.input_valid_value_interval));
            return;
        }

        if (rbKbMoniOutput.isChecked()) {
            // Only simulated-keyboard mode has a ceiling: "100" passes and "150" is refused, while
            // block and none modes store any value that parsed.
            if (interval > 100) {
                NToast.showToastCenter(this, getResources().getString(R.string.input_valid_value_interval));
                return;
            }
        }

        //保存广播格式
        String strActionName = "";
        String strBroadcastName = "";
        String strEtSourceKey = "";
        // Blank fields fall back to the config defaults, e.g. an empty action field saves
        // defaultAction as the current action.
        if (switchBroadcast.isChecked()) {
            strActionName = etBroadcastAction.getText().toString();
            strBroadcastName = etBroadcastExtraStr.getText().toString();
            strEtSourceKey = etBroadcastExtraByte.getText().toString();

            if (TextUtils.isEmpty(strActionName))
                strActionName = scannerConfig.output_type.broadcast.defaultAction;
            if (TextUtils.isEmpty(strBroadcastName))
                strBroadcastName = scannerConfig.output_type.broadcast.defaultExtraStr;
            if (TextUtils.isEmpty(strEtSourceKey))
                strEtSourceKey = scannerConfig.output_type.broadcast.defaultExtraByte;
        }
        if (switchBroadcast.isChecked()) {
            scannerConfig.output_type.broadcast.current = 1;
            scannerConfig.output_type.broadcast.currentAction = strActionName;
            scannerConfig.output_type.broadcast.currentExtraStr = strBroadcastName;
            scannerConfig.output_type.broadcast.currentExtraByte = strEtSourceKey;
        } else {
            // Turning broadcast off clears only the flag; the current action and extra names keep
            // their last saved values and show again in the fields the next time the screen loads
            // this config.
            scannerConfig.output_type.broadcast.current = 0;
        }

        // Taken from the last selectKbOutput call rather than read again from the radio buttons.
        scannerConfig.output_type.keyboard.current = mTmpKbOutputType;
        scannerConfig.output_type.keyboard.interval = interval;

        // Flags are appended in the fixed order 0, 1, 2, so tab plus space gives "02"; the block
        // string is emptied so that only the active mode keeps a supplement.
        if (mTmpKbOutputType == IminScannerService.OUTPUT_MONI_KEYBOARD) { // 模拟键盘
            scannerConfig.output_type.keyboard.blockSupplementType = "";
            String kbMoniFill = "";
            if (cbKbMoniAddTab.isChecked()) {
                kbMoniFill = kbMoniFill + "0";
            }
            if (cbKbMoniAddEnter.isChecked()) {
                kbMoniFill = kbMoniFill + "1";
            }
            if (cbKbMoniAddSpace.isChecked()) {
                kbMoniFill = kbMoniFill + "2";
            }
            scannerConfig.output_type.keyboard.moniSupplementType = kbMoniFill;
        } else if (mTmpKbOutputType == IminScannerService.OUTPUT_BLOCK) { // 阻塞键盘
            scannerConfig.output_type.keyboard.moniSupplementType = "";
            String kbBlockFill = "";
            if (cbKbBlockAddTab.isChecked()) {
                kbBlockFill = kbBlockFill + "0";
            }
            if (cbKbBlockAddEnter.isChecked()) {
                kbBlockFill = kbBlockFill + "1";
            }
            if (cbKbBlockAddSpace.isChecked()) {
                kbBlockFill = kbBlockFill + "2";
            }
            if (cbKbBlockReplaceAll.isChecked()) {
                kbBlockFill = kbBlockFill + "3";
            }
            scannerConfig.output_type.keyboard.blockSupplementType = kbBlockFill;
        } else if(mTmpKbOutputType == IminScannerService.OUTPUT_NONE) {
            scannerConfig.output_type.keyboard.blockSupplementType = "";
            scannerConfig.output_type.keyboard.moniSupplementType = "";
        }

        // The config has already been changed in place by this point; the event only notifies
        // subscribers, and the screen stays open with no confirmation shown.
        EventBus.getDefault().post(new ScannerTypeEvent(ScannerTypeEvent.TYPE_CONFIG));

    }
}
