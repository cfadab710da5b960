/*
 * Lets the user edit how scanned barcode data is post-processed: an optional prefix and suffix,
 * each either a character string or a sequence of keys, plus counts of characters to strip from
 * the front and back. onCreate looks up the views and then copies the shared
 * IminScannerService.scannerConfig into them; if that config is null, the screen keeps its layout
 * defaults and both saving and the dialogs do nothing. The char and key dialogs only update the
 * on-screen summary text and radio selection. Nothing reaches the config until Save, which
 * validates the remove counts, writes every field into the shared object and posts a
 * ScannerTypeEvent of TYPE_CONFIG on the default EventBus.
 */
package com.galvedex.peripherservice.scanner.view;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.galvedex.peripherservice.BaseActivity;
import com.galvedex.peripherservice.R;
import com.galvedex.peripherservice.adapter.KeysAdapter;
import com.galvedex.peripherservice.adapter.SelectedKeysAdapter;
import com.galvedex.peripherservice.bean.ScannerConfig;
import com.galvedex.peripherservice.bean.ScannerTypeEvent;
import com.galvedex.peripherservice.scanner.IminScannerService;
import com.galvedex.peripherservice.utils.CustomInputFilter;
import com.galvedex.peripherservice.utils.KeyUtils;
import com.galvedex.peripherservice.utils.NToast;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class ScannerBarcodeDataActivity extends BaseActivity implements View.OnClickListener,
        TextWatcher, CompoundButton.OnCheckedChangeListener {

    private final static String TAG = "ScannerBarcodeDataActivity";
    /**
     * Tags handed to both dialogs so a confirm knows which side to update; they are compared with
     * equals, so any other string falls to the suffix branch in showButtonDialog and to no branch
     * in showCharDialog.
     */
    private static final String PREFIX = "prefix";
    private static final String SUFFIX = "suffix";
    private RelativeLayout rlPrefixChar;//前缀符-设置字符
    private RelativeLayout rlPrefixButton;//前缀符-设置按键
    private RelativeLayout rlSuffixChar;//后缀符-设置字符
    private RelativeLayout rlSuffixButton;//后缀符-设置按键
    private RadioGroup rgPrefix;
    private RadioGroup rgSuffix;
    private EditText etBroadcast;//EditText信息广播
    private EditText etKeyboard;//模拟键盘
    private EditText etPrefix;//前缀 字符
    private EditText etSuffix;//后缀 字符
    private Switch switchSuffix;
    private Switch switchPrefix;
    private RadioButton rbPrefixChar;
    private RadioButton rbSuffixChar;
    private RadioButton rbPrefixButton;
    private RadioButton rbSuffixButton;
    private Button btnClear;
    private ImageView ivReturn;
    private TextView tvTitle;
    private TextView tvSave;
    private TextView tvPreTips;
    private TextView tvSufTips;

    /**
     * Summary views holding the pending char text and key list; saveBarcodeConfig stores these,
     * not the inline edit fields.
     */
    private TextView tvPrefixChar;
    private TextView tvSuffixChar;
    private TextView tvPrefixButton;
    private TextView tvSuffixButton;

    private Switch switchRemoveChar;
    private EditText etRemovePrefix;
    private EditText etRemoveSuffix;
    /**
     * Same object as IminScannerService.scannerConfig, not a copy, so saving mutates the shared
     * config in place; null when the service had none at startup.
     */
    private ScannerConfig scannerConfig;
    /**
     * Matches one character that is not an ASCII letter, digit or whitespace.
     */
    String strRegular = "[^a-zA-Z0-9\\s]";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initData, because initData writes into views that initViewId
        // looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner_barcode_data);
        initView();
        initData();
    }

    private void initView() {
        initViewId();
        // The tip text shows only while its field has focus.
        etPrefix.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                tvPreTips.setVisibility(hasFocus?View.VISIBLE:View.GONE);
            }
        });
        etSuffix.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                tvSufTips.setVisibility(hasFocus?View.VISIBLE:View.GONE);
            }
        });
        etPrefix.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                // Caps the field at 10 characters: a 12-character paste is cut to its first 10.
                // The setText call fires this watcher again, which then sees exactly 10 and stops.
                if(text.length()>10){
                    String substring = text.substring(0, 10);
                    etPrefix.setText(substring);
                }

            }
        });
        etSuffix.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                // Same 10-character cap for the suffix field.
                if(text.length()>10){
                    String substring = text.substring(0, 10);
                    etSuffix.setText(substring);
                }

            }
        });
        // Both count fields share the activity's own afterTextChanged range check.
        etRemovePrefix.addTextChangedListener(this);
        etRemoveSuffix.addTextChangedListener(this);
        // The return icon and title are looked up here rather than in initViewId.
        ivReturn = findViewById(R.id.iv_return);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.title_barcode_data_process));

        ivReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Save and the four rows all go through onClick, which dispatches by view id.
        tvSave.setOnClickListener(this);
        rlPrefixChar.setOnClickListener(this);
        rlPrefixButton.setOnClickListener(this);
        rlSuffixChar.setOnClickListener(this);
        rlSuffixButton.setOnClickListener(this);
    }

    private void initData() {
        scannerConfig = IminScannerService.scannerConfig;
        // Without a config the views keep their layout defaults.
        if (scannerConfig == null) return;

        initPreAndSuffix();
        initRemoveChar();
    }

    private void initPreAndSuffix() {
        boolean prefixCurrent = scannerConfig.barcode_data.prefix.current;
        String prefixText = scannerConfig.barcode_data.prefix.text;

        boolean suffixCurrent = scannerConfig.barcode_data.suffix.current;
        String suffixText = scannerConfig.barcode_data.suffix.text;

        // The prefix switch listener is already attached, so setChecked also reaches
        // onCheckedChanged when the state changes; the direct setPrefixEnable call covers the case
        // where it does not.
        switchPrefix.setChecked(prefixCurrent);
        if (prefixCurrent) {
            setPrefixEnable(true);
            String prefixType = scannerConfig.barcode_data.prefix.type;
            // A type that is neither char nor button leaves both radio buttons as the layout set
            // them.
            if (prefixType.equals("char")) {
                rbPrefixChar.setChecked(true);
            } else if (prefixType.equals("button")) {
                rbPrefixButton.setChecked(true);
            }
        }else {
            setPrefixEnable(false);
        }
        // Filled while off too, so Save writes the stored text and keys back instead of empty
        // views.
        tvPrefixChar.setText(prefixText+"");
        tvPrefixButton.setText(""+scannerConfig.barcode_data.prefix.keys);
        // The inline field is filled only for non-empty text, so an empty stored prefix leaves the
        // layout's initial content.
        if (!TextUtils.isEmpty(prefixText)) {
            etPrefix.setText(prefixText);
        }

        // Restores the suffix exactly as the prefix above.
        switchSuffix.setChecked(suffixCurrent);
        if (suffixCurrent) {
            setSuffixEnable(true);
            String suffixType = scannerConfig.barcode_data.suffix.type;

            if (suffixType.equals("char")) {
                rbSuffixChar.setChecked(true);
            } else if (suffixType.equals("button")) {
                rbSuffixButton.setChecked(true);
            }
        }else {
            setSuffixEnable(false);
        }
        // Filled whether or not the suffix is on, as with the prefix.
        tvSuffixChar.setText(suffixText+"");
        tvSuffixButton.setText(""+scannerConfig.barcode_data.suffix.keys);
        if (!TextUtils.isEmpty(suffixText)) {
            etSuffix.setText(suffixText);
        }
    }

    private void initRemoveChar() {
         boolean removeCharCurrent = scannerConfig.barcode_data.remove_char.current;
         String currentPrefix = scannerConfig.barcode_data.remove_char.currentPrefix;
         String currentSuffix = scannerConfig.barcode_data.remove_char.currentSuffix;
         // The remove-char listener is attached by now, so a change of state here runs
         // setRemoveEtEnable; if the stored value equals the layout default, the enable state set
         // in initViewId stands.
         switchRemoveChar.setChecked(removeCharCurrent);
         // Empty stored counts leave the fields blank; saving then treats blank as 0.
         if (!TextUtils.isEmpty(currentPrefix)) {
             etRemovePrefix.setText(currentPrefix);
         }
         if (!TextUtils.isEmpty(currentSuffix)){
             etRemoveSuffix.setText(currentSuffix);
         }
    }

    @Override
    public void onClick(View v) {
        // Dialogs are seeded from the summary text, so reopening one shows edits confirmed earlier
        // but not yet saved.
        switch (v.getId()) {
            case R.id.rl_pre_button://前缀符-设置按键
                showButtonDialog(PREFIX, tvPrefixButton.getText().toString());
                break;
            case R.id.rl_pre_char://前缀符-设置字符
                showCharDialog(PREFIX, tvPrefixChar.getText().toString());
                break;
            case R.id.rl_suf_button:
                showButtonDialog(SUFFIX, tvSuffixButton.getText().toString());
                break;
            case R.id.rl_suf_char:
                showCharDialog(SUFFIX, tvSuffixChar.getText().toString());
                break;
            // Saving leaves the activity open.
            case R.id.tv_save:
                saveBarcodeConfig();
                break;
            default:
                break;
        }
    }

    /**
     * "affix" is PREFIX or SUFFIX. "keyText" is the current space-separated key string. The list
     * is local, so Cancel drops every change made in the dialog.
     */
    private void showButtonDialog(String affix, String keyText) {
        // Splits on single spaces: "A B" gives [A, B], "A  B" gives [A, "", B], and an empty
        // string gives an empty list.
        ArrayList<String> keys = new ArrayList<>();
        if (!TextUtils.isEmpty(keyText)) {
            String[] split = keyText.split(" ");
            for (String key : split) {
                keys.add(key);
            }
        }

        //显示对话框
        Dialog dialog = new Dialog(this, R.style.KCornerDialog);
        // The layout is set before the null check, so a missing config only means the dialog is
        // never shown.
        dialog.setContentView(R.layout.dialog_barcode_button);
        //未加载配置时不显示
        if (scannerConfig == null) return;
        //加载适配
        RecyclerView rvAddKeys = dialog.findViewById(R.id.rv_add_keys);
        // The adapter gets this same list object, so the add and delete handlers below change the
        // list and then call notifyDataSetChanged to redraw it.
        SelectedKeysAdapter adapter = new SelectedKeysAdapter(this, keys);
        rvAddKeys.setAdapter(adapter);
        setAddKeysLayout(rvAddKeys);

        //删除键
        ImageView ivDelete = dialog.findViewById(R.id.iv_delete);
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete removes only the last key and ignores an empty list.
                if (keys.size() <= 0) return;
                keys.remove(keys.size() - 1);
                adapter.notifyDataSetChanged();
            }
        });
        // key 字符
        RecyclerView rvButtonKeys = dialog.findViewById(R.id.rv_button_keys);
        // Offers every entry of ScannerConfig.BARCODE_ADD_KEYS; a click passes the row position
        // back as an index into that array.
        KeysAdapter keysAdapter = new KeysAdapter(this, ScannerConfig.BARCODE_ADD_KEYS);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvButtonKeys.setAdapter(keysAdapter);
        rvButtonKeys.setLayoutManager(layoutManager);

        //key 字符—点击事件
        keysAdapter.setOnKeysClickListener(new KeysAdapter.KeysClickListener() {
            @Override
            public void onClick(int position) {
                // At most 10 keys: once the list holds 10, further clicks are ignored without a
                // message.
                if(keys.size()<10) {
                    keys.add(ScannerConfig.BARCODE_ADD_KEYS[position]);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        //取消
        TextView tvCancel = dialog.findViewById(R.id.tv_cancel);
        //确定
        TextView tvConfirm = dialog.findViewById(R.id.tv_confirm);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty list is refused with a toast and the dialog stays open.
                if (keys.size() > 0) {
                    // The joined string goes only into the summary view; the config is untouched
                    // until Save.
                    String s = KeyUtils.list2StringWithSpace(keys);
                    if (PREFIX.equals(affix)) {
                        tvPrefixButton.setText(s);
                        // Confirming keys also switches the radio choice to button.
                        selectRbPrefix("button");

                    } else {
                        tvSuffixButton.setText(s);
                        selectRbSuffix("button");
                    }
                    dialog.dismiss();
                } else {
                    NToast.showToastCenter(ScannerBarcodeDataActivity.this,getString(R.string.key_not_empty));
                }
            }
        });
        dialog.show();
    }

    private void setAddKeysLayout(RecyclerView rvAddKeys) {
        // Row direction with wrapping lets the selected keys flow onto further lines.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        rvAddKeys.setLayoutManager(layoutManager);
    }

    private void saveBarcodeConfig() {
        //未加载配置时不保存
        if (scannerConfig == null) return;

        //前缀符开启状态
        boolean prefixChecked = switchPrefix.isChecked();
        //后缀符开启状态
        boolean suffixChecked = switchSuffix.isChecked();
        //移除字符
        boolean removeCharChecked = switchRemoveChar.isChecked();
        // Raw text of the count fields; blank values are replaced with 0 below.
        String removePrefix = etRemovePrefix.getText().toString();
        String removeSuffix = etRemoveSuffix.getText().toString();


        //前缀符
        String prefixType = "";
        // With the switch off, the type is stored as an empty string.
        if (prefixChecked) {
            prefixType = rbPrefixChar.isChecked() ? "char" : "";
            // Evaluated second, so if both radio buttons read checked the type is button; if
            // neither is checked it stays empty.
            prefixType = rbPrefixButton.isChecked() ? "button" : prefixType;
        }
        //后缀符
        String suffixType = "";
        if (suffixChecked) {
            suffixType = rbSuffixChar.isChecked() ? "char" : "";
            suffixType = rbSuffixButton.isChecked() ? "button" : suffixType;
        }

        // Blank means remove nothing and is written as "0" before validation.
        if(TextUtils.isEmpty(removePrefix)){
            removePrefix = "0";
        }
        if(TextUtils.isEmpty(removeSuffix)){
            removeSuffix = "0";
        }

        // Validation runs before any field is written, so a rejected save, for example a prefix
        // count of 25, leaves the shared config exactly as it was.
        if(!isValidRemoveNum(removePrefix)|| !isValidRemoveNum(removeSuffix)){
            NToast.showToastCenter(ScannerBarcodeDataActivity.this,getString(R.string.remove_char_num_error_tips));
            return;
        }
        //保存
        //前缀符
        scannerConfig.barcode_data.prefix.current = prefixChecked;
        scannerConfig.barcode_data.prefix.type = prefixType;
        scannerConfig.barcode_data.prefix.keys = tvPrefixButton.getText().toString();
        scannerConfig.barcode_data.prefix.text = tvPrefixChar.getText().toString();
        //后缀符
        scannerConfig.barcode_data.suffix.current = suffixChecked;
        scannerConfig.barcode_data.suffix.type = suffixType;
        scannerConfig.barcode_data.suffix.keys = tvSuffixButton.getText().toString();
        scannerConfig.barcode_data.suffix.text = tvSuffixChar.getText().toString();
        //移除字符
        scannerConfig.barcode_data.remove_char.current = removeCharChecked;
        // With removal off only the flag is stored; the previous counts stay in the config.
        if(removeCharChecked) {
            scannerConfig.barcode_data.remove_char.currentPrefix = removePrefix;
            scannerConfig.barcode_data.remove_char.currentSuffix = removeSuffix;
        }
        // Posted after all writes, so subscribers see the finished config.
        EventBus.getDefault().post(new ScannerTypeEvent(
                ScannerTypeEvent.TYPE_CONFIG
        ));
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs on every edit of either count field and only warns: a value such as 21 shows a
        // toast but stays in the field, and saveBarcodeConfig blocks it later.
        try {
            String nums = editable.toString();
            if(TextUtils.isEmpty(nums)){
                // A blank field is allowed while typing.
                return;
            }
            // A non-numeric or oversized string throws NumberFormatException, which the catch
            // logs.
            Integer num = Integer.valueOf(nums);
            if(num<0|| num>20){
                NToast.showToastCenter(ScannerBarcodeDataActivity.this,getString(R.string.remove_char_num_error_tips));
            }

        }catch (Exception e){
            Log.e(TAG,e.getMessage());
        }
    }

    /**
     * Requires a decimal integer string; anything else, including a value beyond int range, is
     * out of range. The 0 to 20 bounds match afterTextChanged.
     */
    private boolean isValidRemoveNum(String nums){
        try {
            // Integer.valueOf accepts a leading sign and zeros, so "007" passes as 7 and "+5" as
            // 5.
            Integer num = Integer.valueOf(nums);
            return num >= 0 && num <= 20;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // Routes the three switches to their enable helpers by view id.
          switch (buttonView.getId()){
              case R.id.switch_prefix:
                  setPrefixEnable(isChecked);
                  break;
              case R.id.switch_suffix:
                  setSuffixEnable(isChecked);
                  break;
              case R.id.switch_remove_char:
                  setRemoveEtEnable(isChecked);
                  break;
              default:
                  break;
          }
    }

    private void setSuffixEnable(boolean suffixChecked){
        // Disabled rows stop taking clicks, so their dialogs cannot open while the suffix is off.
        rgSuffix.setEnabled(suffixChecked);
        rlSuffixChar.setEnabled(suffixChecked);
        rlSuffixButton.setEnabled(suffixChecked);
    }

    private void setPrefixEnable(boolean prefixChecked){
        // Mirrors setSuffixEnable for the prefix group and rows.
        rgPrefix.setEnabled(prefixChecked);
        rlPrefixChar.setEnabled(prefixChecked);
        rlPrefixButton.setEnabled(prefixChecked);
    }

    /**
     * "affix" holds PREFIX or SUFFIX. The local etPrefix is the dialog's field, not the
     * activity's.
     */
    private void showCharDialog(String affix, String text){
        //显示对话框
        Dialog dialog = new Dialog(this, R.style.KCornerDialog);
        // As in showButtonDialog, a missing config means the dialog is built but never shown.
        dialog.setContentView(R.layout.dialog_barcode_char);
        //未加载配置时不显示
        if (scannerConfig == null) return;

        EditText etPrefix = dialog.findViewById(R.id.et_prefix);

        TextView tvCancel = dialog.findViewById(R.id.tv_cancel);
        TextView tvConfirm = dialog.findViewById(R.id.tv_confirm);

        // Given 10, the same length as the cap on the inline prefix and suffix fields.
        etPrefix.setFilters(new InputFilter[]{new CustomInputFilter(10)});
        // Starts from the current summary text.
        etPrefix.setText(text+"");
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String s = etPrefix.getText().toString();
                // Empty text is refused with a toast and the dialog stays open.
                if(TextUtils.isEmpty(s)){
                    NToast.showToastCenter(ScannerBarcodeDataActivity.this,getString(R.string.char_cannt_empty));
                    return;
                }
                // Any affix other than PREFIX or SUFFIX updates nothing and the dialog just
                // closes.
                if(affix.equals(PREFIX)){
                    tvPrefixChar.setText(s);
                    selectRbPrefix("char");
                }else if(affix.equals(SUFFIX)){
                    tvSuffixChar.setText(s);
                    selectRbSuffix("char");
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void selectRbPrefix(String type){
        // Any value other than char selects button; both buttons are set explicitly, so exactly
        // one ends up checked either way.
        if(type.equals("char")) {
            rbPrefixChar.setChecked(true);
            rbPrefixButton.setChecked(false);
        }else {
            rbPrefixChar.setChecked(false);
            rbPrefixButton.setChecked(true);
        }
    }

    private void selectRbSuffix(String type){
        // Same rule as selectRbPrefix for the suffix pair.
        if(type.equals("char")) {
            rbSuffixChar.setChecked(true);
            rbSuffixButton.setChecked(false);
        }else {
            rbSuffixChar.setChecked(false);
            rbSuffixButton.setChecked(true);
        }
    }

    private void initViewId() {
        switchPrefix = findViewById(R.id.switch_prefix);
        etPrefix = findViewById(R.id.et_prefix);
        switchSuffix = findViewById(R.id.switch_suffix);
        etSuffix = findViewById(R.id.et_suffix);
        switchRemoveChar = findViewById(R.id.switch_remove_char);
        etRemovePrefix = findViewById(R.id.et_remove_prefix);
        etRemoveSuffix = findViewById(R.id.et_remove_suffix);
        tvSave = findViewById(R.id.tv_save);
        tvPreTips = findViewById(R.id.tv_pre_tips);
        tvSufTips = findViewById(R.id.tv_suf_tips);

        // Attached before initData runs, so restoring the stored switch states goes through
        // onCheckedChanged.
        switchSuffix.setOnCheckedChangeListener(this);
        switchPrefix.setOnCheckedChangeListener(this);


        rgPrefix = findViewById(R.id.rg_prefix);
        rlPrefixChar = findViewById(R.id.rl_pre_char);
        tvPrefixChar = findViewById(R.id.tv_pre_char);
        rbPrefixChar = findViewById(R.id.rb_prefix_char);
        rlPrefixButton = findViewById(R.id.rl_pre_button);
        tvPrefixButton = findViewById(R.id.tv_prefix_button);
        rbPrefixButton = findViewById(R.id.rb_prefix_button);
        rgSuffix = findViewById(R.id.rg_suffix);
        rlSuffixChar = findViewById(R.id.rl_suf_char);
        tvSuffixChar = findViewById(R.id.tv_suf_char);
        rbSuffixChar = findViewById(R.id.rb_suffix_char);
        rlSuffixButton = findViewById(R.id.rl_suf_button);
        tvSuffixButton = findViewById(R.id.tv_suffix_button);
        rbSuffixButton = findViewById(R.id.rb_suffix_button);
        // The switch still holds its layout default here. Disabling the count fields now covers a
        // stored off state, since setChecked(false) in initRemoveChar fires no change.
        if (!switchRemoveChar.isChecked()) {
            setRemoveEtEnable(false);
        }

        // Attached after that initial disable, so it fires only for later changes.
        switchRemoveChar.setOnCheckedChangeListener(this);
    }

    private void setRemoveEtEnable(boolean isChecked) {
        // Only the two count fields toggle; the switch itself stays usable.
        etRemoveSuffix.setEnabled(isChecked);
        etRemovePrefix.setEnabled(isChecked);
    }


}
