/*
 * Settings screen for the scanner peripheral. It shows the current scanner configuration and
 * routes each edit to the right place. onCreate binds the rows, creates a one-thread executor,
 * registers with EventBus, prepares the loading animation and starts IminScannerService. Each
 * onResume runs getData, which reads the service's static ScannerConfig and fills the rows using
 * the "zebra" or "tutinfo" entries, as chosen by SystemModuleUtils.isZebra(). Edits either open a
 * sub-activity, or change scannerConfig in place and post ScannerTypeEvent commands over EventBus,
 * or write the config JSON on the executor. Service events come back through setScannerType on the
 * main thread to refresh the rows.
 */
package com.galvedex.peripherservice.scanner.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galvedex.peripherservice.BaseActivity;
import com.galvedex.peripherservice.IminApplication;
import com.galvedex.peripherservice.R;
import com.galvedex.peripherservice.bean.ScannerConfig;
import com.galvedex.peripherservice.bean.ScannerTypeEvent;
import com.galvedex.peripherservice.scanner.IminScannerService;
import com.galvedex.peripherservice.scanner.ScannerManager;
import com.galvedex.peripherservice.utils.AnimationManager;
import com.galvedex.peripherservice.utils.FileIOUtils;
import com.galvedex.peripherservice.utils.ScreenUtils;
import com.galvedex.peripherservice.utils.SharedManager;
import com.galvedex.peripherservice.utils.SystemModuleUtils;
import com.galvedex.peripherservice.utils.Utils;
import com.galvedex.peripherservice.view.FunctionView;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScannerSettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Preference key for the floating-button switch. The switch callback writes it and
     * setMoreSetting reads it back, defaulting to false.
     */
    public static final String FLOAT_BUTTON = "float_button";
    private static final String TAG = "ScannerSettingsActivity";
    /**
     * These four names are compared with scannerConfig.output_encode.current and written back into
     * it. They must match the stored strings exactly, or showEncodingDialog leaves no radio button
     * checked.
     */
    private static final String UTF_8 = "UTF-8";
    private static final String SHIFT_JIS = "SHIFT-JIS";
    private static final String GBK = "GBK";
    private static final String ISO_8859_1 = "ISO_8859_1";

    private FunctionView fvIdCoder;
    private FunctionView fvTriggerModeSetting;
    private FunctionView fvEncode;
    private FunctionView fvOutput;
    private FunctionView fvBarcode;
    private FunctionView fvSound;
    private FunctionView fvFillLight;
    private FunctionView fvCenterPointDecode;
    private FunctionView fvVirFloatView;
    private FunctionView fvScannerModel;
    private FunctionView fvVersion;

    private RelativeLayout rlEmpty;
    private RelativeLayout rlClear;
    private ImageView ivClearLoading;

    /**
     * Holds one worker thread with an unbounded queue, so config file writes and the reset request
     * run one at a time, in the order they were submitted.
     */
    ThreadPoolExecutor executor;
    /**
     * Holds the same object as IminScannerService.scannerConfig, not a copy. Edits made through
     * this field change the configuration the service sees. getData re-reads the field on every
     * resume.
     */
    ScannerConfig scannerConfig;

    private ImageView ivSettingsMore;

    /**
     * Set by showCenterPointDecodeDialog so its radio listener can map a checked button back to an
     * order string. getData and setCenterPointSetting declare locals with the same names, which
     * shadow these fields.
     */
    String current = "", noneOrder = "", centerOrder = "", onlyCenterOrder = "";
    AlertDialog alertDialog;
    private AnimationManager animationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.activity_scanner_settings);
        initViews();
        // Core size 1, maximum size 1, keep-alive 0. The single thread never times out, so queued
        // tasks keep their order.
        executor = new ThreadPoolExecutor(1, 1, 0,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        // Registration comes before the service is started, so events the service posts once it
        // runs can reach setScannerType.
        registerEventbus();
        initAnimator();
        // Comes after initViews and initAnimator, so any event that arrives finds rlEmpty, rlClear
        // and the animation manager already set.
        startService();
    }

    private void initAnimator() {
        // Loads frames a00000 through a00019 into ivClearLoading, which lies inside the rlClear
        // overlay. This depends on initViews having run first. clearConfig starts the animation;
        // it stops when the reset completes or in onDestroy.
        animationManager = AnimationManager.getInstance()
                .initDrawableList(60,
                        R.mipmap.a00000,
                        R.mipmap.a00001,
                        R.mipmap.a00002,
                        R.mipmap.a00003,
                        R.mipmap.a00004,
                        R.mipmap.a00005,
                        R.mipmap.a00006,
                        R.mipmap.a00007,
                        R.mipmap.a00008,
                        R.mipmap.a00009,
                        R.mipmap.a00010,
                        R.mipmap.a00011,
                        R.mipmap.a00012,
                        R.mipmap.a00013,
                        R.mipmap.a00014,
                        R.mipmap.a00015,
                        R.mipmap.a00016,
                        R.mipmap.a00017,
                        R.mipmap.a00018,
                        R.mipmap.a00019
                )
                .into(ivClearLoading);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so values changed in the sub-activities opened from onClick show
        // up on return.
        getData();
    }

    /**
     * Builds each row's text from scannerConfig. The encoding comes straight from output_encode.
     * The output method comes from the keyboard mode plus the broadcast flag. The ID codes are the
     * enabled entries joined with commas. Sound, trigger mode and the "more" rows are filled by
     * helpers.
     */
    private void getData() {
        try {
            scannerConfig = IminScannerService.scannerConfig;
            String current = "", keyBoardOut = "", idCodes = "";
            // Only non-Zebra models check the scanner status. The empty overlay appears when there
            // is no config, or when the system property reads "0", which is also the default when
            // it is unset.
            if (!SystemModuleUtils.getInstance().isZebra()) {
                if (scannerConfig == null || "0".equals(Utils.getSystemProperties(IminScannerService.SCANNER_STATUS, "0"))) {
                    rlEmpty.setVisibility(View.VISIBLE);
                    return;
                }
            }
            // On Zebra a null config passes the check above. It then throws at the id_code lookup
            // and is caught below, so the rows stay unchanged.
            if (scannerConfig != null) {
                rlEmpty.setVisibility(View.GONE);
            }

            // The same key selects the model-specific entry in every map of the config: id_code,
            // fillLight and centerDecode.
            String type = SystemModuleUtils.getInstance().isZebra() ? "zebra" : "tutinfo";
            List<ScannerConfig.IdCode> idCode = scannerConfig.id_code.get(type);
            ScannerConfig.OutputEncode outputEncode = scannerConfig.output_encode;
            ScannerConfig.OutputType outputType = scannerConfig.output_type;
            current = outputEncode.current;
            // A keyboard mode outside these three cases leaves keyBoardOut empty. Example:
            // simulated-keyboard mode with broadcast.current == 1 gives "<simulated
            // text>,<broadcast text>".
            switch (outputType.keyboard.current) {
                case IminScannerService.OUTPUT_NONE:
                    keyBoardOut = getResources().getString(R.string.keyboard_none_output);
                    break;
                case IminScannerService.OUTPUT_MONI_KEYBOARD:
                    keyBoardOut = getResources().getString(R.string.keyboard_moni_output);
                    break;
                case IminScannerService.OUTPUT_BLOCK:
                    keyBoardOut = getResources().getString(R.string.keyboard_block_output);
                    break;
            }
            if (outputType.broadcast.current == 1) {
                keyBoardOut += "," + getResources().getString(R.string.broadcast_output);
            }
            // Keeps the codes whose current order equals their enableOrder. Example: A enabled, B
            // disabled, C enabled gives "A,C". If none is enabled, the row text is empty.
            for (ScannerConfig.IdCode item : idCode) {
                if (item.current.equals(item.enableOrder)) {
                    if (TextUtils.isEmpty(idCodes)) {
                        idCodes = item.code;
                    } else {
                        idCodes += "," + item.code;
                    }
                }
            }

            // Writes fvSound itself. getTriggerMode only returns text, which is set further down.
            setSoundValue();
            String triggerMode = getTriggerMode();

            setMoreSetting();

            fvEncode.setFunctionText(current);
            fvOutput.setFunctionText(keyBoardOut);
            fvIdCoder.setFunctionText(idCodes);
            fvTriggerModeSetting.setFunctionText(triggerMode);

        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * The switch shows on when the model's fillLight entry has current equal to enableOrder. Any
     * other value, including unableOrder, shows off.
     */
    private void setFillLight() {
        boolean isFillLight = false;
        if (SystemModuleUtils.getInstance().isZebra()) {
            isFillLight = scannerConfig.fillLight.get("zebra").current
                    .equals(scannerConfig.fillLight.get("zebra").enableOrder);
        } else {
            isFillLight = scannerConfig.fillLight.get("tutinfo").current
                    .equals(scannerConfig.fillLight.get("tutinfo").enableOrder);
        }
        fvFillLight.setSwBtn(isFillLight);
    }

    /**
     * Zebra stores the trigger mode as an int from 0 to 3. Tutinfo stores an order string, which
     * is compared with the four stored orders. A value that matches nothing returns an empty
     * string.
     */
    private String getTriggerMode() {
        String triggerModeStr = "";
        if (SystemModuleUtils.getInstance().isZebra()) {
            switch (scannerConfig.triggerMode.current) {
                case 0://短按扫描 松开停止
                    triggerModeStr = getString(R.string.short_press_trigger_release_to_stop);
                    break;
                case 1://短按触发 连续条码扫描
                    triggerModeStr = getString(R.string.short_press_triggering_continuous_code_scanning);
                    break;
                case 2://短按扫描 超时停止
                    triggerModeStr = getString(R.string.short_press_scan_timeout);
                    break;
                case 3://长按扫描 松开停止
                    triggerModeStr = getString(R.string.long_press_to_scan_continuously_release_to_stop);
                    break;
            }
        } else {
            String triggerCurrent = scannerConfig.triggerMode.tutinfoOrder.current;
            if (triggerCurrent.equals(scannerConfig.triggerMode.tutinfoOrder.shortPressReleaseStop)) {//短按扫描 松开停止
                triggerModeStr = getString(R.string.short_press_trigger_release_to_stop);
            } else if (triggerCurrent.equals(scannerConfig.triggerMode.tutinfoOrder.shortPressContinuousScan)) {//短按触发 连续条码扫描
                triggerModeStr = getString(R.string.short_press_triggering_continuous_code_scanning);
            } else if (triggerCurrent.equals(scannerConfig.triggerMode.tutinfoOrder.shortPressScanTimeout)) {//短按扫描 超时停止
                triggerModeStr = getString(R.string.short_press_scan_timeout);
            } else if (triggerCurrent.equals(scannerConfig.triggerMode.tutinfoOrder.longPressReleaseStop)) {//长按扫描 松开停止
                triggerModeStr = getString(R.string.long_press_to_scan_continuously_release_to_stop);
            }
        }
        return triggerModeStr;
    }

    /**
     * Each flag counts only when it equals "1". Both set gives "<sound> + <vibrate>", one set
     * gives that label alone, and neither gives empty text.
     */
    private void setSoundValue() {
        String soundConfig = scannerConfig.sound.soundTips;
        String vibrateConfig = scannerConfig.sound.vibrateTips;

        String soundAndVibrate = "";
        if (soundConfig.equals("1")) {
            soundAndVibrate = getString(R.string.sound_tips);
        }
        if (vibrateConfig.equals("1")) {
            if (!TextUtils.isEmpty(soundAndVibrate)) {
                soundAndVibrate += " + " + getString(R.string.vibrate_tips);
            } else {
                soundAndVibrate = getString(R.string.vibrate_tips);
            }
        }
        fvSound.setFunctionText(soundAndVibrate);
    }

    //    启动service
    public void startService() {
        // Starts the service only when it is not already running. On Android O and later,
        // startForegroundService is used, because background starts are restricted there. A failed
        // start is printed and the screen still opens.
        boolean isServiceRunning = Utils.isServiceRunning(getApplicationContext(), IminScannerService.class.getName());
        if (!isServiceRunning) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(ScannerSettingsActivity.this, IminScannerService.class));
                } else {
                    startService(new Intent(ScannerSettingsActivity.this, IminScannerService.class));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initViews() {
        fvIdCoder = findViewById(R.id.fv_id_coder);
        fvTriggerModeSetting = findViewById(R.id.fv_trigger_mode_setting);
        fvEncode = findViewById(R.id.fv_output_encoding);
        fvOutput = findViewById(R.id.fv_output_method);
        fvBarcode = findViewById(R.id.fv_barcode_data);
        fvSound = findViewById(R.id.fv_sound_choose);
        fvFillLight = findViewById(R.id.fv_fill_light_setting);
        fvCenterPointDecode = findViewById(R.id.fv_center_point_decoding_setting);
        fvVirFloatView = findViewById(R.id.fv_virtual_floating_button);
        fvScannerModel = findViewById(R.id.fv_scanner_mode);
        fvVersion = findViewById(R.id.fv_version);

        // The fill-light and floating-button rows get no click listener. They react through the
        // onClickSwitch callbacks set up below.
        fvIdCoder.setOnClickListener(this);
        fvTriggerModeSetting.setOnClickListener(this);
        fvEncode.setOnClickListener(this);
        fvOutput.setOnClickListener(this);
        fvBarcode.setOnClickListener(this);
        fvSound.setOnClickListener(this);
        fvCenterPointDecode.setOnClickListener(this);

        rlEmpty = findViewById(R.id.rl_empty);
        rlClear = findViewById(R.id.rl_clear_content);
        ivClearLoading = findViewById(R.id.iv_loading);
        ivSettingsMore = findViewById(R.id.iv_scanner_settings_more);

        ivSettingsMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopWindow(view);

            }
        });

        // Builds a two-item command: checkOrder, then enableOrder or unableOrder depending on the
        // switch. The config entry is updated in memory first. Zebra posts the pair as
        // TYPE_ZEBRA_SET_PARAM; Tutinfo posts only the new order string. Nothing is written to the
        // config file here.
        fvFillLight.onClickSwitch(new FunctionView.OnCheckChangeListener() {
            @Override
            public void callback(CompoundButton buttonView, boolean isChecked) {
                ScannerConfig.FillLight fillLight;
                if (SystemModuleUtils.getInstance().isZebra()) {
                    fillLight = scannerConfig.fillLight.get(IminScannerService.SCANNER_TYPE_ZEBRA);
                } else {
                    fillLight = scannerConfig.fillLight.get(IminScannerService.SCANNER_TYPE_TUTINFO);
                }
                final String temp[] = {fillLight.checkOrder, isChecked ? fillLight.enableOrder : fillLight.unableOrder};
                if (SystemModuleUtils.getInstance().isZebra()) {
                    scannerConfig.fillLight.get("zebra").current = temp[1];
                    EventBus.getDefault().post(new ScannerTypeEvent(ScannerTypeEvent.TYPE_ZEBRA_SET_PARAM, temp));
                } else {
                    scannerConfig.fillLight.get("tutinfo").current = temp[1];
                    EventBus.getDefault().post(new ScannerTypeEvent(temp[1]));
                }
            }
        });

        fvVirFloatView.onClickSwitch(new FunctionView.OnCheckChangeListener() {
            @Override
            public void callback(CompoundButton buttonView, boolean isChecked) {
                // The choice is saved before the view is shown or hidden, so setMoreSetting
                // restores the same state on the next resume.
                SharedManager.getInstance(ScannerSettingsActivity.this).put(FLOAT_BUTTON, isChecked);
                showScanFloatView(isChecked);
            }
        });

        // Non-Zebra models never show the floating-button row, though its stored preference is
        // still applied in setMoreSetting.
        if (!SystemModuleUtils.getInstance().isZebra()) {
            fvVirFloatView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the ScannerFloatView instance obtained from getInstance with this activity.
     */
    private void showScanFloatView(boolean isChecked) {
        if (isChecked) {
            Log.d(TAG, "showScanFloatView");
            ScannerFloatView.getInstance(this).show();
        } else {
            ScannerFloatView.getInstance(this).dismiss();
        }
    }

    /**
     * 设置"更多设置"内容
     */
    private void setMoreSetting() {
        // A failure in the fill-light, version or center-decode step skips the rest of this block.
        // The floating-button switch below sits outside the try, so it is still restored.
        try {
            setFillLight();//补光灯
            PackageManager pm = getPackageManager();
            // getPackageInfo throws the checked NameNotFoundException, which the catch below
            // handles.
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);  // 应用版本名
            if (pi != null) {
                fvVersion.setFunctionText("V" + pi.versionName);
            }
            setCenterPointSetting();//中点识别
            String scannerMode;
            if (SystemModuleUtils.getInstance().isZebra()) {
                scannerMode = getString(R.string.scanner_model_zebra);
            } else {
                scannerMode = getString(R.string.scanner_model_totuinfo);
            }
            fvScannerModel.setFunctionText(scannerMode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Boolean pinning = SharedManager.getInstance(ScannerSettingsActivity.this)
                .getBoolean(FLOAT_BUTTON, false);
        fvVirFloatView.setSwBtn(pinning);
    }

    /**
     * The label starts as "none", so a current value that matches none of the three orders also
     * shows as "none".
     */
    private void setCenterPointSetting() {
        ScannerConfig.CenterDecode centerDecode;
        String centerDecodeCurrent = getString(R.string.center_decode_none);
        if (SystemModuleUtils.getInstance().isZebra()) {
            centerDecode = scannerConfig.centerDecode.get("zebra");
        } else {
            centerDecode = scannerConfig.centerDecode.get("tutinfo");
        }
        String current = centerDecode.current;
        String noneOrder = centerDecode.noneOrder;
        String centerOrder = centerDecode.centerOrder;
        String onlyCenterOrder = centerDecode.onlyCenterOrder;
        if (current.equals(noneOrder)) {
            centerDecodeCurrent = getString(R.string.center_decode_none);
        } else if (current.equals(centerOrder)) {
            centerDecodeCurrent = getString(R.string.center_decode_priority);
        } else if (current.equals(onlyCenterOrder)) {
            centerDecodeCurrent = getString(R.string.center_decode_only);
        }
        fvCenterPointDecode.setFunctionText(centerDecodeCurrent);
    }

    /**
     * The encoding change is kept in three places: in memory, in the row text and, through the
     * executor, in both config files.
     */
    private void showEncodingDialog() {
        final Dialog dialog = new Dialog(ScannerSettingsActivity.this, R.style.KCornerDialog);
        dialog.setContentView(R.layout.dialog_output_encode);
        if (scannerConfig == null) {
            return;
        }
        String current = scannerConfig.output_encode.current;
        final RadioButton rbUtf = dialog.findViewById(R.id.rb_utf);
        final RadioButton rbGbk = dialog.findViewById(R.id.rb_gbk);
        final RadioButton rbISO = dialog.findViewById(R.id.rb_iso_8859_1);
        final RadioButton rbShitfJis = dialog.findViewById(R.id.rb_shitf_jis);
        // Pre-selects the stored encoding. An unrecognised value leaves all four buttons
        // unchecked.
        switch (current) {
            case UTF_8:
                rbUtf.setChecked(true);
                break;
            case SHIFT_JIS:
                rbShitfJis.setChecked(true);
                break;
            case GBK:
                rbGbk.setChecked(true);
                break;
            case ISO_8859_1:
                rbISO.setChecked(true);
                break;
            default:
                break;
        }
        final RadioGroup rgEncoding = dialog.findViewById(R.id.rg_encoding);
        final String configJsonPath = ScannerManager.getConfigJsonPath(ScannerSettingsActivity.this);
        // The listener is attached only after the pre-selection, so checking the stored button
        // does not fire a save.
        rgEncoding.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // UTF-8 is the fallback when checkedId matches no known button.
                String encoding = UTF_8;
                switch (checkedId) {
                    case R.id.rb_shitf_jis:
                        encoding = SHIFT_JIS;
                        break;
                    case R.id.rb_iso_8859_1:
                        encoding = ISO_8859_1;
                        break;
                    case R.id.rb_utf:
                        encoding = UTF_8;
                        break;
                    case R.id.rb_gbk:
                        encoding = GBK;
                        break;
                    default:
                        break;
                }
                // The shared object and the row change at once. The worker then serializes
                // whatever scannerConfig holds when it runs, writing first the config path and
                // then the backup path.
                scannerConfig.output_encode.current = encoding;
                fvEncode.setFunctionText(encoding);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        //配置目录写入
                        FileIOUtils.writeFileFromString(configJsonPath, new Gson().toJson(scannerConfig));
                        //备份目录写入
                        FileIOUtils.writeFileFromString(ScannerManager.getBackUpConfigJsonPath(getApplicationContext()), new Gson().toJson(scannerConfig));
                    }
                });
                // Closes after one choice. Re-selecting the already-checked button fires no
                // change, so the dialog stays open.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The popup is focusable, because its last argument is true, so a touch outside closes it. It
     * drops below the "more" icon, shifted 20 dp to the left.
     */
    public void showPopWindow(View v) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_settings_more, null);
        PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.showAsDropDown(v, Utils.dp2px(this,-20),0);
        TextView tvTset = contentView.findViewById(R.id.tv_scanner_teset);
        TextView tvClear = contentView.findViewById(R.id.tv_clear_configure);

        tvTset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentTest = new Intent(ScannerSettingsActivity.this, ScannerTestingActivity.class);
                startActivity(intentTest);
                popupWindow.dismiss();
            }
        });

        tvClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearConfigDialog();
                popupWindow.dismiss();
            }
        });

    }

    /**
     * Asks for confirmation before a reset. The window width is 35% of the screen in landscape and
     * 80% in portrait. Example: a 1920 px landscape screen gives (int)(1920 × 0.35) = 672 px.
     */
    private void showClearConfigDialog() {
        final Dialog dialog = new Dialog(this, R.style.NormalDialogStyle);
        View inflate = View.inflate(this, R.layout.port_exit_app_dialog, null);
        TextView btDisagree = inflate.findViewById(R.id.bt_disagree);
        TextView btAgree = inflate.findViewById(R.id.bt_agree);
        dialog.setContentView(inflate);
        dialog.setCanceledOnTouchOutside(true);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The orientation comes from IminApplication's static field, not from this activity's own
        // configuration.
        boolean isLandscape = IminApplication.orientation == Configuration.ORIENTATION_LANDSCAPE;
        float widthFactor = isLandscape ? 0.35F : 0.8F;
        lp.width = (int) (ScreenUtils.getScreenWidth() * widthFactor);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);

        btDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != dialog) {
                    dialog.dismiss();
                }
            }
        });
        btAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset starts before the dialog is dismissed. clearConfig only queues work,
                // so dismissal is not delayed.
                clearConfig();
                if (null != dialog) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Shows the overlay and starts the animation, then posts TYPE_RESET_CONFIG from the worker
     * thread. The overlay is hidden only when TYPE_RESET_CONFIG_COMPLETE reaches setScannerType.
     * Without that event, the overlay stays up.
     */
    private void clearConfig() {
        rlClear.setVisibility(View.VISIBLE);
        animationManager.start();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    EventBus.getDefault().post(new ScannerTypeEvent(ScannerTypeEvent.TYPE_RESET_CONFIG));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void registerEventbus() {
        EventBus.getDefault().register(this);
    }

    /**
     * Runs on the main thread, so the view changes here are allowed even when the event is posted
     * from the worker. Event types other than the three handled here are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setScannerType(ScannerTypeEvent event) {
        String tag = event.getType();
        if (ScannerTypeEvent.TYPE_RESET_CONFIG_COMPLETE.equals(tag)) {
            // Hides the overlay and stops the animation before reloading, so the refreshed rows
            // appear without the loading layer.
            rlClear.setVisibility(View.GONE);
            animationManager.stopAnimation();
            getData();
            return;
        } else if (ScannerTypeEvent.TYPE_CONFIG_RESULT.equals(tag)) {
            //配置result
            if (rlEmpty.getVisibility() == View.VISIBLE) {
                // While the empty overlay shows, a full reload can clear it once a config exists.
                // Otherwise only the sound row is refreshed.
                getData();
            } else {
                setSoundValue();
            }
        } else if (ScannerTypeEvent.TYPE_DEVICE_CHANGE.equals(tag)) {
            // A device change can switch between Zebra and Tutinfo, so every row is rebuilt.
            getData();
        }
    }

    @Override
    public void onClick(View v) {
        // Rows with several related settings open their own activity. Encoding and center decoding
        // are edited in dialogs here, and getData picks up sub-activity changes on resume.
        switch (v.getId()) {
            case R.id.fv_id_coder: {
                startActivity(new Intent(ScannerSettingsActivity.this, ScannerIdCodeSettingsActivity.class));
                break;
            }
            case R.id.fv_trigger_mode_setting: {
                startActivity(new Intent(ScannerSettingsActivity.this, ScannerTriggerModeSettingActivity.class));
                break;
            }
            case R.id.fv_output_encoding: {
                showEncodingDialog();
                break;
            }
            case R.id.fv_output_method: {
                startActivity(new Intent(ScannerSettingsActivity.this, ScannerOutputTypeActivity.class));
                break;
            }
            case R.id.fv_barcode_data: {
                startActivity(new Intent(ScannerSettingsActivity.this, ScannerBarcodeDataActivity.class));
                break;
            }
            case R.id.fv_sound_choose: {
                startActivity(new Intent(ScannerSettingsActivity.this, ScannerSoundChooseActivity.class));
                break;
            }
            case R.id.fv_center_point_decoding_setting: {
                showCenterPointDecodeDialog();
            }
            default:
                break;
        }
    }

    /**
     * Unlike showEncodingDialog, this dialog changes scannerConfig in memory and sends commands to
     * the scanner, but writes no config file.
     */
    private void showCenterPointDecodeDialog() {
        final Dialog dialog = new Dialog(ScannerSettingsActivity.this, R.style.KCornerDialog);
        dialog.setContentView(R.layout.dialog_center_point_decode);
        if (scannerConfig == null) {
            return;
        }
        ScannerConfig.CenterDecode centerDecode;
        if (SystemModuleUtils.getInstance().isZebra()) {
            centerDecode = scannerConfig.centerDecode.get("zebra");
        } else {
            centerDecode = scannerConfig.centerDecode.get("tutinfo");
        }
        // These are copied into fields because the anonymous listener below reads them after this
        // method returns.
        current = centerDecode.current;
        noneOrder = centerDecode.noneOrder;
        centerOrder = centerDecode.centerOrder;
        onlyCenterOrder = centerDecode.onlyCenterOrder;

        final RadioButton rbNone = dialog.findViewById(R.id.rb_center_decode_none);
        final RadioButton rbPriority = dialog.findViewById(R.id.rb_center_decode_priority);
        final RadioButton rbOnly = dialog.findViewById(R.id.rb_center_decode_only);
        // A current value that matches none of the orders leaves every button unchecked.
        if (noneOrder.equals(current)) {
            rbNone.setChecked(true);
        } else if (centerOrder.equals(current)) {
            rbPriority.setChecked(true);
        } else if (onlyCenterOrder.equals(current)) {
            rbOnly.setChecked(true);
        }
        // On Zebra the priority option is hidden, so only "none" and "only" can be picked.
        if (SystemModuleUtils.getInstance().isZebra()) {//Zebra隐藏中心点位优先
            rbPriority.setVisibility(View.GONE);
        }

        final RadioGroup rgCenterDecode = dialog.findViewById(R.id.rg_center_decode);
        rgCenterDecode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Defaults to noneOrder with an empty label when checkedId matches no button.
                String order = noneOrder;
                String currentName = "";
                switch (checkedId) {
                    case R.id.rb_center_decode_none:
                        order = noneOrder;
                        currentName = getString(R.string.center_decode_none);
                        break;
                    case R.id.rb_center_decode_priority:
                        order = centerOrder;
                        currentName = getString(R.string.center_decode_priority);
                        break;
                    case R.id.rb_center_decode_only:
                        order = onlyCenterOrder;
                        currentName = getString(R.string.center_decode_only);
                        break;
                    default:
                        break;
                }

                // Zebra receives one TYPE_ZEBRA_SET_PARAM event carrying checkOrder and the new
                // order together.
                if (SystemModuleUtils.getInstance().isZebra()) {
                    scannerConfig.centerDecode.get("zebra").current = order;
                    final String temp[] = {centerDecode.checkOrder, order};
                    EventBus.getDefault().post(new ScannerTypeEvent(ScannerTypeEvent.TYPE_ZEBRA_SET_PARAM, temp));
                } else {
                    //Tutinfo分两步发送命令
                    scannerConfig.centerDecode.get("tutinfo").current = order;
                    //第一步发送滞空
                    EventBus.getDefault().post(new ScannerTypeEvent(centerDecode.checkOrder));
                    // Tutinfo receives two separate events: checkOrder first, then the chosen
                    // order 100 ms later. The pause runs on the UI thread inside the listener. If
                    // it is interrupted, the second post is skipped, but the in-memory value and
                    // the row text are still updated.
                    try {
                        Thread.sleep(100);
                        //第二步发送另一组命令
                        EventBus.getDefault().post(new ScannerTypeEvent(order));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                fvCenterPointDecode.setFunctionText(currentName);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Unregistered so EventBus keeps no reference to the destroyed activity. The animation is
        // stopped and its manager dropped. Queued config writes still finish, then the worker
        // thread ends.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        executor.shutdown();
        if (animationManager != null) {
            animationManager.stopAnimation();
            animationManager = null;
        }
    }
}
