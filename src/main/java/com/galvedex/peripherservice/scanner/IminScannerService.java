/*
 * Runs as a foreground Android service that drives two kinds of barcode scanner: USB scanners
 * wrapped in Scanner objects, and a camera decoder (BarCodeReader) used when SystemModuleUtils
 * reports isZebra(). Trigger presses and setting changes arrive as ScannerTypeEvent posts on
 * EventBus. Results from either source pass through handlerOutputLogic, which formats them with
 * the loaded ScannerConfig and delivers them as a broadcast, as simulated keystrokes, or both. A
 * single-thread executor runs config loading, saving and keyboard output in order. Camera
 * availability, a system generic callback, USB attach and detach, and screen on/off decide when
 * the camera decoder is opened and released.
 */
package com.galvedex.peripherservice.scanner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.iMinServiceManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.imin.IGenericCallBack;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.galvedex.peripherservice.IminApplication;
import com.galvedex.peripherservice.R;
import com.galvedex.peripherservice.bean.FactoryConfig;
import com.galvedex.peripherservice.bean.ScannerConfig;
import com.galvedex.peripherservice.bean.ScannerTypeEvent;
import com.galvedex.peripherservice.scanner.sdk.Scanner;
import com.galvedex.peripherservice.scanner.view.ScannerFloatView;
import com.galvedex.peripherservice.scannerstatus.RxTimerUtil;
import com.galvedex.peripherservice.utils.ByteTool;
import com.galvedex.peripherservice.utils.CameraUtils;
import com.galvedex.peripherservice.utils.FileIOUtils;
import com.galvedex.peripherservice.utils.KeyUtils;
import com.galvedex.peripherservice.utils.NToast;
import com.galvedex.peripherservice.utils.ScanUtils;
import com.galvedex.peripherservice.utils.SharedManager;
import com.galvedex.peripherservice.utils.SystemModuleUtils;
import com.galvedex.peripherservice.utils.Utils;
import com.zebra.adc.decoder.BarCodeReader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives decode results and errors from BarCodeReader through the two callback interfaces;
 * connectZebra registers this instance for both right after opening the decoder.
 */
