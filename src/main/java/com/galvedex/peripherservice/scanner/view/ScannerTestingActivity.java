/*
 * Shows scan results arriving by keyboard input and by broadcast side by side, so the two output
 * paths can be tested. Keyboard-typed output lands in the focused etKeyboard field while the soft
 * keyboard stays hidden. A receiver registered for the configured broadcast action copies the
 * configured string extra into etBroadcast. The action and extra key are read from the shared
 * config once in onCreate, and the receiver is unregistered in onDestroy.
 */
package com.galvedex.peripherservice.scanner.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.galvedex.peripherservice.BaseActivity;
import com.galvedex.peripherservice.R;
import com.galvedex.peripherservice.bean.ScannerConfig;
import com.galvedex.peripherservice.scanner.IminScannerService;

public class ScannerTestingActivity extends BaseActivity {

    static public String DECODE_DATA = "com.galvedex.scanner.api.decode_data";
    static public String DECODE_DATA_STR = "com.galvedex.scanner.api.decode_data_str";
    static public String DEVICE_CONNECTION = "com.galvedex.scanner.api.DEVICE_CONNECTION";
    static public String DEVICE_DISCONNECTION = "com.galvedex.scanner.api.DEVICE_DISCONNECTION";
    static public String CONNECTION_STATUS_ACTION = "com.galvedex.scanner.api.DEVICE_IS_CONNECTION";
    static public String CONNECTION_BACK_ACTION = "com.galvedex.scanner.api.CONNECTION_RESULT";
    static public String RESULT_ACTION = "com.galvedex.scanner.api.RESULT_ACTION";
    static public String mOutputType = "persist.sys.scanner.outputtype";
    public static final String OUTPUT_BLOCK = "2";
    public static final String OUTPUT_MONI_KEYBOARD = "1";
    public static final String OUTPUT_NONE = "0";
    public static final String DEFAULT_OUTPUT_TYPE = "1";   // 模拟键盘

    private ScannerConfig scannerConfig;

    private ImageView ivReturn;
    private EditText etKeyboard;
    private EditText etBroadcast;
    private Button btnClear;
    String mResultAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner_testing);
        // Keeps the on-screen keyboard hidden when etKeyboard takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        initView();
        scannerConfig = IminScannerService.scannerConfig;
        registerScannerBroadcast();
    }

    private void initView() {
        ivReturn = findViewById(R.id.iv_return);
        etBroadcast = findViewById(R.id.et_scanner_test_bc_output);
        etKeyboard = findViewById(R.id.et_scanner_test_kb_output);
        btnClear = findViewById(R.id.btn_clear);
        ivReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScannerTestingActivity.this.finish();
            }
        });

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEditText();

            }
        });
        // Lets a tap place focus and the cursor without opening the soft keyboard. Restoring the
        // input type afterwards keeps the field able to take typed key events, and moving the
        // cursor to the end makes the next scan append.
        etKeyboard.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int inType = etKeyboard.getInputType(); // backup the input type
                etKeyboard.setInputType(InputType.TYPE_NULL); // disable soft input
                etKeyboard.onTouchEvent(event); // call native handler
                etKeyboard.setInputType(inType); // restore input type
                etKeyboard.setSelection(etKeyboard.getText().length()); // move cursor to end
                return true; // consume touch event
            }
        });
        try {
            // Blocks the UI thread for 100 ms, then empties both fields and focuses etKeyboard; if
            // the thread is interrupted, the clear is skipped.
            Thread.sleep(100);
            clearEditText();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides emptying both fields, gives focus back to etKeyboard so the next keyboard-mode scan
     * types into it.
     */
    private void clearEditText() {
        etKeyboard.setText("");
        etBroadcast.setText("");
        etKeyboard.setFocusable(true);
        etKeyboard.setFocusableInTouchMode(true);
        etKeyboard.requestFocus();
    }

    private void registerScannerBroadcast() {

        // Without a config no receiver is registered, and the null check in onDestroy skips
        // unregistering.
        if(scannerConfig == null)
            return;

        // These are static fields, so the values replace the class-wide defaults for every later
        // reader; the receiver looks up DECODE_DATA_STR each time a broadcast arrives.
        RESULT_ACTION = scannerConfig.output_type.broadcast.currentAction;
        DECODE_DATA_STR = scannerConfig.output_type.broadcast.currentExtraStr;
        mResultAction = RESULT_ACTION;
        IntentFilter filter = new IntentFilter();
        // Only the configured action is registered, so the connection checks in the receiver
        // matter only when that action equals one of the connection action names.
        filter.addAction(mResultAction);
        scannerReceiver = new ScannerReceiver();
        registerReceiver(scannerReceiver, filter);
    }
    ScannerReceiver scannerReceiver;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scannerReceiver != null) {
            unregisterReceiver(scannerReceiver);
            scannerReceiver = null;
        }
    }

    class ScannerReceiver extends BroadcastReceiver {
    
        public ScannerReceiver() {
        }
    
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!action.equals(DEVICE_CONNECTION) && !action.equals(DEVICE_DISCONNECTION)) {
                if (action.equals(mResultAction)) {
                    // The extra is read with the configured key; if the broadcast carries no
                    // string under that key, null is passed to setText.
                    String barcode_string = intent.getStringExtra(DECODE_DATA_STR);
                    etBroadcast.setText(barcode_string);
                }
            }
        }
    }
}