public class IminScannerService extends Service implements BarCodeReader.DecodeCallback, BarCodeReader.ErrorCallback {
    private static final String TAG = "IminScannerService";
    public static final int SCANNER_CONNECT = 1;
    public static final int SCANNER_DISCONNECT = 0;
    private Handler mHandler = new Handler();
    private UsbManager usbManager;
    /**
     * Last known USB scanner state, SCANNER_CONNECT or SCANNER_DISCONNECT; it is static and
     * shared, and ReqConnStatusReceiver reports it in reply to CONNECTION_STATUS_ACTION.
     */
    public static int STATUS;
    public static String status = "";
    public static String CONNECTION_STATUS_ACTION = "com.galvedex.scanner.api.DEVICE_IS_CONNECTION";
    public static String CONNECTION_TYPE = "com.galvedex.scanner.api.status";
    public static String CONNECTION_BACK_ACTION = "com.galvedex.scanner.api.CONNECTION_RESULT";
    /**
     * System property set to "1" when a known USB scanner is found or attached and to "0" on
     * detach.
     */
    public static String SCANNER_STATUS = "persist.sys.imin.scanner.status";
    /**
     * System property that holds "1" while keyboard output of a result is in progress and goes
     * back to "0" when it finishes.
     */
    public static String CLIPBOARD_STATUS = "persist.sys.imin.scanner.clipboard.status";
    public static String SCANNER_TYPE_ZEBRA = "zebra";
    public static String SCANNER_TYPE_TUTINFO = "tutinfo";
    /**
     * Starts as "0" and is set to SCANNER_TYPE_TUTINFO or SCANNER_TYPE_ZEBRA by initScannerService
     * when a matching USB device is found; detach handling leaves it unchanged.
     */
    public static String scannerType = "0";
    static {
        // The native libraries load once, when the class is first used, before any BarCodeReader
        // call; the third library loads only on API level S and above.
        System.loadLibrary("IAL");
        System.loadLibrary("SDL");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            System.loadLibrary("barcodereaderCam2");
        }
    }

    public static final String DEFAULT_CODE_TYPE = "UTF-8";
    public static final String DEFAULT_OUTPUT_TYPE = "1";
    public static final String DEFAULT_BROADCAST = "1";
    public static final String DEFAULT_BROADCAST_ACTION = "com.galvedex.scanner.api.RESULT_ACTION";
    public static final String DEFAULT_BROADCAST_EXTRA_BYTE = "com.galvedex.scanner.api.decode_data";
    public static final String DEFAULT_BROADCAST_EXTRA_STR = "com.galvedex.scanner.api.decode_data_str";
    public static final String NEED_BROADCAST = "1";
    /**
     * In-memory settings, replaced by updateScannerConfig on the executor thread and read by the
     * output, trigger and save paths, which dereference it directly, so it has to be loaded before
     * results or trigger events arrive.
     */
    public static ScannerConfig scannerConfig;
    /**
     * Values compared with output_type.keyboard.current to choose no keyboard output, key-by-key
     * typing, or a clipboard paste.
     */
    public static final int OUTPUT_NONE = 0;
    public static final int OUTPUT_MONI_KEYBOARD = 1;
    public static final int OUTPUT_BLOCK = 2;
    private final static long VIBRATOR_ON_TIME = 100;
    private final static long VIBRATOR_OFF_TIME = 200;
    /**
     * One worker thread with an unbounded FIFO queue, so config loads, saves and keyboard output
     * run one at a time in submission order: a save queued after a load sees the loaded config,
     * and keystrokes from two scans never interleave.
     */
    ThreadPoolExecutor executor;
    /**
     * Pause in milliseconds placed before each supplementary key (Tab, Enter, Space) when it
     * follows other output.
     */
    private int TMP_KEYBOARD_INTERVAL = 40;
    /**
     * True from a START_SCAN event until the next STOP_SCAN event; the repeat timer in trigger
     * mode 3 reads it to end the loop once the key is released.
     */
    private boolean isScannerKeyPress = false;
    private boolean isDecodeStart = false;
    private USBReceiver mUsbReceiver;
    ReqConnStatusReceiver connectionReceiver;
    ScreenStatusReceiver mScreenStatusReceiver;
    private List<Scanner> scanners = new ArrayList<>();
    private List<String> scannerDevices = new ArrayList<>();
    private Vibrator vibrator;

    private ScanUtils scanUtils;
    /**
     * With repeat index -1 the vibrator waits 200 ms, vibrates for 100 ms and stops, so each
     * result gives one short buzz.
     */
    long[] pattern = {VIBRATOR_OFF_TIME, VIBRATOR_ON_TIME};


    /**
     * Set from the symbology argument when a decode callback reports length -3; while it is above
     * 1, successive result strings are joined with " ; " instead of being cleared.
     */
    private static int decCount;
    private String decodeDataString;
    private String decodeStatString;
    private BarCodeReader bcr = null;
    private int decodes = 0;
    private int motionEvents = 0;
    private int modechgEvents = 0;
    /**
     * Set to 7 when a press in trigger modes 1 to 3 starts decoding and back to 0 when that decode
     * is stopped; isHandsFree reports the 7 state.
     */
    public int trigMode;

    /**
     * Volatile because these flags cross threads: mIsScannerOpening is read on the binder thread
     * in notifyApp while BarCodeReader.open runs on the main thread, and mIsScannerReady is set on
     * the executor thread and read wherever decoding is started or stopped.
     */
    private volatile boolean mIsScannerOpening = false;
    private volatile boolean mIsScannerReady = false;

    /**
     * Built with the main looper, since service fields are set up on the main thread, so
     * connectZebra always runs there; CAMERA_AVAILABLE is posted with a delay so a burst of
     * availability changes collapses into one connect attempt.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CAMERA_AVAILABLE:
                    Log.d(TAG, "cameraHandler 判断是否连接:" + (bcr == null && !isConnect && TextUtils.isEmpty(currentCamera)));
                    // Connects only when no decoder is open, no connection is flagged and
                    // currentCamera is empty; onCameraAvailable empties it, while
                    // onCameraUnavailable and notifyApp fill it, so a camera taken during the
                    // delay cancels the attempt.
                    if (bcr == null && !isConnect && TextUtils.isEmpty(currentCamera)) {
                        connectZebra();
                    }
                    break;
                case CAMERA_TIMEOUT:
                    Log.i(TAG, "time out exit");
                    // Ends the whole process, not just this service.
                    System.exit(0);
                    break;
            }
        }
    };

    private CameraManager manager;
    private iMinServiceManager miMinServiceManager;

    private int mInCamera;
    private String SETTINGS_IMIN_CAMERA_IN = "imin_camera_in";
    private String camera_front = "0";
    private String camera_back = "1";
    private String camera_scanner = "2";
    /**
     * Holds "-1" until the first availability callback, "" just after a camera is freed, a camera
     * id while one is taken, camera_scanner after connectZebra opens the decoder, and "other"
     * after notifyApp releases it; only the empty value lets a connect go ahead.
     */
    private String currentCamera = "-1";

    /**
     * Registered with the system service in initZebraService; a notification with event 1 makes
     * this service give up the camera decoder.
     */
    private IGenericCallBack mIGenericCallBack = new IGenericCallBack.Stub() {

        @Override
        public void notifyApp(String cmd, int event, int flags) {
            Log.i(TAG, "notifyApp start cmd=" + cmd + ",event=" + event + ",flags=" + flags);
            if (event == 1) {
                // Drops any pending connect, so the decoder is not reopened right after being
                // released.
                handler.removeMessages(CAMERA_AVAILABLE);
                Log.i(TAG, "notifyApp bcr=" + bcr + ",mIsScannerOpening=" + mIsScannerOpening + " currentScanStatus:" + currentScanStatus);
                if (bcr != null) {
                    Log.i(TAG, "notifyApp  handlerStartAndStopDecode: stop");
                    handlerStartAndStopDecode(false);
                    release();
                }else if(mIsScannerOpening) {
                    for(int i = 0 ; i<10;i++){
                        try {
                            Thread.sleep(200);
                            if(checkRelease()){
                               break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    Log.i(TAG, "notifyApp checkRelease mIsScannerOpening=" + mIsScannerOpening );
                }
                // A non-empty marker keeps the CAMERA_AVAILABLE handler from reconnecting until
                // onCameraAvailable clears it again.
                currentCamera = "other";

            }
            Log.i(TAG, "notifyApp end cmd=" + cmd + ",event=" + event + ",flags=" + flags);
        }
    };
    public static final int CAMERA_AVAILABLE = 1;
    public static final int CAMERA_TIMEOUT = 2;
    private int numberOfCameras;

    CameraManager.AvailabilityCallback availabilityCallback = new CameraManager.AvailabilityCallback() {
        @Override
        public void onCameraAvailable(String cameraId) {
            super.onCameraAvailable(cameraId);
            Log.d(TAG, "onCameraAvailable cameraId" + cameraId);
            // Clearing currentCamera is what allows the delayed connect; each availability change
            // restarts the 1 s delay.
            currentCamera = "";
            if (bcr == null && !isConnect && TextUtils.isEmpty(currentCamera)) {
                handler.removeMessages(CAMERA_AVAILABLE);
                handler.sendEmptyMessageDelayed(CAMERA_AVAILABLE, 1000);
            }
        }

        @Override
        public void onCameraUnavailable(String cameraId) {
            super.onCameraUnavailable(cameraId);
            Log.d(TAG, "onCameraUnavailable camera_scanner：" + camera_scanner + "，bcr：" +bcr+ ",cameraId="+cameraId);

            handler.removeMessages(CAMERA_AVAILABLE);
            // Recording the id makes currentCamera non-empty, so the CAMERA_AVAILABLE handler
            // would skip the connect even if a message were still queued.
            currentCamera = cameraId;
        }
    };

    /**
     * Counts stopDecode calls since the last open; connectZebra resets it, so the first two stops
     * after each open wait 200 ms and later ones 100 ms.
     */
    private long scanCount = 0;

    public static String mOutputType = "persist.sys.scanner.outputtype";
    public static String mResultCode = "persist.sys.scanner.result.code";
    public static String mNeedBroadcast = "persist.sys.scanner.broadcast";
    public static String mResultAction = "persist.sys.scanner.result.action";
    public static String mResultExtraByteData = "persist.sys.scanner.result.bytedata";
    public static String mResultExtraStrData = "persist.sys.scanner.result.strdata";

    /**
     * Holds "start", "stop" or the initial empty string; handlerStartAndStopDecode compares
     * against it to avoid calling startDecode or stopDecode twice in a row, and the trigger-mode
     * code writes it directly to steer that check.
     */
    private String currentScanStatus = "";
    private static final String POWER_NODE = "/sys/devices/platform/pogopin_in/pogopin_power_status";
    private static final String PRINTER_POWER_ON = "0x100";
    private static final String PRINTER_POWER_OFF = "0x101";
    /**
     * Time of the last accepted press, used to drop presses less than 250 ms apart in the
     * single-scan trigger modes.
     */
    long pressTime = 0L;
    private Handler mainThreadHandler;
    /**
     * Cleared when the screen turns off while a decoder is open; connectZebra refuses to open
     * anything while it is false.
     */
    private boolean isPowerOn = true;

    /**
     * Order matters here: the executor must exist before initResource, because an already attached
     * known USB scanner makes initScannerService queue getScannerConfig on it. An exception
     * anywhere skips the remaining registrations and is only printed.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mainThreadHandler = new Handler(Looper.getMainLooper());
        try {
            // On API O and above the service goes to the foreground with a low-importance channel
            // named after the app and no badge.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel(getString(R.string.app_name),
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("notication channel");
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);

                // 为该通知设置一个id
                int notifyID = 1;
                // 通知渠道的id
                String id = getString(R.string.app_name);
                // Create a notification and set the notification channel.
                Notification notification = new Notification.Builder(this, id)
                        .setSmallIcon(R.mipmap.ic_small_notification)
                        .build();
                startForeground(notifyID, notification);
            }
            executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            initResource();
            initZebraService();
            /**
             * 注册EventBus
             */
            registerEventbus();

            registerUsbListenerRec();
            //监听手机屏幕锁屏状态
            registerScreenStatusReceiver();
            // numberOfCameras is read last; connectZebra, its only user, runs only from the
            // main-thread handler, which cannot process messages until onCreate returns.
            getCameraNums();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Screen on and off broadcasts drive handlerPower, which opens or releases the scanners.
     */
    private void registerScreenStatusReceiver() {
        mScreenStatusReceiver = new ScreenStatusReceiver();
        IntentFilter screenStatusFilter = new IntentFilter(); //实例化过滤器并设置要过滤的广播
        screenStatusFilter.addAction("android.intent.action.SCREEN_ON");
        screenStatusFilter.addAction("android.intent.action.SCREEN_OFF");
        registerReceiver(mScreenStatusReceiver, screenStatusFilter);
    }

    /**
     * Also runs on every screen-on through initResource; it fetches the vibrator and the ScanUtils
     * instance again and reloads the beep sound.
     */
    private void initSoundAndVibrate() {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        scanUtils = ScanUtils.getInstance(this);
        scanUtils.initBeepSound(true, R.raw.short_beep);

    }

    /**
     * Only for the module where isZebra() is true: the camera availability callback decides when
     * to open the decoder, and the generic callback lets the system ask for the camera back.
     * Failures are logged, and the service keeps running without these callbacks.
     */
    private void initZebraService() {
        if (SystemModuleUtils.getInstance().isZebra()) {
            miMinServiceManager = (iMinServiceManager) getSystemService("iminservice");
            try {
                manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    manager.registerAvailabilityCallback(availabilityCallback, new Handler());
                }

                Log.i(TAG, "initZebraService registerGenericCallback");
                miMinServiceManager.registerGenericCallback(mIGenericCallBack);

            } catch (Exception e) {
                Log.e(TAG, "捕获异常：" + e.toString());

            }
        }
    }

    /**
     * Stops decoding and frees the decoder when one is open and returns true; with no decoder it
     * does nothing and returns false, which the polling loop in notifyApp uses to tell when it is
     * done.
     */
    private boolean checkRelease() { //  检查并释放资源
        Log.i(TAG, "checkRelease bcr=" + bcr + ",mIsScannerOpening=" + mIsScannerOpening);
        if (bcr != null) {
            handlerStartAndStopDecode(false);
            release();
            return true;
        }
        return false;
    }

    /**
     * Clears mIsScannerReady first, so no start or stop reaches the decoder while it is released,
     * then drops the reference and the connected flag so a later CAMERA_AVAILABLE can reopen it.
     * Callers must make sure bcr is non-null.
     */
    private void release() {
        Log.d(TAG, "scanner status release--start");
        mIsScannerReady = false;
        bcr.release();
        bcr = null;

        isConnect = false;
        Log.d(TAG, "scanner status release--end");
    }

    private boolean isConnect = false;

    /**
     * Opens the camera decoder, registers this service for its callbacks, sets three fixed
     * parameters and queues getScannerConfig, which applies the stored settings and only then
     * marks the decoder ready for decoding.
     */
    private void connectZebra() {
        if (!isPowerOn) {
            Log.e(TAG, "power off");
            return;
        }


        Log.e(TAG, "connect zebra!!");
        mIsScannerReady = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // mIsScannerOpening is raised only around the open call, so notifyApp can tell
                // that an open is in progress.
                mIsScannerOpening = true;
                Log.e(TAG, "scanner status open--start");
                // Opens the highest-numbered camera: with 3 cameras, index 2.
                bcr = BarCodeReader.open(numberOfCameras - 1, getApplicationContext());
                scanCount = 0;
                Log.e(TAG, "scanner status open--end");
                mIsScannerOpening = false;
            } else
                bcr = BarCodeReader.open(numberOfCameras - 1);
            // On failure isConnect stays false, so the next CAMERA_AVAILABLE message tries again.
            if (bcr == null) {
                Log.d(TAG, "open failed");
                return;
            }
            isConnect = true;
            currentCamera = camera_scanner;
            bcr.setDecodeCallback(IminScannerService.this);
            bcr.setErrorCallback(IminScannerService.this);
            bcr.setParameter(8600, 35);
            bcr.setParameter(8602, 1);
            bcr.setParameter(764, 5);
            getScannerConfig(false);
        } catch (Exception e) {
            Log.e("", "open excp:" + e);
        }
    }

    private void registerUsbListenerRec() {
        IntentFilter usbDeviceStateFilter = new IntentFilter();
        usbDeviceStateFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbDeviceStateFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mUsbReceiver = new USBReceiver();
        registerReceiver(mUsbReceiver, usbDeviceStateFilter);
    }

    private void registerEventbus() {
        EventBus.getDefault().register(this);
    }

    private void unRegisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread for every ScannerTypeEvent, including DEVICE_CHANGE, CONFIG_RESULT
     * and RESET_CONFIG_COMPLETE, which this service posts itself. Those fall into empty branches,
     * so they are not forwarded. Any other unmatched non-empty command goes to the final branch
     * and is sent raw to the USB scanners.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setScannerType(ScannerTypeEvent event) {
        String cmd = event.getType();

        if (ScannerTypeEvent.TYPE_CONFIG.equals(cmd)) {
            Log.d(TAG, "ScannerTypeEvent.TYPE_CONFIG saveConfig()");
            // Persists the in-memory config as it is now and confirms with a toast.
            saveConfig();
            NToast.showToastCenter(this, getResources().getString(R.string.save_success));
        } else if (ScannerTypeEvent.TYPE_RESET_CONFIG.equals(cmd)) {
            // Reloads the asset defaults and reapplies them to the hardware on the executor,
            // clears the float-button preference and restores the float view's saved state.
            getScannerConfig(true);
            SharedManager.getInstance(getApplicationContext()).put("float_button", false);
            restoreScannerFloatView();
        } else if (ScannerTypeEvent.TYPE_DEVICE_CHANGE.equals(cmd)) {
            // 设备变化无需处理
        } else if (ScannerTypeEvent.TYPE_CONFIG.equals(cmd)
                || ScannerTypeEvent.TYPE_RESET_CONFIG.equals(cmd)
                || ScannerTypeEvent.TYPE_CONFIG_RESULT.equals(cmd)
                || ScannerTypeEvent.TYPE_RESET_CONFIG_COMPLETE.equals(cmd)) {

        } else if (ScannerTypeEvent.TYPE_TRIGGER_MODE.equals(cmd)) {
            // The timeout is divided by 100 before it reaches parameter 136, so 3000 becomes 30.
            Integer waitForScanTimeOut = (Integer) event.getObject();
            bcr.setParameter(136, waitForScanTimeOut / 100);
        } else if (ScannerTypeEvent.TYPE_START_SCAN.equals(cmd)) {
            // Recorded first, so the trigger mode 3 repeat timer sees the key as held.
            isScannerKeyPress = true;
            if (bcr != null) {
                // 触发模式 1、2、3：按键切换开始/停止解码
                if (1 == scannerConfig.triggerMode.current
                        || 2 == scannerConfig.triggerMode.current
                        || 3 == scannerConfig.triggerMode.current) {
                    // In modes 1, 2 and 3 a press toggles: when decoding, it stops and clears
                    // trigMode 7; otherwise it marks trigMode 7 and starts.
                    if (currentScanStatus.equals(SCANNER_DECODE_START)) {
                        pressTime = System.currentTimeMillis();
                        handlerStartAndStopDecode(false);
                        if (trigMode == 7) {
                            trigMode = 0;
                        }
                    } else {
                        trigMode = 7;
                        handlerStartAndStopDecode(true);
                    }
                } else {
                    Log.d(TAG, "System.currentTimeMillis():" + System.currentTimeMillis());
                    Log.d(TAG, "pressTime():" + pressTime + "interval:" + (System.currentTimeMillis() - pressTime));
                    // In other modes each press starts one decode, and a press less than 250 ms
                    // after the last accepted one is dropped; for example, a press at 1100 ms
                    // after one at 900 ms is ignored.
                    if (System.currentTimeMillis() - pressTime < 250) {// 间隔过短的按键忽略
                        return;
                    }
                    pressTime = System.currentTimeMillis();
                    trigMode = 0;
                    handlerStartAndStopDecode(true);

                }
            } else {
                // With no decoder open, a toast tells the user scanning is unavailable when a
                // particular camera package is in the foreground.
                String currentPackageName = Utils.getTopActivityPackageName(this);
                Log.d(TAG, "currentPackageName: " + currentPackageName);
                if ("com.mediatek.camera".equals(currentPackageName)) {
                    Toast.makeText(this, getString(R.string.scan_use_disable), Toast.LENGTH_SHORT).show();
                }

            }

        } else if (ScannerTypeEvent.TYPE_STOP_SCAN.equals(cmd)) {
            // On key release, modes 1 and 2 keep their toggled state, so nothing happens; every
            // other mode, including 3, stops decoding.
            isScannerKeyPress = false;
            if (bcr != null) {
                if (1 == scannerConfig.triggerMode.current) {
                    return;
                } else if(2 == scannerConfig.triggerMode.current) {
                    return;
                } else {
                    handlerStartAndStopDecode(false);
                    if (trigMode == 7) {
                        trigMode = 0;
                    }
                }
            }

        } else if (ScannerTypeEvent.TYPE_ZEBRA_SET_PARAM.equals(cmd)) {
            // The event carries {parameter number, value} as strings; the config is saved only
            // when setParameter returns 0. A non-numeric string throws NumberFormatException here.
            if (this.bcr != null) {
                String idCodes[] = (String[]) event.getObject();
                String checkOrder = idCodes[0];
                String current = idCodes[1];
                Log.d(TAG, "Integer.valueOf(idCode.checkOrder)" + Integer.valueOf(checkOrder) + "idCode.current" + current);
                int intRet = bcr.setParameter(Integer.valueOf(checkOrder), Integer.valueOf(current));
                if (intRet == 0) {
                    Log.d(TAG, "ScannerTypeEvent.TYPE_ZEBRA_SET_PARAM saveConfig()");
                    saveConfig();
                }

            }

        } else {
            // Any other non-empty command is a raw setting for the USB scanners; the config is
            // saved once for each scanner that receives it.
            if (!android.text.TextUtils.isEmpty(cmd)) {
                for (int i = 0; i < scanners.size(); i++) {
                    scanners.get(i).setDecodeType(cmd);
                    Log.d(TAG, "android.text.TextUtils.isEmpty(cmd) saveConfig()");
                    saveConfig();
                }
            }
        }


    }

    private void restoreScannerFloatView() {
        ScannerFloatView.getInstance(getApplicationContext()).restoreConfig();
    }

    private final static String SCANNER_DECODE_START = "start";
    private final static String SCANNER_DECODE_STOP = "stop";

    /**
     * Synchronized because it is reached from main-thread events, the binder thread in notifyApp
     * and the repeat-timer callback. It does nothing unless a decoder is open and getScannerConfig
     * has marked it ready.
     */
    private synchronized void handlerStartAndStopDecode(boolean isStart) {
        if (bcr != null && mIsScannerReady) {

            Log.d(TAG, "handlerStartAndStopDecode() currentScanStatus:" + currentScanStatus);
            if (isStart) {
                if (!currentScanStatus.equals(SCANNER_DECODE_START)) {
                    int iret = bcr.startDecode();
                    // A start counts only if startDecode returns 0; otherwise the status stays
                    // "stop", so the next press tries again.
                    currentScanStatus = (iret == 0) ? SCANNER_DECODE_START : SCANNER_DECODE_STOP;
                    isDecodeStart = true;
                    Log.d(TAG, "startDecode()  mIsScannerReady:" + mIsScannerReady + "  currentScanStatus:" + currentScanStatus);
                }
            } else {
                try {
                    if (!currentScanStatus.equals(SCANNER_DECODE_STOP)) {
                        // Every stop waits before stopDecode: 200 ms for the first two after an
                        // open, 100 ms after that. The sleep blocks the calling thread, which is
                        // the main thread for key events.
                        if (scanCount < 2) {
                            Thread.sleep(200);
                            Log.d(TAG, "isFirstStartDecode");
                        } else {
                            Thread.sleep(100);
                        }
                        scanCount++;
                        bcr.stopDecode();
                        currentScanStatus = SCANNER_DECODE_STOP;
                        Log.d(TAG, "stopDecode()  mIsScannerReady:" + mIsScannerReady + "  isDecodeStart:" + isDecodeStart + " PressScanCount:" + scanCount);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * The path is resolved on the calling thread, and the write runs on the executor, after any
     * config load queued earlier. Besides the JSON file, the broadcast action and extra names are
     * copied into system properties.
     */
    private void saveConfig() {
        String configJsonPath = ScannerManager.getConfigJsonPath(this);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                FileIOUtils.writeFileFromString(configJsonPath, new Gson().toJson(scannerConfig));
                ScannerManager.getBackUpConfigJsonPath(getApplicationContext());
                String currentAction = scannerConfig.output_type.broadcast.currentAction;
                String currentExtraStr = scannerConfig.output_type.broadcast.currentExtraStr;
                String currentExtraByte = scannerConfig.output_type.broadcast.currentExtraByte;
                Utils.setProperties("persist.sys.scanner.action", currentAction);
                Utils.setProperties("persist.sys.scanner.data.string", currentExtraStr);
                Utils.setProperties("persist.sys.scanner.data.byte", currentExtraByte);

                Log.d(TAG, "saveConfig");
            }
        });
    }

    /**
     * Scans the attached USB devices and wraps each new one that Scanner.createScanner accepts;
     * devices already in scannerDevices are skipped, so later calls on attach or screen-on only
     * add new devices. Only the two known vendor/product pairs set scannerType and the connected
     * state and trigger a config load.
     */
    private void initScannerService() {
        Log.d(TAG, "initScannerService()");
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator iteratorUsb = deviceList.values().iterator();
        Log.d(TAG, "devices :" + deviceList.toString());
        while (iteratorUsb.hasNext()) {
            UsbDevice usbDevice = (UsbDevice) iteratorUsb.next();
            if (scannerDevices.contains(usbDevice.getDeviceName())) {
                continue;
            }
            Scanner scanner = Scanner.createScanner(getApplicationContext(), usbDevice);
            if (scanner != null) {
                // Data goes to the output pipeline; config replies lead to a CONFIG_RESULT event
                // only when isZebra() is false; a start status posts DEVICE_CHANGE.
                scanner.setScannerListener(new Scanner.ScannerListener() {
                    @Override
                    public void getData(byte[] data, String barCodeType, String scannerHWSerialNumber) {
                        Log.d(TAG, "getData barCodeType:" + barCodeType + "  data:" + Arrays.toString(data) + "   scannerHWSerialNumber:" + scannerHWSerialNumber);
                        handlerOutputLogic(data, barCodeType, scannerHWSerialNumber);
                    }

                    @Override
                    public void getConfig(byte[] data, String barCodeType, String scannerHWSerialNumber) {
                        try {
                            Log.d(TAG, "getConfig barCodeType:strData：" + new String(data, "utf-8") + "  data:" + Arrays.toString(data));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        if (!SystemModuleUtils.getInstance().isZebra()) {
                            handlerConfigLogic(data);
                        }
                    }

                    @Override
                    public void getRunningStatus(int status) {
                        Log.d(TAG, "tst status = " + status);
                        if (status == Scanner.SCANNER_START) {
                            EventBus.getDefault().post(new ScannerTypeEvent(ScannerTypeEvent.TYPE_DEVICE_CHANGE));
                        }
                    }
                });
                scanner.start();
                scanners.add(scanner);
                scannerDevices.add(usbDevice.getDeviceName());
                // && binds tighter than ||, so this matches either exact vendor/product pair.
                if (usbDevice.getVendorId() == Scanner.TUTINFO_VID && usbDevice.getProductId() == Scanner.TUTINFO_PID
                        || usbDevice.getVendorId() == Scanner.ZEBRA_VID && usbDevice.getProductId() == Scanner.ZEBRA_PID) {
                    if (usbDevice.getVendorId() == Scanner.TUTINFO_VID) {
                        scannerType = SCANNER_TYPE_TUTINFO;

                    } else if (usbDevice.getVendorId() == Scanner.ZEBRA_VID) {
                        scannerType = SCANNER_TYPE_ZEBRA;
                    }
                    Utils.setProperties(SCANNER_STATUS, "1");
                    STATUS = SCANNER_CONNECT;
                    getScannerConfig(false);
                }
            }

        }
    }

    private void handlerConfigLogic(byte[] data) {
        ScannerManager.getConfigJsonPath(this);
        EventBus.getDefault().post(new ScannerTypeEvent(ScannerTypeEvent.TYPE_CONFIG_RESULT));
    }

    private boolean isFirst = true;

    /**
     * Common sink for USB and camera results. Settings are read once up front, the beep or
     * vibration fires, the broadcast goes out on the calling thread, and keyboard output is queued
     * on the executor.
     */
    private void handlerOutputLogic(byte[] data, String barCodeType, String serialNumber) {
        try {
            int outputType = scannerConfig.output_type.keyboard.current;
            int needBroadcast = scannerConfig.output_type.broadcast.current;
            String codeType = scannerConfig.output_encode.current;
            handlerSoundAndVibrator();
            if (1 == needBroadcast) {
                // Bytes are decoded with the configured charset name; if that name is unsupported,
                // the exception skips both the broadcast and the keyboard output.
                String barcodeData = handlerBarcodeData(new String(data, codeType), barCodeType);

                String currentAction = scannerConfig.output_type.broadcast.currentAction;
                String currentExtraByte = scannerConfig.output_type.broadcast.currentExtraByte;
                String currentExtraStr = scannerConfig.output_type.broadcast.currentExtraStr;
                Intent intent = new Intent(currentAction);
                intent.putExtra(Scanner.LABEL_TYPE, barCodeType);

                // The byte extra is the formatted string encoded with the platform default
                // charset, not the raw scan bytes, so removals and text prefixes show up in both
                // extras.
                intent.putExtra(currentExtraByte, barcodeData.getBytes());
                intent.putExtra(currentExtraStr, barcodeData);
                sendBroadcast(intent);
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (OUTPUT_NONE == outputType) {
                            return;
                        }
                        String codeTypeData = new String(data, codeType);
                        String handlerBarcodeData = handlerBarcodeData(codeTypeData, barCodeType);
                        // CLIPBOARD_STATUS reads "1" while keystrokes or the paste are being
                        // produced and is set back to "0" afterwards.
                        Utils.setProperties(CLIPBOARD_STATUS, "1");
                        if (OUTPUT_MONI_KEYBOARD == outputType) {
                            handlerKeyboardMoniOutput(handlerBarcodeData);
                        } else if (OUTPUT_BLOCK == outputType) {
                            handlerKeyboardBlockOutput(handlerBarcodeData);
                        }
                        Utils.setProperties(CLIPBOARD_STATUS, "0");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sound and vibration follow the "1" flags in the sound config; vibration also needs the
     * vibrator service to have been found.
     */
    private void handlerSoundAndVibrator() {
        if (vibrator != null && "1".equals(scannerConfig.sound.vibrateTips)) {
            vibrator.vibrate(pattern, -1);
        }

        if ("1".equals(scannerConfig.sound.soundTips)) {
            scanUtils.playBeepSound();
        }
    }

    private byte[] handlerBroadcastData(byte[] data) {
        if (scannerConfig.barcode_data.remove_char.current) {
            String currentPrefix = scannerConfig.barcode_data.remove_char.currentPrefix;
            String currentSuffix = scannerConfig.barcode_data.remove_char.currentSuffix;
            int remove_prefix = Integer.valueOf(currentPrefix);
            int remove_suffix = Integer.valueOf(currentSuffix);
            if (remove_prefix != 0 || remove_suffix != 0) {
                if (remove_prefix >= data.length || remove_suffix >= data.length) {
                    data = new byte[0];
                } else {
                    byte[] remove_char = ByteTool.removePre(data, remove_prefix);
                    int suffix_len = remove_char.length - remove_suffix;
                    data = ByteTool.removeSuf(remove_char, suffix_len < 0 ? remove_char.length : remove_suffix);
                }
            }
        }

        boolean prefix = scannerConfig.barcode_data.prefix.current;
        boolean suffix = scannerConfig.barcode_data.suffix.current;
        String prefix_str = scannerConfig.barcode_data.prefix.text;
        String suffix_str = scannerConfig.barcode_data.suffix.text;
        if (prefix) {
            if (!TextUtils.isEmpty(prefix_str)) {
                prefix_str = prefix_str.replaceAll("\\\\t", "  ");
                prefix_str = prefix_str.replaceAll("\\\\n", "\n");
                data = ByteTool.addPreFromStr(data, prefix_str);
            }
        }

        if (suffix) {
            if (!TextUtils.isEmpty(suffix_str)) {
                suffix_str = suffix_str.replaceAll("\\\\t", "  ");
                suffix_str = suffix_str.replaceAll("\\\\n", "\n");
                data = ByteTool.addSufFromStr(data, suffix_str);
            }
        }

        return data;
    }

    /**
     * Formats one result in this order: strip a leading '=' from ISBT-128 data, remove characters
     * from both ends, then add the text prefix and suffix. Only prefixes and suffixes of type
     * "char" are added here; "button" ones are sent as keys by the keyboard output methods.
     */
    private String handlerBarcodeData(String decodeData, String barCodeType) {

        if (barCodeType.equalsIgnoreCase("ISBT-128")) {
            boolean needRemoveFormatter = decodeData.startsWith("=");
            if (needRemoveFormatter) {
                decodeData = decodeData.substring(1);
            }
        }

        //如果启用删除字符，就删除[前缀字符-后缀字符]个字符
        if (scannerConfig.barcode_data.remove_char.current) {
            String currentPrefix = scannerConfig.barcode_data.remove_char.currentPrefix;
            String currentSuffix = scannerConfig.barcode_data.remove_char.currentSuffix;
            int remove_prefix = Integer.valueOf(currentPrefix);
            int remove_suffix = Integer.valueOf(currentSuffix);
            if (0 != remove_prefix || 0 != remove_suffix) {
                // Removal happens only when the two counts together are smaller than the data
                // length; otherwise the data is kept as is. Example: "ABCDEFG" with prefix 2 and
                // suffix 1: 3 < 7, substring(2) gives "CDEFG", suffix_len is 4, so the result is
                // "CDEF".
                if (remove_prefix + remove_suffix < decodeData.length()) {
                    if (remove_prefix >= decodeData.length() || remove_suffix >= decodeData.length()) {
                        decodeData = "";
                    } else {
                        decodeData = decodeData.substring(remove_prefix);
                        int suffix_len = decodeData.length() - remove_suffix < 0 ? 0 : decodeData.length() - remove_suffix;

                        decodeData = decodeData.substring(0, suffix_len);
                    }
                }
            }
        }
        boolean prefix = scannerConfig.barcode_data.prefix.current;
        boolean suffix = scannerConfig.barcode_data.suffix.current;
        String prefix_str = scannerConfig.barcode_data.prefix.text;
        String suffix_str = scannerConfig.barcode_data.suffix.text;
        String prefix_type = scannerConfig.barcode_data.prefix.type;
        String suffix_type = scannerConfig.barcode_data.suffix.type;

        //如果启用前缀，就加前缀
        if (prefix && "char".equals(prefix_type)) {
            if (!TextUtils.isEmpty(prefix_str)) {
                // The regex matches a literal backslash followed by t or n as typed in the
                // settings: "\t" becomes two spaces and "\n" a newline. For example, prefix text
                // ID\t turns data 123 into "ID  123".
                prefix_str = prefix_str.replaceAll("\\\\t", "  ");
                prefix_str = prefix_str.replaceAll("\\\\n", "\n");
                decodeData = prefix_str + decodeData;
            }
        }
        //如果启用后缀，就加后缀
        if (suffix && "char".equals(suffix_type)) {
            if (!TextUtils.isEmpty(suffix_str)) {
                suffix_str = suffix_str.replaceAll("\\\\t", "  ");
                suffix_str = suffix_str.replaceAll("\\\\n", "\n");
                decodeData = decodeData + suffix_str;
            }
        }
        return decodeData;
    }

    /**
     * Puts the text on the clipboard and sends the paste key, then supplementary keys chosen by
     * the digits in blockSupplementType: "3" selects all with Ctrl+A before pasting, "0" adds Tab,
     * "1" Enter and "2" Space. hasSuffix makes sure the paste and the button suffix are sent only
     * once, however many digits are present.
     */
    private void handlerKeyboardBlockOutput(String handlerBarcodeData) {
        try {
            long eventTime = SystemClock.uptimeMillis();
            KeyEvent ctrlA = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_CTRL_ON);
            com.galvedex.peripherservice.utils.TextUtils.ClipboardText(getApplicationContext(), handlerBarcodeData);
            boolean prefix = scannerConfig.barcode_data.prefix.current;
            boolean suffix = scannerConfig.barcode_data.suffix.current;
            String prefix_type = scannerConfig.barcode_data.prefix.type;
            String suffix_type = scannerConfig.barcode_data.suffix.type;
            String prefix_keys = scannerConfig.barcode_data.prefix.keys;
            String suffix_keys = scannerConfig.barcode_data.suffix.keys;
            if (prefix && "button".equals(prefix_type)) {
                KeyUtils.sendKeys(prefix_keys);
            }
            String supplementType = scannerConfig.output_type.keyboard.blockSupplementType;
            // With no digits, the method only pastes and sends any button-type suffix.
            if (supplementType.equals("")) {
                KeyUtils.typeIn(KeyEvent.KEYCODE_PASTE);
                if (suffix && "button".equals(suffix_type)) {
                    KeyUtils.sendKeys(suffix_keys);
                }
            } else {
                boolean hasSuffix = false;

                // Example "31": Ctrl+A, paste and suffix keys here, then a 40 ms pause and Enter;
                // the "1" branch skips a second paste because hasSuffix is already true.
                if (supplementType.contains("3")) {
                    KeyUtils.typeEvent(ctrlA);
                    KeyUtils.typeIn(KeyEvent.KEYCODE_PASTE);
                    hasSuffix = true;
                    if (suffix && "button".equals(suffix_type)) {
                        KeyUtils.sendKeys(suffix_keys);
                    }
                }

                if (supplementType.contains("0")) {
                    if (!hasSuffix) {
                        KeyUtils.typeIn(KeyEvent.KEYCODE_PASTE);
                        hasSuffix = true;
                        if (suffix && "button".equals(suffix_type)) {
                            KeyUtils.sendKeys(suffix_keys);
                        }
                    }
                    Thread.sleep(TMP_KEYBOARD_INTERVAL);
                    KeyUtils.typeIn(KeyEvent.KEYCODE_TAB);
                }

                if (supplementType.contains("1")) {
                    if (!hasSuffix) {
                        KeyUtils.typeIn(KeyEvent.KEYCODE_PASTE);
                        hasSuffix = true;
                        if (suffix && "button".equals(suffix_type)) {
                            KeyUtils.sendKeys(suffix_keys);
                        }
                    }
                    Thread.sleep(TMP_KEYBOARD_INTERVAL);
                    KeyUtils.typeIn(KeyEvent.KEYCODE_ENTER);
                }

                if (supplementType.contains("2")) {
                    if (!hasSuffix) {
                        KeyUtils.typeIn(KeyEvent.KEYCODE_PASTE);
                        hasSuffix = true;
                        if (suffix && "button".equals(suffix_type)) {
                            KeyUtils.sendKeys(suffix_keys);
                        }
                    }
                    try {
                        Thread.sleep(TMP_KEYBOARD_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    KeyUtils.typeIn(KeyEvent.KEYCODE_SPACE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "handlerKeyboardBlockOutput error!! e:" + e.toString());
        }

    }

    /**
     * Types the text key by key at the configured interval, between any button-type prefix and
     * suffix keys, then adds Tab, Enter and Space for the digits "0", "1" and "2" of
     * moniSupplementType, always in that order. A 40 ms pause goes only between two supplementary
     * keys: "02" gives Tab, a pause, then Space.
     */
    private void handlerKeyboardMoniOutput(String handlerBarcodeData) throws InterruptedException {
        boolean prefix = scannerConfig.barcode_data.prefix.current;
        boolean suffix = scannerConfig.barcode_data.suffix.current;
        String prefix_type = scannerConfig.barcode_data.prefix.type;
        String suffix_type = scannerConfig.barcode_data.suffix.type;
        String prefix_keys = scannerConfig.barcode_data.prefix.keys;
        String suffix_keys = scannerConfig.barcode_data.suffix.keys;
        if (prefix && "button".equals(prefix_type)) {
            KeyUtils.sendKeys(prefix_keys);
        }
        KeyUtils.moniOutput(this, handlerBarcodeData, false, scannerConfig.output_type.keyboard.interval);
        if (suffix && "button".equals(suffix_type)) {
            KeyUtils.sendKeys(suffix_keys);
        }
        String supplementType = scannerConfig.output_type.keyboard.moniSupplementType;

        if (supplementType.contains("0")) {
            KeyUtils.typeIn(KeyEvent.KEYCODE_TAB);
        }
        if (supplementType.contains("1")) {
            if (supplementType.contains("0")) {
                Thread.sleep(TMP_KEYBOARD_INTERVAL);
            }
            KeyUtils.typeIn(KeyEvent.KEYCODE_ENTER);
        }
        if (supplementType.contains("2")) {
            //两次按键之间间隔
            if (supplementType.contains("0") || supplementType.contains("1")) {
                Thread.sleep(TMP_KEYBOARD_INTERVAL);
            }
            KeyUtils.typeIn(KeyEvent.KEYCODE_SPACE);
        }
    }


    private void decode(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if ((char) b == '\'') {
                sb.append(Character.toString('0'));
            } else {
                sb.append(ByteTool.unsignedByteToInt(b) - 29);
            }
        }
        String hexBarCode = Long.toHexString(Long.parseLong(sb.toString()));
    }

    /**
     * Undoes the registrations made in onCreate. checkRelease stops any decode and frees the
     * camera decoder, and executor.shutdown lets tasks already queued finish but accepts no new
     * ones.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        releaseResource();
        unRegisterEventBus();
        if (null != mScreenStatusReceiver) {
            unregisterReceiver(mScreenStatusReceiver);
            mScreenStatusReceiver = null;
        }
        if (mUsbReceiver != null) {
            unregisterReceiver(mUsbReceiver);
        }
        if (manager != null && availabilityCallback != null) {
            manager.unregisterAvailabilityCallback(availabilityCallback);
        }
        if (miMinServiceManager != null) {
            Log.i(TAG, "releaseResource");
            miMinServiceManager.unregisterGenericCallback(mIGenericCallBack);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        checkRelease();
        executor.shutdown();

    }

    /**
     * Stops every USB scanner and empties both lists so a later initScannerService creates them
     * again, then unregisters the connection-status receiver; resetting the field to null lets
     * registerConnectionRec register it again.
     */
    private void releaseResource() {
        Iterator<Scanner> iterator = scanners.listIterator();
        while (iterator.hasNext()) {
            Scanner scanner = iterator.next();
            if (scanner != null) {
                Log.d(TAG, "scanner stop!");
                scanner.stop();
            }
            iterator.remove();
        }
        scannerDevices.clear();

        if (connectionReceiver != null) {

            unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The null check means repeated initResource calls register the receiver only once.
     */
    private void registerConnectionRec() {
        Log.d(TAG, "registerConnectionRec()");
        if (connectionReceiver != null) {
            return;
        }
        IntentFilter reqConnectionStatusFilter = new IntentFilter();
        reqConnectionStatusFilter.addAction(CONNECTION_STATUS_ACTION);
        connectionReceiver = new ReqConnStatusReceiver();
        registerReceiver(connectionReceiver, reqConnectionStatusFilter);
    }

    /**
     * All steps run on the executor: load or upgrade the config, push it to whichever hardware is
     * present, apply the factory broadcast settings, announce completion, and only then set
     * mIsScannerReady, which handlerStartAndStopDecode requires. An exception in any step leaves
     * the decoder not ready and skips the save.
     */
    private void getScannerConfig(final boolean isReset) {

        Log.d(TAG, "getScannerConfig isReset" + isReset);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    updateScannerConfig(isReset);
                    if (SystemModuleUtils.getInstance().isZebra()) {
                        setZebraConfig(scannerConfig,isReset);
                    } else {
                        setTutinfoConfig(scannerConfig, isReset);
                    }
                    handlerBroadcastConfig(isReset);
                    // A reset announces RESET_CONFIG_COMPLETE and a normal load announces
                    // DEVICE_CHANGE; setScannerType passes over both without acting.
                    if(isReset) {
                        EventBus.getDefault().post(new ScannerTypeEvent(ScannerTypeEvent.TYPE_RESET_CONFIG_COMPLETE));
                    } else{
                        EventBus.getDefault().post(new ScannerTypeEvent(ScannerTypeEvent.TYPE_DEVICE_CHANGE));
                    }
                    mIsScannerReady = true;
                    setScannerFloatView();
                    Log.d(TAG, "getScannerConfig() saveConfig()");
                    saveConfig();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }

            }
        });

    }

    /**
     * Posted to the main looper because this runs on the executor and the float view is shown from
     * the main thread.
     */
    private void setScannerFloatView() {
        try {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean showFloatButton = SharedManager.getInstance(getApplicationContext()).getBoolean("float_button", false);
                    if (showFloatButton) {
                        Log.d(TAG, "show scanner float ");
                        ScannerFloatView.getInstance(getApplicationContext()).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the asset default when no file exists or on reset, then parses it into scannerConfig.
     * An empty or "null" file, or JSON that fails to parse, is deleted and another
     * getScannerConfig is queued; it runs after the current task and copies the asset again.
     */
    private void updateScannerConfig(boolean isReset) {
        String configJsonPath = ScannerManager.getConfigJsonPath(this);
        Log.d(TAG, "getDataDir:" + configJsonPath);
        File file = new File(configJsonPath);
        try {
            boolean isInitConfig = false;
            if (!file.exists() || isReset) {
                FileIOUtils.copyFilesFromAssets(IminApplication.myApplication, "scannerConfig.json", configJsonPath);
                isInitConfig = true;
                Log.d(TAG, "copyFilesFromAssets");
            }

            String strFileData = FileIOUtils.readFile2String(configJsonPath);
            if (TextUtils.isEmpty(strFileData) || strFileData.equals("null")) {
                Log.d(TAG, "文件为空，删除文件重新写入");
                file.delete();
                getScannerConfig(false);
            } else {
                scannerConfig = new Gson().fromJson(strFileData, ScannerConfig.class);

                // An existing file is upgraded step by step against the asset's configVersion. A
                // missing version or one below 4 means the file is replaced by the asset copy.
                // Example: stored 5, asset 7: the <5 step is skipped, fillLight and centerDecode
                // are copied (version 6), then the prefix type becomes "char" with no keys
                // (version 7). Each step copies only its own fields, so other user settings
                // survive.
                if (!isInitConfig) {
                    // 与 assets 中的默认配置比较版本号，按版本逐步升级已有配置
                    String sourceStringJson = FileIOUtils.getAssetsJson("scannerConfig.json", IminApplication.myApplication);
                    ScannerConfig sourceConfigJson = new Gson().fromJson(sourceStringJson, ScannerConfig.class);
                    Log.d(TAG, "sourceConfigJson.configVersion = " + sourceConfigJson.configVersion + "  scannerConfig.configVersion = " + scannerConfig.configVersion);
                    if (scannerConfig.configVersion != null && 4 <= scannerConfig.configVersion) {
                        if (scannerConfig.configVersion < sourceConfigJson.configVersion) {
                            if (scannerConfig.configVersion < 5) {
                                Log.d(TAG, "当前版本号：" + scannerConfig.configVersion + " 最新版本号：" + sourceConfigJson.configVersion);
                                scannerConfig.configVersion = 5;
                                scannerConfig.triggerMode.tutinfoOrder.defaultX = sourceConfigJson.triggerMode.tutinfoOrder.defaultX;
                                scannerConfig.triggerMode.tutinfoOrder.current = sourceConfigJson.triggerMode.tutinfoOrder.current;
                                scannerConfig.triggerMode.tutinfoOrder.shortPressReleaseStop = sourceConfigJson.triggerMode.tutinfoOrder.shortPressReleaseStop;
                                scannerConfig.triggerMode.tutinfoOrder.shortPressContinuousScan = sourceConfigJson.triggerMode.tutinfoOrder.shortPressContinuousScan;
                                scannerConfig.triggerMode.tutinfoOrder.continuousIdentifyInterval = sourceConfigJson.triggerMode.tutinfoOrder.continuousIdentifyInterval;
                                scannerConfig.triggerMode.tutinfoOrder.longPressReleaseStop = sourceConfigJson.triggerMode.tutinfoOrder.longPressReleaseStop;
                            }

                            if (scannerConfig.configVersion < 6) {
                                Log.d(TAG, "当前版本号：" + scannerConfig.configVersion + " 最新版本号：" + sourceConfigJson.configVersion);
                                scannerConfig.configVersion = 6;
                                Log.d(TAG, "sourceConfigJson.fillLight" + new Gson().toJson(sourceConfigJson.fillLight));
                                scannerConfig.fillLight = sourceConfigJson.fillLight;
                                scannerConfig.centerDecode = sourceConfigJson.centerDecode;
                                Log.d(TAG, "scannerConfig.fillLight" + new Gson().toJson(scannerConfig.fillLight));

                            }
                            if (scannerConfig.configVersion < 7) {
                                scannerConfig.configVersion = 7;

                                Log.d(TAG, "当前版本号：" + scannerConfig.configVersion + " 最新版本号：" + sourceConfigJson.configVersion);


                                scannerConfig.barcode_data.prefix.type = "char";
                                scannerConfig.barcode_data.prefix.keys = "";

                            }
                        } else {
                            // When the stored version is already current, only a missing fillLight
                            // or centerDecode is filled in from the asset.
                            if (scannerConfig.fillLight == null || scannerConfig.centerDecode == null) {
                                Log.d(TAG, "sourceConfigJson.fillLight" + new Gson().toJson(sourceConfigJson.fillLight));
                                scannerConfig.fillLight = sourceConfigJson.fillLight;
                                scannerConfig.centerDecode = sourceConfigJson.centerDecode;
                                Log.d(TAG, "scannerConfig.fillLight" + new Gson().toJson(scannerConfig.fillLight));
                            }
                        }
                    } else {
                        FileIOUtils.copyFilesFromAssets(IminApplication.myApplication, "scannerConfig.json", configJsonPath);
                        strFileData = FileIOUtils.readFile2String(configJsonPath);
                        scannerConfig = new Gson().fromJson(strFileData, ScannerConfig.class);
                        Log.d(TAG, "配置文件已更新");
                    }
                }

            }


        } catch (JsonSyntaxException e) {
            Log.d(TAG, "配置文件损坏，重新导入，原有配置被清除----");
            file.delete();
            getScannerConfig(false);
        } catch (Exception e) {
            Log.d(TAG, "updateScannerConfig Error " + e.getMessage());
        }
    }

    /**
     * Sends each tutinfo id-code command (the default on reset, otherwise the current value) to
     * every USB scanner, then the trigger-mode command and its follow-up settings, fill light and
     * center decode. Commands are spaced by 100 to 200 ms sleeps; this runs on the executor, so
     * the pauses do not block the main thread. With no USB scanners it sends nothing.
     */
    private void setTutinfoConfig(ScannerConfig config, boolean isReset) {
        try {
            if (scanners != null && scanners.size() > 0) {

                List<ScannerConfig.IdCode> idCodes = config.id_code.get(SCANNER_TYPE_TUTINFO);
                Thread.sleep(200);
                Iterator<ScannerConfig.IdCode> iterator = idCodes.iterator();
                while (iterator.hasNext()) {

                    ScannerConfig.IdCode code = iterator.next();
                    String current = code.current;
                    if (isReset) {
                        current = code.defaultX;
                    }

                    if (!TextUtils.isEmpty(current)) {
                        Log.d(TAG, "code " + code.code);
                        for (int i = 0; i < scanners.size(); i++) {

                            scanners.get(i).setDecodeType(current);

                            Thread.sleep(150);
                        }
                    }

                }
                for (int i = 0; i < scanners.size(); i++) {
                    String triggerMode = config.triggerMode.tutinfoOrder.current;
                    if (isReset) {
                        triggerMode = config.triggerMode.tutinfoOrder.defaultX;
                    }

                    scanners.get(i).setDecodeType(triggerMode);
                    Thread.sleep(150);
                    // Short-press continuous scan also sends the interval and continuous-time
                    // commands, and short-press timeout sends the timeout command; other trigger
                    // modes send nothing extra.
                    if (triggerMode.equals(config.triggerMode.tutinfoOrder.shortPressContinuousScan)) {
                        String continuousIdentifyInterval = config.triggerMode.tutinfoOrder.continuousIdentifyInterval;
                        scanners.get(i).setDecodeType(continuousIdentifyInterval);
                        Thread.sleep(150);

                        String scannerContinuousTime = config.triggerMode.tutinfoOrder.scannerContinuousTime;
                        scanners.get(i).setDecodeType(scannerContinuousTime);
                        Thread.sleep(150);

                    } else if (triggerMode.equals(config.triggerMode.tutinfoOrder.shortPressScanTimeout)) {
                        String scannerTimeOut = config.triggerMode.tutinfoOrder.scannerTimeOut;
                        scanners.get(i).setDecodeType(scannerTimeOut);
                        Thread.sleep(150);
                    }

                    ScannerConfig.FillLight fillLight = config.fillLight.get(SCANNER_TYPE_TUTINFO);
                    String fillLightValue = isReset ? fillLight.defaultX : fillLight.current;
                    scanners.get(i).setDecodeType(fillLightValue);
                    Thread.sleep(150);
                    ScannerConfig.CenterDecode centerDecode = config.centerDecode.get(SCANNER_TYPE_TUTINFO);

                    String checkOrder = centerDecode.checkOrder;
                    String centerDecodeValue = isReset ? centerDecode.defaultX : centerDecode.current;

                    // Center decode is sent as two commands, checkOrder and then the value 100 ms
                    // later.
                    scanners.get(i).setDecodeType(checkOrder);
                    try {
                        Thread.sleep(100);
                        scanners.get(i).setDecodeType(centerDecodeValue);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        } catch (Exception e) {
            Log.d(TAG, "setScannerConfig Error " + e.getMessage());
        }
    }

    /**
     * Applies the factory broadcast settings once, while writeFactoryConfig is false or on reset,
     * then sets the flag so later loads keep user changes. Flag 0 turns broadcast output off; flag
     * 1 copies the action and extra names and mirrors them into system properties. Without factory
     * data, a reset restores those properties to the config defaults.
     */
    private void handlerBroadcastConfig(boolean isReset) {
        //factory config handler
        Log.d(TAG, "handlerBroadcastConfig");
        String factoryJsonPath = "/imin_data/factoryConfig.json";
        try {
            String strFactoryData = FileIOUtils.readFile2String(factoryJsonPath);
            if (!TextUtils.isEmpty(strFactoryData)) {
                FactoryConfig factoryConfig = new Gson().fromJson(strFactoryData, FactoryConfig.class);
                FactoryConfig.Data.CurrentConfig currentConfig = factoryConfig.data.currentConfig;
                int broadcastOutputFlag = currentConfig.broadcastOutputFlag;
                if (!scannerConfig.output_type.broadcast.writeFactoryConfig || isReset) {
                    if (broadcastOutputFlag == 0) {
                        scannerConfig.output_type.broadcast.current = 0;
                    } else if (1 == broadcastOutputFlag) {
                        scannerConfig.output_type.broadcast.currentAction = currentConfig.scanResultAction;
                        scannerConfig.output_type.broadcast.currentExtraStr = currentConfig.decodeDataStr;
                        scannerConfig.output_type.broadcast.currentExtraByte = currentConfig.decodeData;

                        Utils.setProperties("persist.sys.scanner.action", currentConfig.scanResultAction);
                        Utils.setProperties("persist.sys.scanner.data.string", currentConfig.decodeDataStr);
                        Utils.setProperties("persist.sys.scanner.data.byte", currentConfig.decodeData);

                        Log.d(TAG, "handlerBroadcastConfig 写入广播配置成功");
                    }
                    scannerConfig.output_type.broadcast.writeFactoryConfig = true;
                }


            } else {
                if (isReset) {
                    Utils.setProperties("persist.sys.scanner.action", scannerConfig.output_type.broadcast.defaultAction);
                    Utils.setProperties("persist.sys.scanner.data.string", scannerConfig.output_type.broadcast.defaultExtraStr);
                    Utils.setProperties("persist.sys.scanner.data.byte", scannerConfig.output_type.broadcast.defaultExtraByte);

                    Log.d(TAG, "handlerBroadcastConfig 工厂未配置广播参数，恢复为配置文件默认广播参数");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes each zebra id code as setParameter(checkOrder, value), skipping empty values, then
     * fill light and center decode. Integer.valueOf throws on a non-numeric entry, and
     * getScannerConfig's catch then leaves the decoder not ready. With no decoder open, nothing is
     * sent.
     */
    private void setZebraConfig(ScannerConfig config, boolean isReset) {
        if (bcr != null) {
            List<ScannerConfig.IdCode> idCodes = config.id_code.get(SCANNER_TYPE_ZEBRA);
            for (ScannerConfig.IdCode code : idCodes) {
                String current = code.current;
                if (isReset) {
                    current = code.defaultX;
                }

                if (!TextUtils.isEmpty(current)) {
                    bcr.setParameter(Integer.valueOf(code.checkOrder), Integer.valueOf(current));
                }
            }

            ScannerConfig.FillLight fillLight = config.fillLight.get(SCANNER_TYPE_ZEBRA);
            String fillLightValue = isReset ? fillLight.defaultX : fillLight.current;
            bcr.setParameter(Integer.valueOf(fillLight.checkOrder), Integer.valueOf(fillLightValue));
            ScannerConfig.CenterDecode centerDecode = config.centerDecode.get(SCANNER_TYPE_ZEBRA);

            String centerDecodeValue = isReset ? centerDecode.defaultX : centerDecode.current;
            bcr.setParameter(Integer.valueOf(centerDecode.checkOrder), Integer.valueOf(centerDecodeValue));
        }
    }

    /**
     * Called from onCreate and again on each screen-on.
     */
    private void initResource() {
        initScannerService();
        registerConnectionRec();
        initSoundAndVibrate();
    }

    private void getCameraNums() {
        numberOfCameras = CameraUtils.getNumberOfCameras(this);
    }

    /**
     * Screen on: find the USB scanners again, re-register the connection receiver and queue a
     * camera connect after 500 ms. Screen off: stop the USB scanners, stop any running decode,
     * cancel pending connects and release the decoder; with isPowerOn false, connectZebra refuses
     * until the screen is back on. The release needs bcr, which ScreenStatusReceiver checks before
     * passing false.
     */
    private void handlerPower(boolean status) {
        this.isPowerOn = status;
        try {

            if (status) {
                Log.d(TAG, "POWER_ON");
                initResource();
                // The delayed connect still goes through the CAMERA_AVAILABLE checks, so it opens
                // only when currentCamera is empty and nothing is open.
                handler.sendEmptyMessageDelayed(CAMERA_AVAILABLE, 500);
            } else {
                Log.d(TAG, "POWER_OFF");
                releaseResource();
                if (bcr != null && SCANNER_DECODE_START.equals(currentScanStatus)) {
                    handlerStartAndStopDecode(false);
                }
                handler.removeMessages(CAMERA_AVAILABLE);
                release();
            }
        } catch (Exception e) {
            Log.d(TAG, "OpenPrint Unable to write result file " + e.getMessage());
        }
    }

    /**
     * The length argument selects the case: positive is a result, 0 a timeout, -1 a cancel, -3
     * stores symbology into decCount, and anything else is logged as a failure.
     */
    @Override
    public void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader) {
        isDecodeStart = false;
        if (length == -3) {
            decCount = symbology;
        }
        if (length > 0) {
            ++decodes;
            // Results with symbology 105 are not output, but the trigger-mode handling after this
            // block still runs for them.
            if (symbology != 105) {
                // For symbology 153 the data holds several segments: byte 0 becomes the symbology
                // and byte 1 the segment count, and each segment skips two bytes, reads a length
                // byte n and copies the n bytes after it. Example: for the first segment the
                // length is read at index 4 and the bytes copied from index 5; the segments are
                // joined into dest, and length becomes their total.
                if (symbology == 153) {
                    symbology = data[0];
                    int ncode = data[1];
                    byte[] dest = new byte[data.length];
                    int p = 2; //source pointer
                    int q = 0; //dest pointer
                    for (int i = 0; i < ncode; ++i) {
                        p += 2;
                        int n = data[p];
                        System.arraycopy(data, ++p, dest, q, n);
                        q += n;
                        p += n;
                    }
                    dest[q] = 0;
                    data = dest;
                    length = q;
                }
                decodeStatString += new String("[" + decodes + "] type: " + symbology + " len: " + length);
                decodeDataString += new String(data);
                Log.d(TAG, "decodeStatString:" + decodeStatString);
                // Only the first length bytes are output; symbology 25 is labelled "ISBT-128" so
                // handlerBarcodeData strips its leading '='.
                handlerOutputLogic(Arrays.copyOf(data, length), 25 == symbology ? "ISBT-128" : "", "");

                // While decCount is above 1, the status and data strings keep growing with " ; "
                // separators; otherwise both are cleared after each result.
                if (decCount > 1) {
                    decodeStatString += new String(" ; ");
                    decodeDataString += new String(" ; ");
                } else {
                    decodeDataString = new String("");
                    decodeStatString = new String("");
                }
            }
            // After each positive result, repeat modes schedule the next decode and other modes
            // stop.
            handlerZebraTriggerMode();
        } else {
            if (length == 0) {
                Log.d(TAG, "decode timed out");
                // 连续识别模式超时后重新开始解码
                if (1 == scannerConfig.triggerMode.current
                        || 3 == scannerConfig.triggerMode.current) {
                    // In modes 1 and 3 a timeout marks the status stopped first, so the restart is
                    // not skipped as a duplicate start; other modes only record the stop.
                    currentScanStatus = SCANNER_DECODE_STOP;
                    handlerStartAndStopDecode(true);
                } else {
                    currentScanStatus = SCANNER_DECODE_STOP;
                }
            } else if (length == -1) {
                Log.d(TAG, "decode cancelled");
            } else {
                Log.d(TAG, "decode failed");
            }
        }
    }


    /**
     * Repeat modes 1 and 3: stop the decoder, then set the status to "start" so a press during the
     * wait counts as a toggle off, and after scanInterval (longScanInterval in mode 3) restart
     * unless a press has set the status to "stop" or, in mode 3, the key has been released. Other
     * modes stop after one result.
     */
    private void handlerZebraTriggerMode() {
        if (1 == scannerConfig.triggerMode.current
                || 3 == scannerConfig.triggerMode.current) {
            try {
                handlerStartAndStopDecode(false);
                currentScanStatus = SCANNER_DECODE_START;
                long time = scannerConfig.triggerMode.scanInterval;
                if (3 == scannerConfig.triggerMode.current) {
                    time = scannerConfig.triggerMode.longScanInterval;
                }

                RxTimerUtil.timer(time, new RxTimerUtil.IRxNext() {
                    @Override
                    public void doNext(long number) {

                        if (3 == scannerConfig.triggerMode.current && !isScannerKeyPress) {
                            // In mode 3, once the key is released the loop ends and the status
                            // stays stopped.
                            currentScanStatus = SCANNER_DECODE_STOP;
                            return;
                        }
                        if (!currentScanStatus.equals(SCANNER_DECODE_STOP)) {

                            // The status is set to stop first because handlerStartAndStopDecode
                            // skips a start while it reads "start".
                            currentScanStatus = SCANNER_DECODE_STOP;
                            handlerStartAndStopDecode(true);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            handlerStartAndStopDecode(false);
            if (trigMode == 7) {
                trigMode = 0;
            }
        }
    }

    private boolean isHandsFree() {
        return trigMode == 7;
    }

    private boolean isAutoAim() {
        return trigMode == 9;
    }


    /**
     * Decoder events are only logged and change no state.
     */
    @Override
    public void onEvent(int eventCode, int eventData, byte[] data, BarCodeReader reader) {
        Log.d(TAG, "onEvent:" + eventCode);
    }


    /**
     * Decoder errors are only logged and change no state.
     */
    @Override
    public void onError(int errCode, BarCodeReader reader) {
        Log.d(TAG, "onError:" + errCode);
    }

    /**
     * Moves the float view only when the orientation differs from the value stored on
     * IminApplication and the view is showing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged--》newConfig.orientation${newConfig.orientation}");

        if (IminApplication.orientation != newConfig.orientation) {
            IminApplication.orientation = newConfig.orientation;
            if (ScannerFloatView.getInstance(this).isShow()) {
                ScannerFloatView.getInstance(this).updateLocation();
            }
        }
    }

    /**
     * Screen on always calls handlerPower(true); screen off powers down only when a decoder is
     * open, but always hides the float view.
     */
    class ScreenStatusReceiver extends BroadcastReceiver {

        String SCREEN_ON = "android.intent.action.SCREEN_ON";
        String SCREEN_OFF = "android.intent.action.SCREEN_OFF";

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, intent.getAction());
            if (SCREEN_ON.equals(intent.getAction())) {
                handlerPower(true);
            } else if (SCREEN_OFF.equals(intent.getAction())) {
                if (bcr != null) {
                    handlerPower(false);
                }

                ScannerFloatView.getInstance(IminScannerService.this).dismiss();

            }

        }
    }

    /**
     * Answers a CONNECTION_STATUS_ACTION request with CONNECTION_BACK_ACTION, carrying STATUS as
     * an int under CONNECTION_TYPE.
     */
    class ReqConnStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.d(TAG, "ReqConnStatusReceiver intent is " + intent);
            if (action.equals(CONNECTION_STATUS_ACTION)) {
                int connectionStatus = STATUS;
                Intent backIntent = new Intent(CONNECTION_BACK_ACTION);
                backIntent.putExtra(CONNECTION_TYPE, connectionStatus);
                sendBroadcast(backIntent);
                Log.d(TAG, "ReqConnStatusReceiver Connection is " + (connectionStatus == SCANNER_CONNECT));
            }
        }

    }

    /**
     * 监听USB插拔事件
     */
    private class USBReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Only the two known vendor/product pairs are handled; attach and detach of any other
            // USB device are ignored.
            if (usbDevice.getVendorId() == Scanner.TUTINFO_VID && usbDevice.getProductId() == Scanner.TUTINFO_PID
                    || usbDevice.getVendorId() == Scanner.ZEBRA_VID && usbDevice.getProductId() == Scanner.ZEBRA_PID) {
                switch (intent.getAction()) {
                    case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                        Log.d(TAG, "插入USB设备 UsbManager.ACTION_USB_DEVICE_ATTACHED");
                        // initScannerService picks up the new device and loads its config; then
                        // the property, a connection broadcast and STATUS announce the connection.
                        initScannerService();
                        Utils.setProperties(SCANNER_STATUS, "1");
                        Intent connectionIntent = new Intent(Scanner.DEVICE_CONNECTION);
                        sendBroadcast(connectionIntent);

                        STATUS = SCANNER_CONNECT;
                        break;
                    case UsbManager.ACTION_USB_DEVICE_DETACHED:
                        Log.d(TAG, "拔掉USB设备 UsbManager.ACTION_USB_DEVICE_ATTACHED");
                        // Detach stops and drops every USB scanner, not only the removed one,
                        // because both lists are cleared together; the next attach scans all
                        // devices again.
                        Iterator<Scanner> iterator = scanners.listIterator();
                        while (iterator.hasNext()) {
                            Scanner scanner = iterator.next();
                            if (scanner != null) {
                                Log.d(TAG, "scanner stop!");
                                scanner.stop();
                            }
                            iterator.remove();
                        }
                        scannerDevices.clear();
                        STATUS = SCANNER_DISCONNECT;
                        Utils.setProperties(SCANNER_STATUS, "0");
                        EventBus.getDefault().post(new ScannerTypeEvent(ScannerTypeEvent.TYPE_DEVICE_CHANGE));
                        Intent disconnectionIntent = new Intent(Scanner.DEVICE_DISCONNECTION);
                        sendBroadcast(disconnectionIntent);
                        STATUS = SCANNER_DISCONNECT;
                        break;
                }
            }
        }
    }
}
