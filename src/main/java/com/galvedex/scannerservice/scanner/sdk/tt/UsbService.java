/*
 * Finds a USB scan module by the vendor and product ids on Scanner, asks for USB permission, opens
 * the device as a 9600-baud serial port through the usbserial library, and then exchanges
 * checksummed command frames with it. Public ts_scan_* calls build a payload and queue it with
 * _hd_ts_scan_send_cmd_list; the send thread frames each entry and writes it, in queue order,
 * after a one-byte wake write. Incoming USB chunks are queued by mCallback and reassembled by the
 * read thread into standard or 0xFF-headed extended frames. The read thread sends decoded data to
 * the registered TsDataCallBack and stores awaited replies in the shared s_ucRxCmdData buffer. A
 * caller in _hd_ts_wait_reply polls s_eWaitReplyCmd every 5 ms until the read thread clears it, a
 * NAK arrives or the timeout passes. ts_scan_init must run before other calls, because it creates
 * the threads, the product-info holder and the receiver that completes the connection.
 */
package com.galvedex.scannerservice.scanner.sdk.tt;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.galvedex.peripherservice.scanner.sdk.Scanner;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbService extends Service {
    private static final String TAG = "Scan";
    public static final String ACTION_USB_READY = "com.felhr.connectivityservices.USB_READY";
    public static final String ACTION_USB_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    public static final String ACTION_USB_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";
    public static final String ACTION_USB_NOT_SUPPORTED = "com.felhr.usbservice.USB_NOT_SUPPORTED";
    public static final String ACTION_NO_USB = "com.felhr.usbservice.NO_USB";
    public static final String ACTION_USB_PERMISSION_GRANTED = "com.felhr.usbservice.USB_PERMISSION_GRANTED";
    public static final String ACTION_USB_PERMISSION_NOT_GRANTED = "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED";
    public static final String ACTION_USB_DISCONNECTED = "com.felhr.usbservice.USB_DISCONNECTED";
    public static final String ACTION_USB_DEVICE_NOT_WORKING = "com.felhr.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING";
    public static final String ACTION_CDC_DRIVER_NOT_WORKING = "com.felhr.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING";
    public static final int MESSAGE_FROM_SERIAL_PORT = 0;
    public static final int CTS_CHANGE = 1;
    public static final int DSR_CHANGE = 2;
    private static final int BAUD_RATE = 9600;
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private static final String TS_SCAN_VERSION = "1.4.2";
    public final String ts_scan_get_version(){return TS_SCAN_VERSION;};

    private final boolean TSdebuf = false;
    private boolean ts_debuf = false;
    private final String TS_TAG =  "TSUsbUart";
    private final int ProductID = 0X8003;
    private final int VendorID = 0XAF99;
    private final int TS_SCAN_PRODUCT_TYPE = 0;
    public final int ts_scan_get_product_type(){return TS_SCAN_PRODUCT_TYPE;};

    /**
     * Static, so every UsbService instance shares it. When true, decode start and stop are refused
     * unless sign authentication is marked successful, and the connect sequence also queues a
     * sign-auth request.
     */
    static boolean s_uiEnSign;
    /**
     * ts_get_data_fun runs on the read thread with the decoded bytes of a 1D, 2D or reader-auto
     * frame, without the payload's first byte. ts_get_data_config runs on the USB read callback
     * with every raw chunk, before any framing. The return values of both are ignored.
     */
    public interface TsDataCallBack
    {
        public int ts_get_data_fun(byte [] param, byte [] data, int len);
        public int ts_get_data_config(byte [] param, byte [] data, int len);
    }
    /**
     * iscon is 1 after a port has been opened and the module init sequence has run, and 0 when
     * ts_scan_disconnect closes the port.
     */
    public interface TsStateCallBack
    {
        public int ts_scan_state_fun(byte [] param, byte iscon);
    }

    private Context MyContext;
    private IBinder MyBinder = new UsbBinder();
    private UsbManager MyusbManager;
    private UsbDevice MyDevice;
    private UsbDeviceConnection MyConnection;
    /**
     * Assigned by ConnectionThread. While it is null, the raw write paths return -1 or do nothing.
     */
    private UsbSerialDevice MySerialPort;
    private ReadThread rcvTd;
    private SendThread sendTd;
    /**
     * A single worker, so connection attempts run one at a time and never overlap.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Set by the register methods and read by the read thread and the USB callback thread without
     * any locking.
     */
    private TsDataCallBack s_fGetDataFun = null;
    private byte [] s_pGetDataParam = null;
    private TsStateCallBack s_fStateFun = null;
    private byte [] s_pStateParam = null;

    /**
     * Stores the context used for system services, receivers and broadcasts; onCreate replaces it
     * with the service itself when the platform creates the instance.
     */
    public UsbService(Context context) {
        MyContext = context;
    }

    /**
     * One queued command: opcode, status byte, a private copy of the payload and the payload
     * length. pData has at least one byte even when the payload is empty.
     */
    private static class SEND_DATA_LIST_UNIT_T {
        byte [] pData;
        int ucState;
        int usDataLen;
        byte eType;
    };

    /**
     * Static and shared by all instances. Only the private setter writes it, and ts_scan_init
     * resets it to false.
     */
    static boolean s_uiSignIsSucc;

    /**
     * Trigger codes in the module's numbering. _hd_ts_trigger_mode_db_to_se955 and its reverse
     * translate between them and the DB_TRIGGER_MODE_E numbering of the public calls.
     */
    static class CTS_TRIGGER_MODE_E {
        private static final byte TRIGGER_MODE_LEVEL = (0x00);
        private static final byte TRIGGER_MODE_PULSE = (0x02);
        private static final byte TRIGGER_MODE_CONTINUOUS = (0x04);
        private static final byte TRIGGER_MODE_BLINK = (0x07);
        private static final byte TRIGGER_MODE_HOST = (0x08);
        private static final byte TRIGGER_MODE_AUTOSENS = (0x09);
        private static final byte TRIGGER_MODE_KEY_CONTINUOUS = (0x0A);
        private static final byte TRIGGER_MODE_KEY_AUTOSENS = (0x0B);
    };

    /**
     * Public trigger numbering from 0 to 6. DB_TRIGGER_M_MAX is the exclusive bound that
     * ts_scan_set_trigger_mode checks.
     */
    public static class DB_TRIGGER_MODE_E
    {
        private static final byte DB_TRIGGER_M_LEVEL          =  0;
        private static final byte DB_TRIGGER_M_PULSE          =  1;
        private static final byte DB_TRIGGER_M_CONTINUOUS      = 2;
        private static final byte DB_TRIGGER_M_AUTOSENS       =  3;
        private static final byte DB_TRIGGER_M_HOST          =   4;
        private static final byte DB_TRIGGER_M_KEY_CONTINUOUS   = 5;
        private static final byte DB_TRIGGER_M_KEY_AUTOSENS     = 6;
        private static final byte DB_TRIGGER_M_MAX      =         7;
    };

    /**
     * LED modes for ts_scan_set_light_mode, which rejects values at or above DB_LED_S_MAX.
     */
    public static class DB_LED_STATE_E {
        private static final byte DB_LED_S_NORMAL  = 0;
        private static final byte DB_LED_S_ALWAYS_OFF =1;
        private static final byte DB_LED_S_ALWAYS_ON= 2;
        private static final byte DB_LED_S_MAX    =   3;
    };

    public static class MP_BEEP_TYPE_E {
        private static final byte MP_BEEP_T_DEFAULT_PARAM = 0;   // default setting beep
        private static final byte MP_BEEP_T_SETUP_FAIL    = 1;   // param setup failure beep
        private static final byte MP_BEEP_T_MULTI_SETUP   = 2;   // multi param setup beep for del
        private static final byte MP_BEEP_T_DECODE_SUCC   = 3;   // decode success beep
        private static final byte MP_BEEP_T_ACC_FAIL      = 4;   // 禁止标签响（读取无权限信息）
        private static final byte MP_BEEP_T_FACTORY_PARAM = 5;   // 产品生产标定设置参数提示音
        private static final byte MP_BEEP_T_CUSTOMER_USE_0= 6;   // 客户自定义0
        private static final byte MP_BEEP_T_CUSTOMER_USE_1= 7;   // 客户自定义1
        private static final byte MP_BEEP_T_START_UP      = 8;   // 开机完成提示
        private static final byte MP_BEEP_T_SETUP_SUCC    =9;   // 参数设置成功提示音
        private static final byte MP_BEEP_T_NOTSUPPORT_PAY_CODE =10;
        private static final byte MP_BEEP_T_PAY_WEIXIN         =11;// 语音模式，微信支付提示音
        private static final byte MP_BEEP_T_PAY_ZHIFUBAO       =12;// 语音模式，支付宝支付提示音
        private static final byte MP_BEEP_T_MAX           = 13;  // beep idle
    };

    /**
     * Communication modes for ts_scan_set_comm_mode, which rejects values at or above
     * DB_COMM_M_MAX.
     */
    public static class DB_COMM_MODE_E
    {
        private static final byte DB_COMM_M_UART                = 0;
        private static final byte DB_COMM_M_USB_KBW             = 1;
        private static final byte DB_COMM_M_USB_VCOM             = 2;
        private static final byte DB_COMM_M_AUTO_UK             =3;
        private static final byte DB_COMM_M_AUTO_UV             = 4;
        private static final byte DB_COMM_M_WG                  =5;
        private static final byte DB_COMM_M_RS485               =6;
        private static final byte DB_COMM_M_AUTO_UW             =7;
        private static final byte DB_COMM_M_AUTO_UR            =8;
        private static final byte DB_COMM_M_PS2_KBW           =9;
        private static final byte DB_COMM_M_TTDATA           =10;
        private static final byte DB_COMM_M_AUTO_UT         =  11;
        private static final byte DB_COMM_M_AUTO_TW         =  12;
        private static final byte DB_COMM_M_AUTO_TR        =   13;
        private static final byte DB_COMM_M_HID_POS         = 14;
        private static final byte DB_COMM_M_MAX             = 15;
    };

    public static class DB_NFC_OUT_TYPE_E {
        private static final byte DB_NFC_OUT_T_RAW      = 0;
        private static final byte DB_NFC_OUT_T_DEC_INV_DEC  = 1;
        private static final byte DB_NFC_OUT_T_HEX_INV_DEC   = 2;
        private static final byte DB_NFC_OUT_T_HEX_CHAR     = 3;
        private static final byte DB_NFC_OUT_T_HEX_INV_HEX   = 4;
        private static final byte DB_NFC_OUT_T_MAX        =    5;
    };

    static boolean s_uiSignWaitAck = false; //true: 等待模组返回ACK   false: 等待结束

    /**
     * The only thread that sends frames. It drains SendArray in FIFO order, so frames from
     * different callers never interleave on the port. It starts suspended and waits on its own
     * monitor while the queue is empty; _hd_ts_scan_send_cmd_list wakes it through sendresume
     * after each enqueue.
     */
    class SendThread implements Runnable {
        Thread t;
        boolean suspendFlag;
        String name;  // name of thread
        public volatile boolean exit = false;

        SendThread(String threadname) {
            name = threadname;
            t = new Thread(this, name);
            suspendFlag = true;
            t.start(); // Start the thread
        }

        /**
         * Each pass sends at most one entry and then re-arms suspendFlag. The next pass waits only
         * if the queue is empty by then, so a backlog drains without waiting between entries.
         */
        public void run() {
            SEND_DATA_LIST_UNIT_T s_tSendListUnit;
            while (!exit) {
                try {
                    // The inner loop leaves only when sendresume has cleared suspendFlag, so a
                    // spurious wakeup just waits again.
                    if (SendArray.size() == 0) {
                        synchronized(this) {
                            while(suspendFlag) {
                                this.wait();
                            }
                        }
                    } else {
                        // The result of the send is dropped. A caller finds out about a failed
                        // write only when its own reply wait fails.
                        s_tSendListUnit = SendArray.poll();
                        _hd_ts_scan_send_cmd(s_tSendListUnit.eType, (byte) s_tSendListUnit.ucState, s_tSendListUnit.pData, s_tSendListUnit.usDataLen);
                    }
                } catch (InterruptedException e) { }
                sendsuspend();
            }
            Log.d(TAG, "线程 " + name + "exit");
        }
        /**
         * The flag is set before the wakeup, so a thread parked in wait() re-checks exit and
         * leaves the loop instead of waiting again.
         */
        public void exit() {
            exit = true;
            sendresume();
        }
        void sendsuspend() {
            suspendFlag = true;
        }
        synchronized void sendresume() {
            suspendFlag = false;
            notify();
        }
    }
    //串口发送任务
    private final ConcurrentLinkedQueue<SEND_DATA_LIST_UNIT_T> SendArray = new ConcurrentLinkedQueue<>();

    /**
     * Returns the index of the first zero byte, or the array length when there is none. Example:
     * {0x41, 0x42, 0, 0} gives 2, and a buffer with no zero returns its full length.
     */
    private int strlen(byte bytes[]) {
        int i = 0;
        for (i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0x00) return i;
        }
        return i;
    }


    /**
     * Waits up to 500 ms, which is 100 polls of 5 ms, for an ACK frame. Returns 0 on ACK and -1 on
     * NAK or timeout.
     */
    private int _hd_ts_wait_ack() throws InterruptedException{
        return _hd_ts_wait_reply(CTS_CMD_TYPE_E.CMD_TYPE_CMD_ACK,  null , 0, 500);
    }


    /**
     * Reads a one-byte parameter value. It waits up to 500 ms for a PARAM_SEND reply whose stored
     * data must begin with the uslen selector bytes from s_tdata, then puts the byte after them
     * into rdata[0]. Example: ts_scan_get_comm_mode asks for F2 01, and stored reply data F2 01 03
     * gives rdata[0] = 3. At most three bytes are read, so uslen can be at most 2.
     */
    private int _hd_ts_wait_get_param(byte [] s_tdata , int uslen, byte []rdata) throws  InterruptedException{
        byte [] s_tdata2 = new byte[8];
        if(((null == s_tdata) || (0 == uslen)))
        {
            return -1;
        }

        // The wait result is not checked. After a timeout s_tdata2 stays all zero, and the
        // comparison below rejects it, because every caller's selector has a nonzero first byte.
        _hd_ts_wait_reply(CTS_CMD_TYPE_E.CMD_TYPE_PARAM_SEND,s_tdata2 , 3, 500);
        for(int i = 0 ; i < uslen ; i++)
        {
            if(s_tdata2[i] != s_tdata[i])
                return -1;

        }
        rdata[0] = s_tdata2[uslen];
        return 0;

    }


    private void _hd_ts_scan_set_sign_auth_is_succ(boolean is_succ)
    {
        s_uiSignIsSucc = is_succ;
    }

    private boolean _hd_ts_scan_get_sign_auth_is_succ()
    {
        return s_uiSignIsSucc;
    }

    private void _hd_ts_set_printf(boolean is_set)
    {
        ts_debuf = is_set;
    }

    private boolean _hd_ts_get_printf()
    {
        return ts_debuf;
    }

    static private class RN_DEVICE_ADD_T {
        byte [] ucRs485DeviceAdd = new byte[2];
        byte ucRs485WaitCmd;
        byte ucWaitReplyCmd;
    };

    private static class RN_RCV_DATA_LIST_UNIT_T {
        byte [] usdeviceadd = new byte[2];
        byte [] pData;
        int  usDataLen;
    };

    private static class DB_PRODUCT_INFO_T {
        private static final byte  DB_PI_NAME_MAX_LEN =  15 ;
        private static final byte  DB_PI_ID_MAX_LEN   =  15 ;
        private static final byte  DB_PI_DATA_MAX_LEN =  10 ;
        private static final byte  DB_PI_HVER_MAX_LEN  = 15 ;
        private static final byte  DB_PI_FVER_MAX_LEN  = 15 ;
        boolean isValid = false;
        byte [] ucName = new byte[DB_PI_NAME_MAX_LEN + 1];
        byte [] ucId = new byte[DB_PI_ID_MAX_LEN + 1 ];
        byte [] ucDate = new byte[DB_PI_DATA_MAX_LEN + 1 ];
        byte [] ucCutName = new byte[CTS_CMD_TYPE_E.CTS_CMD_MAX_LEN];
        byte [] ucCutID = new byte[CTS_CMD_TYPE_E.CTS_CMD_MAX_LEN];
        byte [] ucCutDate = new byte[CTS_CMD_TYPE_E.CTS_CMD_MAX_LEN];
        byte [] ucHVer = new byte[DB_PI_HVER_MAX_LEN + 1 ];
        byte [] ucFVer = new byte[DB_PI_FVER_MAX_LEN + 1 ];
    };

    /**
     * Guards ts_scan_init and ts_scan_deinit against repeated calls.
     */
    private boolean s_uiInitFinish = false;
    private DB_PRODUCT_INFO_T s_tProductInfo = null;
    //Scanner 串口接口函数
    public final int ts_scan_init() {
        // Calls after the first return 0 and do nothing until ts_scan_deinit clears the flag. Both
        // worker threads are created before any command can be queued. The queues and flags are
        // then reset, and the receiver is registered before findSerialPortDevice requests
        // permission, so the permission reply cannot arrive unheard. The method returns 0 whether
        // or not a device is found.
        if(s_uiInitFinish)
            return  0;
        else
            s_uiInitFinish = true;
        // A new holder starts with isValid false, so the identity getters return -1 until a
        // connect has read the module's information.
        s_tProductInfo = new DB_PRODUCT_INFO_T();
        rcvTd = new ReadThread("接收线程");
        sendTd = new SendThread("发送线程");
        SendArray.clear();
        RecvArray.clear();
        DecodeArray.clear();
        s_uiEnSign = false;
        s_uiSignWaitAck = false;
        s_uiSignIsSucc = false;
        serialPortConnected = false;
        setFilter();
        MyusbManager = (UsbManager) MyContext.getSystemService(Context.USB_SERVICE);
        findSerialPortDevice();
        return 0;
    }

    /**
     * Closes the port without calling the state callback, unregisters the receiver and tells both
     * threads to stop. Each thread finishes its current pass before it exits. Returns 0 also when
     * init never ran.
     */
    public final int ts_scan_deinit() throws InterruptedException {
        if(s_uiInitFinish == false) {
            return 0;
        }
        else
        {
            s_uiInitFinish = false;
            if (serialPortConnected) {
                MySerialPort.close();
                serialPortConnected = false;
            }
            MyContext.unregisterReceiver(usbReceiver);
            rcvTd.exit();
            sendTd.exit();
        }
        return 0;
    }

    /**
     * Clears the connected flag, closes the port and reports state 0. When no port is connected,
     * for example on a second call, it does nothing. The receiver calls it when MyDevice is
     * detached.
     */
    public void ts_scan_disconnect()
    {
        if(serialPortConnected) {
            serialPortConnected = false;
            MySerialPort.close();
            if(s_fStateFun != null)
            {
                (this.s_fStateFun).ts_scan_state_fun(this.s_pStateParam, (byte) 0);
            }
        }
    }


     /**
      * A null callback gives -1 and keeps the previous registration. param is cloned, so later
      * changes to the caller's array are not seen. The clone's first byte is overwritten by each
      * delivered decode frame, and a null param stays null.
      */
     public final int ts_scan_get_data_fun_register(byte [] param,  TsDataCallBack get_fun)
    {
        if(get_fun == null)
            return -1;

        if(param == null)
        {
            s_pGetDataParam = null;
        }
        else
        {
            s_pGetDataParam = param.clone();
        }

        s_fGetDataFun = get_fun;
        return 0;
    }

    //注册上位机接口状态回调函数
    public final int ts_scan_state_fun_register(byte [] param,  TsStateCallBack get_fun)
    {
        // Same null and cloning rules as the data registration. The clone is passed back unchanged
        // on every state report.
        if(get_fun == null)
        {
            return -1;
        }

        if(param == null)
        {
            s_pStateParam = null;
        }
        else
        {
            s_pStateParam = param.clone();
        }
        s_fStateFun = get_fun;

        return 0;
    }

    /**
     * Sends data_in as raw bytes, bypassing the queue, header, checksum and wake byte. Returns -1
     * when no port is open, data_in is null or data_len is 0.
     */
    public final int ts_scan_send(byte[] data_in,  int data_len) throws InterruptedException , IOException{
         return _ts_scan_comm_write(data_in , data_len);
    }

    /**
     * With en_sign set, the command is sent only after sign authentication has succeeded;
     * otherwise the call returns -1 without any I/O. When sent, the result comes from the ACK
     * wait: 0 for ACK, -1 for NAK or no reply within 500 ms.
     */
    public final int ts_scan_decode_start() throws InterruptedException{
        if(ts_scan_get_en_sign())
        {
            if(_hd_ts_scan_get_sign_auth_is_succ())
            {
                if( -1 != _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_START_DECODE ,(byte)0x00 ,null , 0 ))
                    return _hd_ts_wait_ack();
                else
                    return -1;
            }
        }
        else
        {
            if( -1 != _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_START_DECODE ,(byte)0x00 ,null , 0 ))
                return _hd_ts_wait_ack();
            else
                return -1;
        }
        return -1;
    }

    /**
     * Works like ts_scan_decode_start, with the stop opcode and the same sign gate.
     */
    public final int ts_scan_decode_stop() throws InterruptedException {
        if(ts_scan_get_en_sign())
        {
            if(_hd_ts_scan_get_sign_auth_is_succ())
            {
                if( -1 != _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_STOP_DECODE ,(byte)0x00 ,null , 0 ))
                    return _hd_ts_wait_ack();
                else
                    return -1;
            }
        }
        else
        {
            if( -1 != _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_STOP_DECODE ,(byte)0x00 ,null , 0 ))
                return _hd_ts_wait_ack();
            else
                return -1;
        }
        return -1;
    }

    /**
     * Counts heartbeat frames that asked for an ACK. Each connect init resets it to 0.
     */
    private int s_ucHeartbeatCnt = 0;
    public final int ts_scan_get_heartbeat_cnt()
    {
        return  s_ucHeartbeatCnt;
    }

    public final boolean ts_scan_get_en_sign(){
        return s_uiEnSign;
    }

    /**
     * Only stores the flag. It takes effect on the next decode start or stop and on the next
     * connect init. Always returns 0.
     */
    public final int ts_scan_set_en_sign(boolean en_sign)
    {
        s_uiEnSign = en_sign;
        return 0;
    }

    public final boolean ts_scan_get_sign_auth_is_succ()
    {
        return s_uiSignIsSucc;
    }


    /**
     * Requests the revision and waits 500 ms for the revision reply, without keeping its data. 0
     * means the module answered in time.
     */
    public final int ts_scan_get_device_state()throws  InterruptedException{

        if(-1 == _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_REQUEST_REVISION ,(byte)0x00,null , 0))
            return -1;

        if(-1 == _hd_ts_wait_reply(CTS_CMD_TYPE_E.CMD_TYPE_REPLY_REVISION , null , 0 ,500))
            return -1;

        return 0;
    }

    /**
     * 0x00 selects the disable opcode and any other value the enable opcode. The queue result is
     * not checked, so the returned value comes from the ACK wait alone.
     */
    public final int ts_scan_sw(byte is_power) throws  InterruptedException{

        if (is_power == 0x00)
        {
            _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_SCAN_DISABLE, (byte) 0x00,  null,  0);
        }
        else
        {
            _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_SCAN_ENABLE, (byte) 0x00,   null,  0);
        }
        return  _hd_ts_wait_ack();
    }

    /**
     * Accepts 5 to 255 and sends the three-byte payload 00 88 time as a parameter write. The
     * status byte is 0x08 when is_save_eeprom is 0 and 0x00 otherwise; every setter below derives
     * it the same way. Example: time 20 with is_save_eeprom 1 sends 00 88 14 with status 0x00.
     */
    public final int ts_scan_set_one_scan_time(int time, byte is_save_eeprom) throws  InterruptedException{
        byte[] temp = new byte[0x42];
        if (time < 0x05 || time > 0xFF) return -1;
        int mode = (is_save_eeprom == 0x00) ? 0x08 : 0x00;
        temp[0] = 0x00;
        temp[1] = (byte)0x88;
        temp[2] = (byte)( time & 0xFF);
        if ( -1 != _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_PARAM_SEND,(byte)mode ,temp, 0x03 ))
            return _hd_ts_wait_ack();
        else
            return -1;

    }

    /**
     * Requests parameter 0x88 and returns its one-byte value as 0 to 255. Returns -1 if queueing
     * fails, no reply arrives or the reply does not start with the selector.
     */
    public final int ts_scan_get_one_scan_time() throws  InterruptedException{

        byte []specp = new byte[0x42];
        byte [] time = new byte[0x08];
        specp[0] = (byte) (0x88);
        if(-1 == _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_PARAM_REQUEST,(byte)0x00,specp, 0x01 ))
            return -1;

        if(-1 == _hd_ts_wait_get_param(specp , 0x01 , time))
            return -1;

        return (int) time[0] & 0xFF;
    }

    /**
     * Copies the zero-terminated product ID into product_id, cut to len bytes, and returns the
     * number of bytes copied; no terminator is written. Returns -1 until a connect has filled
     * s_tProductInfo. Example: ID "AB12" with len 3 copies "AB1" and returns 3. product_id must
     * hold at least that many bytes.
     */
    public final int ts_scan_get_product_id(byte []product_id , int len){
        if (!s_tProductInfo.isValid)
        {
            return  -1;
        }
        int product_id_len = strlen(s_tProductInfo.ucId);
        if (product_id_len > len)
        {
            product_id_len = len;
        }
        System.arraycopy(s_tProductInfo.ucId, 0, product_id, 0, product_id_len);
        return  product_id_len;
    }

    /**
     * Works like ts_scan_get_product_id but reads ucHVer. The parser stores at most 15 bytes
     * there, so the result is never above 15.
     */
    public final int ts_scan_get_hardware_version(byte []hardware_version , int len){
        if (!s_tProductInfo.isValid)
        {
            return  -1;
        }

        int hardware_version_len = strlen(s_tProductInfo.ucHVer);
        if (hardware_version_len > len)
        {
            hardware_version_len = len;
        }

        System.arraycopy(s_tProductInfo.ucHVer, 0, hardware_version, 0, hardware_version_len);
        return  hardware_version_len;
    }

    /**
     * Same contract, reading ucDate. That field holds at most 10 bytes.
     */
    public final int ts_scan_get_product_date(byte []product_date , int len){
        if (!s_tProductInfo.isValid)
        {
            return  -1;
        }

        int  product_date_len = strlen(s_tProductInfo.ucDate);
        if ( product_date_len > len)
        {
            product_date_len = len;
        }

        System.arraycopy(s_tProductInfo.ucDate, 0, product_date, 0, product_date_len);

        return product_date_len;
    }

    /**
     * Same contract, reading ucCutName. That field holds up to 254 bytes, so len bounds the copy
     * in most cases.
     */
    public final int ts_scan_get_custom_name(byte []custom_name , int len){
        if (!s_tProductInfo.isValid)
        {
            return  -1;
        }

        int custom_name_len = strlen(s_tProductInfo.ucCutName);
        if (custom_name_len > len)
        {
            custom_name_len = len;
        }
        System.arraycopy(s_tProductInfo.ucCutName, 0, custom_name, 0, custom_name_len);
        return custom_name_len;
    }

    /**
     * Same contract, reading ucCutID, which holds up to 254 bytes.
     */
    public final int ts_scan_get_custom_id(byte []custom_id, int len){
        if (!s_tProductInfo.isValid)
        {
            return  -1;
        }

        int custom_id_len = strlen(s_tProductInfo.ucCutID);
        if (custom_id_len > len)
        {
            custom_id_len = len;
        }
        System.arraycopy(s_tProductInfo.ucCutID, 0, custom_id, 0, custom_id_len);
        return custom_id_len;
    }

    /**
     * Same contract, reading ucCutDate, which holds up to 254 bytes.
     */
    public final int ts_scan_get_custom_date(byte []custom_date, int len){
        if (!s_tProductInfo.isValid)
        {
            return  -1;
        }

        int custom_date_len = strlen(s_tProductInfo.ucCutDate);
        if (custom_date_len > len)
        {
            custom_date_len = len;
        }
        System.arraycopy(s_tProductInfo.ucCutDate, 0, custom_date, 0, custom_date_len);
        return  custom_date_len;
    }

    /**
     * Same contract, reading ucName, which holds at most 15 bytes.
     */
    public final int ts_scan_get_product_name(byte []product_name, int len){
        if (!s_tProductInfo.isValid)
        {
            return  -1;
        }

        int  product_name_len = strlen(s_tProductInfo.ucName);
        if (product_name_len > len)
        {
            product_name_len = len;
        }
        System.arraycopy(s_tProductInfo.ucName, 0, product_name, 0, product_name_len);
        return product_name_len;
    }

    /**
     * Same contract, reading ucFVer, which holds at most 15 bytes.
     */
    public final int ts_scan_get_firmware_version(byte []firmware_version, int len){
        if (!s_tProductInfo.isValid)
        {
            return  -1;
        }

        int  firmware_version_len = strlen(s_tProductInfo.ucFVer);
        if (firmware_version_len > len)
        {
            firmware_version_len = len;
        }
        System.arraycopy(s_tProductInfo.ucFVer, 0, firmware_version, 0, firmware_version_len);
        return firmware_version_len;
    }

    /**
     * Writes the name followed by the ID into complex_sn and returns the total length. A field
     * whose first four bytes equal the sn placeholder is left out. If both are left out, the
     * placeholder itself is returned with length 4. Returns -2 when the result does not fit in
     * len. Example: name "AB" and ID "123" with len 8 give "AB123" and 5; with len 4 they give -2.
     */
    public final int ts_scan_get_complex_sn(byte []complex_sn, int len){
        final byte[] sn = {0x4E, 0x55, 0x4C, 0x4C};
        int i = 0, sn_len = 0;
        int  Product_name_len = 0;
        int Product_id_len = 0;
        if (!s_tProductInfo.isValid)
        {
            return  -1;
        }

        Product_name_len = strlen(s_tProductInfo.ucName);
        Product_id_len = strlen(s_tProductInfo.ucId);
        // 项目名称，为 "NULL" 时不计入
        for (i = 0; i < 4; ++i)
        {
            // Only four bytes are compared, so a name that merely begins with the placeholder
            // bytes is left out as well.
            if (s_tProductInfo.ucName[i] != sn[i])
                break;
        }
        if (i >= 4)
            Product_name_len = 0;
        // 产品ID，为 "NULL" 时不计入
        for (i = 0; i < 4; ++i)
        {
            if (s_tProductInfo.ucId[i] != sn[i])
                break;
        }
        if (i >= 4)
            Product_id_len = 0;
        // 总长度
        sn_len = Product_name_len + Product_id_len;
        // This check comes before any copy, so complex_sn is untouched when -2 is returned.
        if (sn_len > len)
        {
            return -2;
        }
        if(Product_name_len > 0) {
            System.arraycopy(s_tProductInfo.ucName, 0, complex_sn, 0, Product_name_len);
        }

        if(Product_id_len > 0) {
            System.arraycopy(s_tProductInfo.ucId, 0, complex_sn, Product_name_len, Product_id_len);
        }

        if ((Product_name_len == 0) && (Product_id_len == 0))
        {
            if (4 > len)
            {
                return -2;
            }
            System.arraycopy(sn, 0, complex_sn, 0, 4);
            sn_len = 4;
        }
        return sn_len;
    }

    //设置触发方式
    public final int ts_scan_set_trigger_mode(byte mode, byte is_save_eeprom) throws InterruptedException {
        // mode must be below 7. It is translated to the module's code, so DB_TRIGGER_M_AUTOSENS
        // (3) goes out as 0x09 in the payload FF 8A 09. A negative mode passes the bound check and
        // goes out as the level code 0x00.
        byte []specp = new byte[0x42];
        int smode = (is_save_eeprom == 0x00) ? 0x08 : 0x00;
        if (mode >= DB_TRIGGER_MODE_E.DB_TRIGGER_M_MAX)
            return -1;


        specp[0] = (byte) 0xFF;
        specp[1] = (byte) 0x8A;
        specp[2] = _hd_ts_trigger_mode_db_to_se955(mode);


        if(-1 != _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_PARAM_SEND ,(byte)smode ,specp , 0x03))
            return _hd_ts_wait_ack();
        else
            return -1;

    }

    //获取已经设置的触发方式
    public final int ts_scan_get_trigger_mode() throws  InterruptedException{

        // Reads parameter 0x8A and maps the module's code back to the public numbering. A code
        // with no case in the mapping, such as TRIGGER_MODE_BLINK (0x07), comes back as
        // DB_TRIGGER_M_LEVEL (0).
        byte [] specp = new byte[0x42];
        byte [] mode = new byte[0x08] ;
        specp[0] = (byte)  0x8A;
        if (-1 == _hd_ts_scan_send_cmd_list( CTS_CMD_TYPE_E.CMD_TYPE_PARAM_REQUEST, (byte) 0x00,specp,  0x01))
            return -1;

        if(-1 != _hd_ts_wait_get_param(specp  , 0x01, mode))
            return  _hd_ts_trigger_mode_se955_to_db(mode[0]);
        else
            return -1;

    }

    //设置通讯方式
    public final int ts_scan_set_comm_mode(byte mode, byte is_save_eeprom) throws InterruptedException{
        // Sends the four-byte payload FF F2 01 mode. mode must be below 15.
        byte []specp = new byte[0x42];
        int smode = (is_save_eeprom == 0x00) ? 0x08 : 0x00;
        if (mode >= DB_COMM_MODE_E.DB_COMM_M_MAX)
            return -1;

        specp[0] = (byte) 0xFF;
        specp[1] = (byte) 0xF2;
        specp[2] = 0x01;
        specp[3] = mode;
        if(-1 != _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_PARAM_SEND ,(byte)smode ,specp , 0x04))
            return _hd_ts_wait_ack();
        else
            return -1;
    }

    //获取已经设置的通讯方式
    public final int ts_scan_get_comm_mode() throws InterruptedException{

        // Uses the two-byte selector F2 01 and returns the stored mode without sign extension.
        byte []specp = new byte[0x42];
        byte [] mode = new byte[0x08] ;
        specp[0] = (byte) 0xF2;
        specp[1] = (byte) 0x01;
        if (-1 == _hd_ts_scan_send_cmd_list( CTS_CMD_TYPE_E.CMD_TYPE_PARAM_REQUEST, (byte) 0x00,specp,  0x02))
            return -1;

        if(-1 != _hd_ts_wait_get_param(specp  , 0x02, mode))
            return 	mode[0] & 0xFF;
        else
            return -1;

    }

    /**
     * Zero sends data byte 0x02 and any other value sends 0x03, in a one-byte USB_KBW_HID_SWITCH
     * command acknowledged within 500 ms.
     */
    public final int ts_scan_kbw_enable(byte enable) throws InterruptedException{

        byte [] data = new byte[0x42];
        if (enable == 0)
            data[0] = 0x02;
        else
            data[0] = 0x03;
        if(-1 != _hd_ts_scan_send_cmd_list( CTS_CMD_TYPE_E.CMD_TYPE_USB_KBW_HID_SWITCH ,(byte) 0x00 , data,  1))
            return _hd_ts_wait_ack();
        else
            return -1;
    }

    //数据表单数据写入
    public final int ts_scan_custom_data_write(byte data[] , int len) throws  InterruptedException{
        // A len above DB_CUSTOM_DATA_MAX_LEN (2048) is cut to 2048, not rejected. CUSTOM_DATA_SAVE
        // goes out as an extended frame, so the payload is not held to the 255-byte standard
        // limit. A len of 0 with null data is accepted and sends an empty record.
        if((len != 0) && (data == null))
            return -1;

        if(-1 != _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_CUSTOM_DATA_SAVE, (byte) 0x00,data, (len > DB_CUSTOM_DATA_MAX_LEN) ?  DB_CUSTOM_DATA_MAX_LEN : len))
            return _hd_ts_wait_ack();

        return  -1;
    }

    //数据表单数据读出
    public final int ts_scan_custom_data_read(byte []data , int len) throws  InterruptedException
    {
		// Asks the module to load its record, then waits 300 ms for the CUSTOM_DATA_SAVE extended
		// frame. Returns the smaller of len and the record size, which is the number of bytes
		// copied into data. A len of 0 returns 0 as soon as the reply arrives.
		if(null == data)
			return -1;
        if(-1 == _hd_ts_scan_send_cmd_list( CTS_CMD_TYPE_E.CMD_TYPE_CUSTOM_DATA_LOAD, (byte)0x00 , null , 0))
            return  -1;

        return  _hd_ts_wait_reply(CTS_CMD_TYPE_E.CMD_TYPE_CUSTOM_DATA_SAVE , data, len ,300);
    }

    //设置补光灯模式
    public final int ts_scan_set_light_mode(byte mode, byte is_save_eeprom) throws InterruptedException {
        // Sends the payload FF F2 02 mode. mode must be below 3.
        byte []specp = new byte[0x42];
        int smode = (is_save_eeprom == 0x00) ? 0x08 : 0x00;
        if (mode >= DB_LED_STATE_E.DB_LED_S_MAX)
            return -1;
        specp[0] = (byte) 0xFF;
        specp[1] = (byte) 0xF2;
        specp[2] = 0x02;
        specp[3] = mode;
        if(-1 != _hd_ts_scan_send_cmd_list( CTS_CMD_TYPE_E.CMD_TYPE_PARAM_SEND,(byte)smode ,specp,  0x04))
            return _hd_ts_wait_ack();
        else
            return -1;
    }

    //读取补光灯模式
    public final int ts_scan_get_light_mode() throws InterruptedException{
        // Uses the selector F2 02 and returns the stored mode, or -1.
        byte []specp = new byte [0x42];
        byte [] mode =new byte[0x08] ;
        specp[0] = (byte) 0xF2;
        specp[1] = (byte) 0x02;
        if (-1 == _hd_ts_scan_send_cmd_list( CTS_CMD_TYPE_E.CMD_TYPE_PARAM_REQUEST, (byte) 0x00,specp,  0x02))
            return -1;

        if(-1 != _hd_ts_wait_get_param(specp  , 0x02, mode))
            return 	mode[0] & 0xFF;
        else
            return -1;
    }


    /**
     * is_success 0 sends data byte 0x01 and any other value sends 0x00, in a one-byte BEEP
     * command.
     */
    public final int ts_scan_beep_play(byte is_success) throws  InterruptedException{

        byte [] specp = new byte[0x42];
        if (is_success == 0)
        {
            specp[0] = 0x01;
        }
        else
        {
            specp[0] = 0x00;
        }

        if(-1 != _hd_ts_scan_send_cmd_list( CTS_CMD_TYPE_E.CMD_TYPE_BEEP ,(byte) 0x00 , specp,  1 ))
            return _hd_ts_wait_ack();
        else
            return -1;
    }


    /**
     * Voice data goes out as an extended PLAY_VOICE_DATA frame. The ACK wait is 5000 ms, which is
     * 1000 polls, instead of the usual 500.
     */
    public final int ts_scan_play_voice(byte [] voice_data, int len) throws InterruptedException
    {
        if(-1 != _hd_ts_scan_send_cmd_list( CTS_CMD_TYPE_E.CMD_TYPE_PLAY_VOICE_DATA ,(byte) 0x00 , voice_data,  len ))
            return _hd_ts_wait_reply(CTS_CMD_TYPE_E.CMD_TYPE_CMD_ACK , null  ,0 ,  5000);
        else
            return -1;
    }


    /**
     * Accepts 1 to 10 bytes and sends 00 F8 14 followed by them. A 4-byte prefix therefore gives a
     * 7-byte payload and a length byte of 11. LONG_PARAM_SEND is not one of the extended opcodes
     * in _hd_ts_scan_send_cmd, so it goes out as a standard frame.
     */
    public final int ts_scan_set_Prefix(byte in_prefix[] ,int in_len , byte is_save_eeprom) throws InterruptedException{
        byte []specp = new byte[0x82];
        int mode = (is_save_eeprom == 0x00) ? 0x08 : 0x00;
        if (in_prefix == null || in_len <= 0 || in_len >10)
            return -1;
        specp[0] = 0x00;
        specp[1] = (byte) 0xF8;
        specp[2] = 0x14;
        System.arraycopy(in_prefix, 0, specp, 3, in_len);

        if(-1 != _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_LONG_PARAM_SEND ,(byte)mode , specp,   0x03 + in_len ))
            return _hd_ts_wait_ack();
        else
            return -1;
    }

    /**
     * The reply arrives as a PARAM_SEND frame. After the parser drops its first data byte, two
     * more bytes are skipped here and the prefix follows. Example: 6 stored reply bytes with len
     * 10 copy 4 prefix bytes and return 4. Two or fewer stored bytes give -1.
     */
    public final int ts_scan_get_Prefix(byte[] prefix, int len) throws InterruptedException{
        byte[] send_data = new byte[0x42];
        int rec_len = 0;
        if (prefix == null || len <= 0)
            return -1;
        send_data[0] = (byte) 0xF8;
        send_data[1] = (byte) 0x14;
        if (-1 == _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_LONG_PARAM_REQUEST, (byte) 0x00, send_data,  0x02))
            return -1;
        byte[] rec_data =new byte[0x40];
        rec_len = _hd_ts_wait_reply(CTS_CMD_TYPE_E.CMD_TYPE_PARAM_SEND, rec_data, 0x40,  500); //接收参数数据长度

        if (rec_len <= 0x02)///数据错误
            return -1;

        rec_len = Math.min(len, rec_len - 2);
        System.arraycopy(rec_data, 2, prefix, 0, rec_len);
        return rec_len;
    }

    /**
     * Uses the same layout as ts_scan_set_Prefix, with 0x15 as the third byte.
     */
    public final int ts_scan_set_Suffix(byte in_suffix[] , int in_len , byte is_save_eeprom) throws InterruptedException{
        byte [] specp = new byte[0x82];
        int mode = (is_save_eeprom == 0x00) ? 0x08 : 0x00;
        if (in_len <= 0 || in_len >10)
            return -1;
        specp[0] = (byte)0x00;
        specp[1] = (byte)0xF8;
        specp[2] = (byte)0x15;
        System.arraycopy(in_suffix, 0, specp, 3, in_len);
        if(-1 != _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_LONG_PARAM_SEND ,(byte)mode ,specp ,  0x03 + in_len ))
            return _hd_ts_wait_ack();
        else
            return -1;
    }

    /**
     * Handles the reply like ts_scan_get_Prefix: skips two bytes and copies at most len bytes.
     */
    public final int ts_scan_get_Suffix(byte []suffix, int len) throws InterruptedException{
        byte [] send_data = new byte[0x42];
        int rec_len = 0;
        if (suffix == null || len <= 0)
            return -1;
        send_data[0] = (byte)0xF8;
        send_data[1] = (byte)0x15;
        if (-1==_hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_LONG_PARAM_REQUEST, (byte)0x00, send_data,   0x02))
            return -1;
        byte[] rec_data = new byte[0x40];
        rec_len = _hd_ts_wait_reply(CTS_CMD_TYPE_E.CMD_TYPE_PARAM_SEND, rec_data, 0x40,  500);
        if (rec_len <= 0x02)
            return -1;
        rec_len = Math.min(len, rec_len - 2);
        System.arraycopy(rec_data, 2, suffix, 0, rec_len);
        return rec_len;
    }

    //设置串口包格式
    public final int ts_scan_set_packet_format(byte packet_format, byte is_save_eeprom) throws InterruptedException{
        // Sends the payload FF EE packet_format. The value is not range checked.
        byte [] specp = new byte[0x42];
        int mode = (is_save_eeprom == 0x00) ? 0x08 : 0x00;
        specp[0] = (byte)0xFF;
        specp[1] = (byte)0xEE;
        specp[2] = packet_format;
        if(-1 != _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_PARAM_SEND ,(byte)mode , specp ,  0x03 ))
            return _hd_ts_wait_ack();
        else
            return -1;
    }

    /**
     * Reads parameter 0xEE and returns it as 0 to 255, or -1.
     */
    public final int ts_scan_get_packet_format() throws  InterruptedException{
        byte []specp = new byte[0x100];
        byte [] packet_format = new byte[0x08];
        specp[0] = (byte) 0xEE;
        if (-1 == _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_PARAM_REQUEST,(byte) 0x00,specp,  0x01))
            return -1;

        if(-1 != _hd_ts_wait_get_param(specp  , 0x01, packet_format))
            return packet_format[0] & 0xFF;
        else
            return -1;
    }

    //设置NFC工作模式
    public final int ts_scan_set_nfc_work_mode(byte is_on_nfc, byte is_save_eeprom) throws InterruptedException{
        // Sends the payload FF F6 28 is_on_nfc, with the value passed through unchecked.
        byte[] specp = new byte[0x42];
        int mode = (is_save_eeprom == 0x00) ? 0x08 : 0x00;
        specp[0] = (byte)0xFF;
        specp[1] = (byte)0xF6;
        specp[2] = 0x28;
        specp[3] = is_on_nfc;
        if(-1 != _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_PARAM_SEND ,(byte)mode, specp ,  0x04 ))
            return _hd_ts_wait_ack();
        else
            return -1;
    }

    //获取NFC工作模式
    public final int ts_scan_get_nfc_work_mode() throws InterruptedException{

        // Uses the selector F6 28 and returns the stored byte as 0 to 255, or -1.
        byte [] specp = new byte[0x42];
        byte [] mode = new byte[0x08];

        specp[0] = (byte)0xF6;
        specp[1] = (byte)0x28;
        if (-1 == _hd_ts_scan_send_cmd_list( CTS_CMD_TYPE_E.CMD_TYPE_PARAM_REQUEST,(byte) 0x00,specp,  0x02 ))
            return -1;

        if(-1 != _hd_ts_wait_get_param(specp  , 0x02, mode))
            return 	mode[0] & 0xFF;
        else
            return -1;
    }

    //设置NFCID格式
    public final int ts_scan_set_nfc_id_format(byte format, byte is_save_eeprom) throws InterruptedException{
        // Sends the payload FF F2 DD format, with the value unchecked.
        byte [] specp = new byte[0x42];
        int mode = (is_save_eeprom == 0x00) ? 0x08 : 0x00;

        specp[0] = (byte)0xFF;
        specp[1] = (byte)0xF2;
        specp[2] = (byte)0xDD;
        specp[3] = format;

        if(-1 != _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_PARAM_SEND ,(byte)mode ,specp ,  0x04 ))
            return _hd_ts_wait_ack();
        else
            return -1;
    }

    //获取当前NFCID格式
    public final int ts_scan_get_nfc_id_format() throws InterruptedException
    {
        // Uses the selector F2 DD and returns the stored byte, or -1.
        byte [] specp = new byte[0x42];
        byte [] mode = new byte[0x08];

        specp[0] = (byte)0xF2;
        specp[1] = (byte)0xDD;
        if (-1 == _hd_ts_scan_send_cmd_list( CTS_CMD_TYPE_E.CMD_TYPE_PARAM_REQUEST,(byte) 0x00,specp,  0x02))
            return -1;

        if(-1 != _hd_ts_wait_get_param(specp  , 0x02, mode))
            return  mode[0] & 0xFF;
        else
            return -1;
    }

    //设置NFC数据格式
    public final int ts_scan_set_nfc_data_format(byte format, byte is_save_eeprom) throws InterruptedException
    {
        // Sends the payload FF F6 31 format, with the value unchecked.
        byte[] specp = new byte[0x42];
        int mode = (is_save_eeprom == 0x00) ? 0x08 : 0x00;

        specp[0] = (byte)0xFF;
        specp[1] = (byte)0xf6;
        specp[2] = (byte)0x31;
        specp[3] = format;
        if(-1 != _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_PARAM_SEND  ,(byte)mode ,specp ,  0x04))
            return _hd_ts_wait_ack();
        else
            return -1;
    }

    //获取NFC数据格式
    public final int ts_scan_get_nfc_data_format() throws InterruptedException{
        // Uses the selector F6 31 and returns the stored byte, or -1.
        byte [] specp = new byte[0x42];
        byte [] mode = new byte[0x08];
        specp[0] = (byte)0xf6;
        specp[1] = (byte)0x31;
        if (-1 == _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_PARAM_REQUEST ,(byte) 0x00, specp,  0x02))
            return -1;

        if(-1 != _hd_ts_wait_get_param(specp  , 0x02, mode))
            return mode[0] & 0xFF;
        else
            return -1;

    }

    //设置NFC读卡块个数
    public final int ts_scan_set_nfc_block_num(byte num, byte is_save_eeprom) throws InterruptedException{
        // Sends the payload FF F6 22 num, with the value unchecked.
        byte [] specp = new byte[0x42];
        int mode = (is_save_eeprom == 0x00) ? 0x08 : 0x00;

        specp[0] = (byte)0xFF;
        specp[1] = (byte)0xF6;
        specp[2] = (byte)0x22;
        specp[3] = num;

        if(-1 != _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_PARAM_SEND ,(byte)mode ,specp ,  0x04 ))
            return _hd_ts_wait_ack();
        else
            return -1;
    }

    //获取NFC读卡块个数
    public final int ts_scan_get_nfc_block_num() throws InterruptedException{

        // Uses the selector F6 22 and returns the stored byte, or -1.
        byte [] specp = new byte[0x42];
        byte [] mode = new byte[0x08];
        specp[0] = (byte)0xF6;
        specp[1] = (byte)0x22;

        if (-1 == _hd_ts_scan_send_cmd_list( CTS_CMD_TYPE_E.CMD_TYPE_PARAM_REQUEST, (byte)0x00, specp, 0x02 ))
            return -1;

        if(-1 != _hd_ts_wait_get_param(specp  , 0x02, mode))
            return mode[0] & 0xFF;
        else
            return -1;

    }

    //设置NFC读卡密钥类型
    public final  int ts_scan_set_nfc_key_type(byte type, byte is_save_eeprom) throws InterruptedException{

        // Sends the payload FF F6 23 type, with the value unchecked.
        byte [] specp = new byte[0x42];
        int mode = (is_save_eeprom == 0x00) ? 0x08 : 0x00;

        specp[0] = (byte)0xFF;
        specp[1] = (byte)0xF6;
        specp[2] = (byte)0x23;
        specp[3] = type;

        if( -1 != _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_PARAM_SEND ,(byte)mode ,specp ,  0x04 ))
            return _hd_ts_wait_ack();
        else
            return -1;
    }

    //获取当前的NFC密钥类型
    public final int ts_scan_get_nfc_key_type() throws InterruptedException{

        // Uses the selector F6 23 and returns the stored byte, or -1.
        byte [] specp = new byte[0x42];
        byte [] mode = new byte[0x08];
        specp[0] = (byte) 0xF6;
        specp[1] = (byte) 0x23;
        if ( -1 == _hd_ts_scan_send_cmd_list( CTS_CMD_TYPE_E.CMD_TYPE_PARAM_REQUEST,(byte) 0x00,specp,  0x02))
            return -1;

        if(-1 != _hd_ts_wait_get_param(specp  , 0x02, mode))
            return mode[0] & 0xFF;
        else
            return -1;
    }


    //设置MF1 KEYA
    public final  int ts_scan_set_nfc_key_a(byte [] key, int len, byte is_save_eeprom) throws InterruptedException{
        // Requires exactly DB_NFC_KEY_LEN (6) bytes and sends FF F8 01 followed by the key, 9
        // bytes in all, as a standard frame.
        byte specp [] = new byte[0x82];
        int mode = (is_save_eeprom == 0x00) ? 0x08 : 0x00;
        if (key == null || len != DB_NFC_KEY_LEN)

            return -1;
        specp[0] = (byte)0xFF;
        specp[1] = (byte)0xF8;
        specp[2] = (byte)0x01;
        System.arraycopy(key, 0, specp, 3, len);

        if(-1 != _hd_ts_scan_send_cmd_list( CTS_CMD_TYPE_E.CMD_TYPE_LONG_PARAM_SEND, (byte)mode,specp,  0x03 + len))
            return _hd_ts_wait_ack();
        else
            return -1;
    }
    /**
     * Handles the reply like ts_scan_get_Prefix. Two bytes after the dropped first byte are
     * skipped, and at most len key bytes are copied.
     */
    public final int ts_scan_get_nfc_key_a(byte[] key, int len) throws InterruptedException{
        byte send_data [] = new byte[0x42];
        int rec_len = 0;
        if (key == null || len <= 0)
            return -1;
        send_data[0] = (byte)0xF8;
        send_data[1] = (byte)0x01;
        if (-1 == _hd_ts_scan_send_cmd_list( CTS_CMD_TYPE_E.CMD_TYPE_LONG_PARAM_REQUEST, (byte)0x00, send_data,  0x02))
            return -1;
        byte[] rec_data = new byte[0x40] ;
        rec_len = _hd_ts_wait_reply(CTS_CMD_TYPE_E.CMD_TYPE_PARAM_SEND, rec_data, 0x40,  500); //接收参数数据长度
        if (rec_len <= 0x02) ///数据错误
            return -1;
        rec_len = Math.min(len, rec_len - 2);
       System.arraycopy(rec_data, 2, key, 0, rec_len);
        return rec_len;
    }

    //设置MF1 KEYB
    public final int ts_scan_set_nfc_key_b(byte [] key, int len, byte is_save_eeprom) throws InterruptedException{

        // Same rules as ts_scan_set_nfc_key_a, with 0x02 as the third payload byte.
        byte[] specp = new byte[0x82];
        int mode = (is_save_eeprom == 0x00) ? 0x08 : 0x00;
        if (key == null || len != DB_NFC_KEY_LEN)

            return -1;
        specp[0] = (byte)0xFF;
        specp[1] = (byte)0xF8;
        specp[2] = (byte)0x02;
        System.arraycopy(key, 0, specp, 3, len);

        if(-1 != _hd_ts_scan_send_cmd_list( CTS_CMD_TYPE_E.CMD_TYPE_LONG_PARAM_SEND, (byte)mode,specp,  0x03 + len))
            return _hd_ts_wait_ack();
        else
            return -1;
    }

    /**
     * Same reply handling as ts_scan_get_nfc_key_a, for selector F8 02.
     */
    public final int ts_scan_get_nfc_key_b(byte []key, int len) throws InterruptedException{

        byte [] send_data = new byte[0x42];
        int rec_len = 0;
        if (key == null || len <= 0)
            return -1;
        send_data[0] = (byte)0xF8;
        send_data[1] = (byte)0x02;
        if (-1 == _hd_ts_scan_send_cmd_list( CTS_CMD_TYPE_E.CMD_TYPE_LONG_PARAM_REQUEST, (byte)0x00, send_data,  0x02))
            return -1;
        byte[] rec_data = new byte[0x40];
        rec_len = _hd_ts_wait_reply(CTS_CMD_TYPE_E.CMD_TYPE_PARAM_SEND, rec_data, 0x40,  500); //接收参数数据长度
        if (rec_len <= 0x02) ///数据错误
            return -1;
        rec_len = Math.min(len, rec_len - 2);
        System.arraycopy(rec_data, 2, key, 0, rec_len);
        return rec_len;
    }


    /**
     * Sends the block number and waits 300 ms for the NFC reply frame, whose whole payload is
     * stored. Returns min(len, payload length), or -1 on failure.
     */
    public final int ts_scan_nfc_cmd_read_data(byte num , byte[] data, int len) throws InterruptedException{
        byte [] specp = new byte[0x42];
        if (data == null)
            return -1;
        specp[0] = num;

        if(-1 == _hd_ts_scan_send_cmd_list( CTS_CMD_TYPE_E.CMD_TYPE_NFC_NXP_READ, (byte) 0x00, specp,  1))
            return  -1;

        return  _hd_ts_wait_reply(CTS_CMD_TYPE_E.CMD_TYPE_NFC_NXP_REPLY , data , len ,300);

    }

    /**
     * Accepts only a 16-byte block. Any other length, or null data, gives -1 without sending
     * anything.
     */
    public final int ts_scan_nfc_block_data_write(byte [] data, int len)
        throws  InterruptedException
    {
        if (DB_NFC_BLOCK_DATA_LEN == len && (data != null))
        {
            if(-1 != _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_NFC_NXP_WRITE, (byte) 0x00, data,  len))
                return _hd_ts_wait_ack();
            else
                return -1;
        }
        return -1;
    }

    //设置NFC写卡权限
    public final int ts_scan_set_nfc_en_write_ctrl(byte is_enable, byte is_save_eeprom) throws InterruptedException{

        // Sends the payload FF F6 53 is_enable, with the value unchecked.
        byte[] specp = new byte[0x42];
        int mode = (is_save_eeprom == 0x00) ? 0x08 : 0x00;
        specp[0] = (byte) 0xff;
        specp[1] = (byte) 0xf6;
        specp[2] = (byte) 0x53;
        specp[3] = is_enable;
        if(-1 != _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_PARAM_SEND ,(byte)mode ,specp ,  0x04 ))
            return _hd_ts_wait_ack();
        else
            return -1;
    }


    /**
     * Uses the selector F6 53 and returns the stored byte, or -1.
     */
    public final int ts_scan_get_nfc_en_write_ctrl() throws InterruptedException
    {
        byte[] specp = new byte[0x42];
        byte[] is_enable = new byte[0x08];
        specp[0] = (byte)0xf6;
        specp[1] = (byte)0x53;

        if(-1 == _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_PARAM_REQUEST ,(byte)0x00 ,specp ,  0x02 ))
            return -1;

        if(-1 != _hd_ts_wait_get_param(specp  , 0x02, is_enable))
            return is_enable[0] & 0xFF;
        else
            return -1;

    }
    //修改MF1 秘钥内容
    /************************************************************/
    /*      keytype [IN]:密码类型
    */
    /*【0】：OLD_KEY_A
    */
    /*【1】：OLD_KEY_B
    */
    /*【2】：ALL_KEY(新旧KEY一起修改)
    */
    /*key [IN]:修改内容
    */
    /*key_len [IN]:数据长度,密码类型为0或者1的情况下, 数据长度为6.
    */
    /*密码类型为2的情况下, 数据长度为12(6个新KEY+6个旧KEY).
    */
    /* 返回0：成功；返回-1：失败*/
    /************************************************************/
    public final int ts_scan_nfc_change_mf1_key(byte keytype, byte[] key, int key_len) throws InterruptedException
    {
        byte [] send_data = new byte[0x42];
        if (keytype <= 2 && key != null)
        {
            if ((keytype == 0x00 && key_len != 6) || (keytype == 0x01 && key_len != 6) || (keytype == 0x02 && key_len != 12))
                return -1;
            send_data[0] = keytype;
            System.arraycopy(key, 0, send_data, 1, key_len);
            // The payload is keytype followed by the key, so a 12-byte change sends 13 bytes and a
            // 6-byte change sends 7.
            if(-1 != _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_NFC_NXP_KEY, (byte) 0x00, send_data,  1 + key_len))
                return _hd_ts_wait_ack();
        }
        return -1;
    }

    /**
     * Waits 300 ms for one status byte and returns it as 0 to 255. A reply with an empty payload
     * leaves num[0] at 0, so it returns 0.
     */
    public final int ts_scan_decode_status_request()throws InterruptedException
    {
        byte [] num = new byte[0x42];
        int ret = 0;
        if (-1 == _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_REQUEST_DECODE_STATUS, (byte) 0x00, null, 0))
            return -1;
        ret = _hd_ts_wait_reply(CTS_CMD_TYPE_E.CMD_TYPE_REPLY_DECODE_STATUS, num, 1, 300);
        if(ret != -1)
        return (int)num[0] & 0xFF;
        else
            return ret;
    }

    /**
     * Reply data is filled by the read thread for the awaited opcodes and copied out by a caller
     * in _hd_ts_wait_reply. The buffer is static, so all instances share it.
     */
    private static final byte[] s_ucRxCmdData = new byte[CTS_CMD_TYPE_E.CTL_COMM_RX_MAX_LEN];   //EN 线程1
    /**
     * Written together with the data. It is reset to 0 when each wait starts.
     */
    private volatile int s_uiRxCmdDataLen = 0;     //EN 线程1
    /**
     * The wait handshake. It holds the awaited opcode while a wait runs. The read thread writes
     * CTS_WAIT_CMD_NULL on a match, or CMD_TYPE_CMD_NAK when a NAK arrives during an ACK wait. It
     * is volatile so the polling caller sees the change.
     */
    private volatile byte s_eWaitReplyCmd = CTS_CMD_TYPE_E.CTS_WAIT_CMD_NULL; //EN 线程1

    /**
     * Arms the handshake and then polls every 5 ms. The poll count is the timeout divided by 5 and
     * rounded up: 500 gives 100, 300 gives 60, 5000 gives 1000, and 0 gives none, so it fails at
     * once. On a match it returns 0 when out_len is 0; otherwise it copies and returns
     * min(out_len, received length). There is one handshake slot, so only one wait may run at a
     * time. Every exit after arming leaves the slot at CTS_WAIT_CMD_NULL.
     */
    private int _hd_ts_wait_reply(byte ucCmdType,byte[] out_data, int out_len,  int timeout) throws  InterruptedException{
        int timeout_count = 0;

        if ((out_len != 0) && (out_data == null))
        {
            return -1;
        }
        // 每 5ms 检查一次应答
        timeout_count = ((timeout + 5) - 1) / 5;
        // Clearing the length first means a matched reply with no data reports 0 instead of the
        // previous reply's length.
        s_uiRxCmdDataLen = 0;
        // Armed after the request has been queued. The send thread writes the wake byte and pauses
        // 50 ms before the frame itself.
        s_eWaitReplyCmd = ucCmdType;
        while ((timeout_count--) > 0)
        {
            if (CTS_CMD_TYPE_E.CTS_WAIT_CMD_NULL == s_eWaitReplyCmd)
            {
                if (out_len == 0)
                {
                    return 0;
                }
                // The read thread stores data and length before it clears the opcode, so the
                // length read here belongs to the matched frame.
                if (s_uiRxCmdDataLen < out_len)
                    out_len = s_uiRxCmdDataLen;
                if (out_data != null)
                {
                    System.arraycopy(s_ucRxCmdData, 0, out_data , 0, out_len);
                }
                return out_len;
            }
            else if (CTS_CMD_TYPE_E.CMD_TYPE_CMD_NAK == s_eWaitReplyCmd)
            {
                s_eWaitReplyCmd = CTS_CMD_TYPE_E.CTS_WAIT_CMD_NULL;
                return -1;
            }

            Thread.sleep(5);
        }
        s_eWaitReplyCmd = CTS_CMD_TYPE_E.CTS_WAIT_CMD_NULL;
        return -1;
    }

    /**
     * Requests the identity block with selector F4 07 and waits up to 1000 ms for the PARAM_SEND
     * reply, copying at most 4095 bytes. It then parses label-and-value lines into a new
     * DB_PRODUCT_INFO_T. Each value runs from just after its label to the next CR LF, and an empty
     * value is stored as the four-byte sn placeholder. A missing label leaves its field all zero,
     * which the getters report as length 0. If the request fails, the previous s_tProductInfo is
     * kept.
     */
    private int _hd_ts_get_product_all_info() throws InterruptedException {
        int rec_len = 4096;
        byte [] specp = new byte[4096];
        final byte[] sn = {0x4E, 0x55, 0x4C, 0x4C};
        int info_len = 2;
        int pos;
        int field_len;
        byte [] field;
        int end;
        specp[0] = (byte) 0xF4;
        specp[1] = (byte) 0x07;
        if (-1 == _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_PARAM_REQUEST, (byte) 0x00, specp, 0x02))
            return -1;

        if (-1 == _hd_ts_wait_reply(CTS_CMD_TYPE_E.CMD_TYPE_PARAM_SEND, specp, 4095, 1000))
            return -1;

        // The length the read thread recorded for this reply. It replaces 4096 as the end of the
        // data to parse.
        int reply_len = _hd_ts_get_wait_reply_len();
        if (reply_len <= 4096)
            rec_len = reply_len;

        // A fresh holder means no field from an earlier connection survives the parse.
        s_tProductInfo = new DB_PRODUCT_INFO_T();

        // 每项信息以 "\r\n" 结尾，内容为空时填 "NULL"
        pos = strstr(specp, "Product Name:".getBytes());
        if (pos >= 0)
        {
            // Counts the bytes from the end of the label to the end of the reply; "Product Name:"
            // is 13 characters, which sets both offsets. Example: the label at 0 in a 40-byte
            // reply leaves a 27-byte field.
            field_len = rec_len - 13 - pos;
            field = new byte[field_len];
            System.arraycopy(specp, pos + 13, field, 0, field_len);
            end = strstr(field, "\r\n".getBytes());
            // info_len starts at 2 and grows by each stored value, so the values together can use
            // at most 1022 bytes. A value that would go past that is skipped.
            if (end >= 0 && 1024 >= info_len + end)
            {
                // end 0 means the CR LF follows the label directly, so the value is empty and the
                // placeholder is stored instead.
                if (end == 0)
                    System.arraycopy(sn, 0, s_tProductInfo.ucName, 0, 4);
                else
                    _hd_ts_copy_info_field(field, end, s_tProductInfo.ucName);
                info_len += end;
            }
        }

        pos = strstr(specp, "Product ID:".getBytes());
        if (pos >= 0)
        {
            field_len = rec_len - 11 - pos;
            field = new byte[field_len];
            System.arraycopy(specp, pos + 11, field, 0, field_len);
            end = strstr(field, "\r\n".getBytes());
            if (end >= 0 && 1024 >= info_len + end)
            {
                if (end == 0)
                    System.arraycopy(sn, 0, s_tProductInfo.ucId, 0, 4);
                else
                    _hd_ts_copy_info_field(field, end, s_tProductInfo.ucId);
                info_len += end;
            }
        }

        pos = strstr(specp, "Product Date:".getBytes());
        if (pos >= 0)
        {
            field_len = rec_len - 13 - pos;
            field = new byte[field_len];
            System.arraycopy(specp, pos + 13, field, 0, field_len);
            end = strstr(field, "\r\n".getBytes());
            if (end >= 0 && 1024 >= info_len + end)
            {
                if (end == 0)
                    System.arraycopy(sn, 0, s_tProductInfo.ucDate, 0, 4);
                else
                    _hd_ts_copy_info_field(field, end, s_tProductInfo.ucDate);
                info_len += end;
            }
        }

        pos = strstr(specp, "Custom Name:".getBytes());
        if (pos >= 0)
        {
            field_len = rec_len - 12 - pos;
            field = new byte[field_len];
            System.arraycopy(specp, pos + 12, field, 0, field_len);
            end = strstr(field, "\r\n".getBytes());
            if (end >= 0 && 1024 >= info_len + end)
            {
                if (end == 0)
                    System.arraycopy(sn, 0, s_tProductInfo.ucCutName, 0, 4);
                else
                    _hd_ts_copy_info_field(field, end, s_tProductInfo.ucCutName);
                info_len += end;
            }
        }

        pos = strstr(specp, "Custom ID:".getBytes());
        if (pos >= 0)
        {
            field_len = rec_len - 10 - pos;
            field = new byte[field_len];
            System.arraycopy(specp, pos + 10, field, 0, field_len);
            end = strstr(field, "\r\n".getBytes());
            if (end >= 0 && 1024 >= info_len + end)
            {
                if (end == 0)
                    System.arraycopy(sn, 0, s_tProductInfo.ucCutID, 0, 4);
                else
                    _hd_ts_copy_info_field(field, end, s_tProductInfo.ucCutID);
                info_len += end;
            }
        }

        pos = strstr(specp, "Custom Date:".getBytes());
        if (pos >= 0)
        {
            field_len = rec_len - 12 - pos;
            field = new byte[field_len];
            System.arraycopy(specp, pos + 12, field, 0, field_len);
            end = strstr(field, "\r\n".getBytes());
            if (end >= 0 && 1024 >= info_len + end)
            {
                if (end == 0)
                    System.arraycopy(sn, 0, s_tProductInfo.ucCutDate, 0, 4);
                else
                    _hd_ts_copy_info_field(field, end, s_tProductInfo.ucCutDate);
                info_len += end;
            }
        }

        pos = strstr(specp, "Hardware version:".getBytes());
        if (pos >= 0)
        {
            field_len = rec_len - 17 - pos;
            field = new byte[field_len];
            System.arraycopy(specp, pos + 17, field, 0, field_len);
            end = strstr(field, "\r\n".getBytes());
            if (end >= 0 && 1024 >= info_len + end)
            {
                if (end == 0)
                    System.arraycopy(sn, 0, s_tProductInfo.ucHVer, 0, 4);
                else
                    _hd_ts_copy_info_field(field, end, s_tProductInfo.ucHVer);
                info_len += end;
            }
        }

        pos = strstr(specp, "Firmware version:".getBytes());
        if (pos >= 0)
        {
            field_len = rec_len - 17 - pos;
            field = new byte[field_len];
            System.arraycopy(specp, pos + 17, field, 0, field_len);
            end = strstr(field, "\r\n".getBytes());
            if (end >= 0 && 1024 >= info_len + end)
            {
                if (end == 0)
                    System.arraycopy(sn, 0, s_tProductInfo.ucFVer, 0, 4);
                else
                    _hd_ts_copy_info_field(field, end, s_tProductInfo.ucFVer);
            }
        }

        // Set even when some labels were missing, because those fields then read as empty strings.
        s_tProductInfo.isValid = true;
        return 0;
    }

    /**
     * Copies at most dest.length - 1 bytes, so the last byte of the zero-filled destination stays
     * 0 and strlen finds the end. Example: a 20-byte value written into the 16-byte ucName keeps
     * 15 bytes.
     */
    private void _hd_ts_copy_info_field(byte[] field, int len, byte[] dest)
    {
        System.arraycopy(field, 0, dest, 0, Math.min(len, dest.length - 1));
    }

    private byte[] _hd_ts_get_wait_reply_data()
    {
        return s_ucRxCmdData;
    }

    private int _hd_ts_get_wait_reply_len()
    {
        return s_uiRxCmdDataLen;
    }

    // 返回 sub 在 src 中第一次出现的位置，未找到返回 -1
    private int strstr(byte[] src, byte[] sub)
    {
        // Searches the whole src array, not only the received part, for the first occurrence of
        // sub. Returns -1 when sub is longer than src or no match exists. Example: searching CR LF
        // in "AB\r\nC" returns 2.
        int src_len = src.length;
        int sub_len = sub.length;
        if (src_len < sub_len)
            return -1;
        for (int i = 0; i < src_len; i++)
        {
            if (src[i] == sub[0])
            {
                // A match that starts this late cannot fit sub, and later starts cannot either, so
                // the search ends here.
                if (i > src_len - sub_len)
                    return -1;
                int j = i;
                while (j < i + sub_len && src[j] == sub[j - i])
                    j++;
                if (j >= i + sub_len)
                    return i;
            }
        }
        return -1;
    }

    /**
     * Opcodes, frame offsets and size limits of the module protocol. A standard frame is length,
     * opcode, source, status, data and a two-byte checksum; its length byte counts the four header
     * bytes plus the data. An extended frame starts with 0xFF and has a seven-byte header with a
     * 16-bit length and a repeated opcode.
     */
    static class CTS_CMD_TYPE_E {
        private static final byte CMD_TYPE_PRODUCE_INFO_SEND	= (byte)0xB1;     // 设置产品信息 主机－>模组
        private static final byte CMD_TYPE_LONG_PARAM_REQUEST	= (byte)0xA0;     // 获取长包参数
        private static final byte CMD_TYPE_LONG_PARAM_SEND		= (byte)0xA1;     // 设置长包参数
        private static final byte CMD_TYPE_REPLY_DECODE_STATUS	= (byte)0xA8;     //
        private static final byte CMD_TYPE_REQUEST_DECODE_STATUS= (byte)0xA9;     //
        private static final byte CMD_TYPE_NFC_NXP_READ			= (byte)0xA5;     // NFC
        private static final byte CMD_TYPE_NFC_NXP_REPLY		= (byte)0xA6;     // NFC
        private static final byte CMD_TYPE_NFC_NXP_WRITE		= (byte)0xA7;     // NFC
        private static final byte CMD_TYPE_NFC_NXP_KEY		=(byte)0xAA;     // NFC
        /// 通用
        private static final byte CMD_TYPE_AIM_OFF				= (byte)0xC4;     //  给出停止NFC/条码识别指令
        private static final byte CMD_TYPE_DECODE_2D			= (byte)0xF4;     // 二维解码后发送到上位机的数据包类型
        private static final byte CMD_TYPE_DECODE_1D			= (byte)0xF3;     // 一维解码后发送到上位机的数据包类型
        private static final byte CMD_TYPE_READER_AUTO          = (byte)0xF5;
        private static final byte CMD_TYPE_PARAM_REQUEST	   = (byte)0xC7;     // 获取模组该系列参数
        private static final byte CMD_TYPE_PARAM_SEND		   =(byte)0xC6;     // 设置模组该系列参数
        //工厂校验对比
        private static final byte CMD_TYPE_FACTORY_CHECK_INFO  =(byte)0x91;
        //通用
        private static final byte CMD_TYPE_CMD_NAK		   =(byte)0xD1;     // 上行 否定应答
        private static final byte CMD_TYPE_CMD_ACK		   =(byte)0xD0;     //上行模组反馈，正常通信应答
        private static final byte CMD_TYPE_HEARTBEAT	   = 0x50;     // 心跳包，上行
        private static final byte CMD_TYPE_HEARTBEAT_NEED_ACK=0x51;     // 心跳包，上行
        private static final byte CMD_TYPE_USB_KBW_HID_SWITCH= 0x54;     // 用于电脑端判断当前USB是KBW还是HID
        private static final byte CMD_TYPE_SIGN_AUTH_REQUEST   =(byte)0x57;
        private static final byte CMD_TYPE_SCAN_DISABLE	   = (byte)0xEA;
        private static final byte CMD_TYPE_SCAN_ENABLE		    =(byte)0xE9;
        private static final byte CMD_TYPE_BEEP				    =(byte)0xE6;
        private static final byte CMD_TYPE_CFG_PARAM_SEND		= (byte)0xFC;     // 关于是否加密的配置
        //数据传输
        private static final byte CMD_TYPE_REPLY_REVISION		=(byte)0xA4;
        private static final byte CMD_TYPE_REQUEST_REVISION	=(byte)0xA3;
        private static final byte CMD_TYPE_CUSTOM_DATA_SAVE	    =(byte)0x97;     //
        private static final byte CMD_TYPE_CUSTOM_DATA_LOAD	    =(byte)0x98;     //
        private static final byte CMD_TYPE_REQUEST_DECODE_DATA	=(byte)0x90;
        private static final byte CMD_TYPE_SEND_FLASH_DECODE_DATA=(byte)0xB0;     // 上传flash中保存的数据
        private static final byte CMD_TYPE_SCAN_UNLOCK           =(byte)0x92;
        private static final byte CMD_TYPE_SCAN_LOCK_KEY_SEND    =(byte)0x93;
        private static final byte CMD_TYPE_SCAN_LOCK_KEY_REQUEST =(byte)0x94;
        private static final byte CMD_TYPE_SCAN_LOCK_KEY_CHANGE  =(byte)0x95;
        private static final byte CMD_TYPE_PLAY_VOICE_SUCC_RECEIPT=(byte)0x81;     //  扫码成功按收款码  cmd：0x80
        private static final byte CMD_TYPE_PLAY_VOICE_SUCC_REFUND	=(byte)0x82;     //  扫码成功按退款码  cmd：0x80
        private static final byte CMD_TYPE_PLAY_VOICE_PAY_CODE		=(byte)0x83;     //  收款码      cmd：0x80
        private static final byte CMD_TYPE_PLAY_VOICE_INPUT_PASSCODE=(byte)0x84;     //  输入密码     cmd：0x80
        private static final byte CMD_TYPE_PLAY_VOICE_REFUND_SUCC	=(byte)0x85;     //  退款成功     cmd：0x80
        private static final byte CMD_TYPE_PLAY_VOICE_PAY_FAIL		 =(byte)0x86;
        private static final byte CMD_TYPE_PLAY_VOICE_DATA			 = (byte)0x80;     // 预读语音 主机->模组
        private static final byte CMD_TYPE_STOP_DECODE		 =(byte)0xE5;       // 停止解码
        private static final byte CMD_TYPE_START_DECODE		 =(byte)0xE4;       // 开始解码
        private static final byte CMD_TYPE_CFG_MQTT_PORT      =(byte)0x60;
        private static final byte CMD_TYPE_CFG_MQTT_ADD       =(byte)0x62;
        private static final byte CMD_TYPE_CFG_MQTT_NAME      =(byte)0x64;
        private static final byte CMD_TYPE_CFG_MQTT_ACCOUNT   =(byte)0x66;
        private static final byte CMD_TYPE_CFG_MQTT_PASSWORD  =(byte)0x68;
        private static final byte CMD_TYPE_GET_MQTT_PORT      =(byte)0x61;
        private static final byte CMD_TYPE_GET_MQTT_ADD       = (byte)0x63;
        private static final byte CMD_TYPE_GET_MQTT_NAME      =(byte)0x65;
        private static final byte CMD_TYPE_GET_MQTT_ACCOUNT   =(byte)0x67;
        private static final byte CMD_TYPE_GET_MQTT_PASSWORD  =(byte)0x69;

        //数据长度
        private static final int CTS_CMD_DATA_START_INDEX =    4;
        /**
         * The send path also writes the value of CTS_CMD_DATA_START_INDEX, 4, into the source byte
         * of outgoing frames. Received frames must carry 0 there.
         */
        private static final int CTS_CMD_EXT_DATA_START_INDEX = 7;
        private static final int CTS_CMD_SOURCE_INDEX      =      2;
        private static final int CTS_CMD_OPCODE_INDEX=1;
        private static final int CTS_CMD_STATUS_INDEX=3;
        private static final int CTS_CMD_LEN_INDEX=	 0;


        //长包数据范围
        private static final int CTS_CMD_EXT_OPCODE2_INDEX=	4;
        /**
         * Extended layout: 0xFF marker, opcode, length high, length low, opcode again, source,
         * status, then data at offset 7.
         */
        private static final int CTS_CMD_EXT_SOURCE_INDEX =	5;
        private static final int CTS_CMD_EXT_STATUS_INDEX =	6;
        private static final int CTS_CMD_EXT_LEN1_INDEX     =	0;
        private static final int CTS_CMD_EXT_OPCODE1_INDEX	=	 1;
        private static final int CTS_CMD_EXT_LEN2_H_INDEX	=	 2;
        private static final int CTS_CMD_EXT_LEN2_L_INDEX   =  3;

        /**
         * Each minimum adds the two checksum bytes to its header: 4 + 2 = 6 for standard frames
         * and 7 + 2 = 9 for extended ones.
         */
        private static final int CTS_CMD_HEAD_LEN 				=     4 ; ///<  命令头长度
        private static final int CTS_CMD_MIN_LEN  				  =   6;
        private static final int CTS_CMD_EXT_HEAD_LEN               =	7;
        private static final int CTS_CMD_EXT_MIN_LEN	=	9;
        private static final int CTS_CMD_MAX_LEN 				= 255;

        /**
         * Upper bound for both the receive reassembly buffer and a single queued payload.
         */
        private static final int CTL_COMM_RX_MAX_LEN			=		0xF800; /**< 接收数据buf*/
        private static final int CTS_DECODE_DATA_LEN            =   0XF800;

        private static final byte RN_CMD_FLAG = (byte)0xC0;
        private static final byte RN_CMD_FLAG_INDEX                =    0;
        private static final byte RN_CMD_LEN1_INDEX                =    3;
        private static final byte RN_CMD_LEN2_INDEX                =    4;
        private static final byte RN_CMD_CMDTYPE_INDEX             =    6;
        private static final byte RN_CMD_DEVICE_ADD_1              =    1;
        private static final byte RN_CMD_DEVICE_ADD_2              =    2;
        private static final byte RN_CMD_STATUS_INDEX              =    5;
        private static final byte RN_CMD_DATA_START_INDEX          =    7;
        private static final byte RN_CMD_HEAD_LEN                  =    7;
        private static final byte RN_CMD_MIN_LEN                   =    8; //头加一个字符
        private static final int RN_CMD_DATA_MAX_LEN               =    0XF800; // 485的数据缓存
        private static final byte RN_WAIT_CMD_NULL                 =    (byte)(0xFF);
        private static final byte RN_RESEND_NUM                    =    2;
        private static final int RN_RESEND_TIMEOUT               =    10;
        private static final int RN_HEARTBEAT_TIME               =    180;

        /**
         * The handshake value while no wait is pending or once the awaited reply has arrived.
         */
        private static final byte CTS_WAIT_CMD_NULL     =       (byte)0xFF;
    }

    static class RN_CMD_TYPE_E {
        private static final byte CMDTYPE_SE955    = 0;
        private static final byte CMDTYPE_RAW_DATA = 1;
        private static final byte CMDTYPE_UNKNOWN  = (byte)0xFE;
        private static final byte CMDTYPE_ACK      = (byte)0xA0;
    }

    /**
     * Carries raw USB chunks from the serial library's callback thread to the read thread, so it
     * must be a concurrent queue.
     */
    private final ConcurrentLinkedQueue<byte[]> RecvArray = new ConcurrentLinkedQueue<byte[]>();


    private final LinkedList<byte[]> DecodeArray = new LinkedList<byte[]>();                         ///<

    /**
     * Size limits checked by the custom-data, NFC block and NFC key calls.
     */
    private static final int DB_CUSTOM_DATA_MAX_LEN = 2048;
    private static final byte DB_NFC_BLOCK_DATA_LEN = 16;
    private static final byte DB_NFC_KEY_LEN = 6;

    /**
     * Sums the first len bytes as unsigned values, negates the sum and stores its high byte, then
     * its low byte. Example: the empty ACK header 04 D0 04 00 sums to 0xD8, whose negation ends in
     * FF 28, so the frame goes out as 04 D0 04 00 FF 28. With null data or len 0 the output array
     * keeps its previous content.
     */
    private void CheckSum(byte [] data , int len ,byte [] CheckSum){


        int sum = 0; //和
        int rec = 0; //补码
        int codeSize = len;	//数据码包总长度
        if(data == null || len == 0)
        {

            return;
        }

        // 计算校验和
        while(codeSize-->0)
        {
            // The 0xFF mask keeps bytes above 0x7F from adding as negative numbers.
            sum += (int) data[codeSize] & 0xFF;
        }

        // 对校验和取补码,高字节在前，低字节在后
        rec = (~sum + 1) ;

        CheckSum[0] = (byte) ((rec >> 8) & 0xFF);
        CheckSum[1] = (byte) (rec & 0xFF);

    }

    /**
     * Logs each byte as unpadded lowercase hex at warning level, so 0x0A prints as "a" and 0xFF as
     * "ff".
     */
    private void LogSetMsgHex(String tag, byte[] data, int len){
        int print_len = 0;
        String print_data = tag + ": ";
        print_len = len;
        for (int i =0; i<print_len; i++){
            print_data += Integer.toHexString(data[i] & 0xff) + " ";
        }
        Log.w(TAG, print_data);


    }

    /**
     * Copies the first len bytes and hands them to the serial device. Returns -1 when no port
     * exists or there is nothing to send.
     */
    private int _ts_scan_comm_write(byte [] data,int len) throws InterruptedException{

        byte[] senddata = new byte[len];
        if(MySerialPort == null)
            return -1;
        if (data == null || len == 0) {
            return -1;
        } else {
            System.arraycopy(data, 0, senddata, 0, len);
            MySerialPort.write(senddata);
        }
        return 0;
    }

    private int _hd_ts_scan_rcv_cmd_extend_process(byte [] buf , int len){
        int pack_len = 0; /**< 数据包长度*/
        int recv_len = len;

        byte [] sp = new byte[2];
        if((buf[0] & 0xFF) != 0xFF){
            return 0;
        }
        if (recv_len < CTS_CMD_TYPE_E.CTS_CMD_EXT_MIN_LEN)
        {
            return -1;
        }
        if (buf[CTS_CMD_TYPE_E.CTS_CMD_EXT_OPCODE1_INDEX] != buf[CTS_CMD_TYPE_E.CTS_CMD_EXT_OPCODE2_INDEX])
        {
            return 0;
        }
        if(buf[CTS_CMD_TYPE_E.CTS_CMD_EXT_SOURCE_INDEX] != 0)
        {
            return 0;
        }
        pack_len = ((buf[CTS_CMD_TYPE_E.CTS_CMD_EXT_LEN2_H_INDEX]<<8) & 0xFF00) | (buf[CTS_CMD_TYPE_E.CTS_CMD_EXT_LEN2_L_INDEX] & 0xFF);
        pack_len += 2;
        // 接收长度不足一个完整数据包
        if(recv_len < pack_len)
        {
            return -1;
        }
        // 校验校验码
        CheckSum(buf , pack_len-2 , sp);
        if((sp[0] != buf[pack_len-2]) || (sp[1] != buf[pack_len-1]))
        {
            return pack_len;
        }
        // 数据包完整,开始解析
        _hd_ts_scan_rcv_cmd_extend_manage(buf, pack_len);
        return pack_len;
    }

    private int _hd_ts_scan_rcv_cmd_extend_manage(byte [] buf, int len)
    {
        if ((buf ==null) || (len < CTS_CMD_TYPE_E.CTS_CMD_EXT_MIN_LEN))
        {
            return -1;
        }
        int recv_len = 0; //参数数据数据长度
        recv_len = (((buf[CTS_CMD_TYPE_E.CTS_CMD_EXT_LEN2_H_INDEX]<<8) & 0xFF00) | (buf[CTS_CMD_TYPE_E.CTS_CMD_EXT_LEN2_L_INDEX] & 0xFF)) - CTS_CMD_TYPE_E.CTS_CMD_EXT_HEAD_LEN;
        byte [] recv_param = new byte[recv_len];

        System.arraycopy(buf,CTS_CMD_TYPE_E.CTS_CMD_EXT_DATA_START_INDEX,recv_param, 0, recv_len);

        switch (buf[CTS_CMD_TYPE_E.CTS_CMD_EXT_OPCODE1_INDEX])
        {

            case CTS_CMD_TYPE_E.CMD_TYPE_CUSTOM_DATA_SAVE:
                System.arraycopy(recv_param, 0, s_ucRxCmdData, 0, recv_len);
                s_uiRxCmdDataLen = recv_len;
                break;
            case CTS_CMD_TYPE_E.CMD_TYPE_DECODE_2D:
            case CTS_CMD_TYPE_E.CMD_TYPE_READER_AUTO:
                // 回应确认指令
                _hd_ts_scan_send_cmd_ack();
                // 数据回调，第一个字节之后为解码数据
                if (recv_len < 1)
                    break;
                byte [] decode_data = new byte[recv_len - 1];
                System.arraycopy(recv_param, 1, decode_data, 0, recv_len - 1);
                if(null != s_fGetDataFun)
                {
                    s_fGetDataFun.ts_get_data_fun(s_pGetDataParam, decode_data, recv_len - 1);
                }
                break;
            default:
                break;
        }
        if(buf[CTS_CMD_TYPE_E.CTS_CMD_EXT_OPCODE1_INDEX] == s_eWaitReplyCmd)
        {
            s_eWaitReplyCmd = CTS_CMD_TYPE_E.CTS_WAIT_CMD_NULL;
        }
        else if (CTS_CMD_TYPE_E.CMD_TYPE_CMD_ACK == s_eWaitReplyCmd)
        {
            if(CTS_CMD_TYPE_E.CMD_TYPE_CMD_NAK == buf[CTS_CMD_TYPE_E.CTS_CMD_EXT_OPCODE1_INDEX])
                s_eWaitReplyCmd = CTS_CMD_TYPE_E.CMD_TYPE_CMD_NAK;
        }
        return 0;
    }

    // 连接后初始化模组并读取产品信息
    private void _hd_ts_scan_dev_connect_init() throws InterruptedException
    {
        // Runs on the connection thread after reading has started.
        byte [] specp = new byte[256];
        _ts_clean_comm();
        // Drops any partial frame and resets the heartbeat count left from an earlier connection
        // before the module sends anything new.
        rcvTd.clear();
        s_ucHeartbeatCnt = 0;
        specp[0] = (byte)0xFF;
        specp[1] = (byte)0xEE;
        specp[2] = 0x01;
        specp[3] = (byte)0xF2;
        specp[4] = (byte)0xCD;
        specp[5] = 0x00;
        // Sends a six-byte PARAM_SEND payload and waits for its ACK. Neither result is checked, so
        // the identity request follows even when the module did not answer.
        _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_PARAM_SEND, (byte)0x00, specp, 6);
        _hd_ts_wait_ack();
        // Fills s_tProductInfo before ConnectionThread reports state 1, so the state callback can
        // already use the identity getters.
        _hd_ts_get_product_all_info();
        // 0x57 is CMD_TYPE_SIGN_AUTH_REQUEST. It is only queued here; no reply is awaited.
        if (s_uiEnSign)
            _hd_ts_scan_send_cmd_list((byte)0x57, (byte)0x00, null, 0);
    }

    private void _hd_ts_scan_dev_connect_deinit() throws InterruptedException
    {
        byte [] specp = new byte[256];
        s_ucHeartbeatCnt = 0;
        specp[0] = (byte)0xFF;
        specp[1] = (byte)0xEE;
        specp[2] = 0x00;
        specp[3] = (byte)0xF2;
        specp[4] = (byte)0xCD;
        specp[5] = 0x00;
        _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_PARAM_SEND, (byte)0x00, specp, 6);
        _hd_ts_wait_ack();
    }

    /**
     * Queues an empty ACK frame. The read thread calls it for decode frames and for heartbeats
     * that need an acknowledgment.
     */
    private int _hd_ts_scan_send_cmd_ack()
    {
        return _hd_ts_scan_send_cmd_list(CTS_CMD_TYPE_E.CMD_TYPE_CMD_ACK , (byte) 0x00, null , 0);
    }

    /**
     * Validates the payload, copies it into a new queue entry and wakes the send thread. Returns 0
     * once the entry is queued, not once it is sent. Returns -1 for a negative length, a length
     * above CTL_COMM_RX_MAX_LEN, or a nonzero length with null data. Because the bytes are copied,
     * the caller may reuse its array right after the call.
     */
    private int _hd_ts_scan_send_cmd_list(byte eType, byte ucState,byte [] data , int usDataLen){
        SEND_DATA_LIST_UNIT_T s_tUnit = new SEND_DATA_LIST_UNIT_T();
        if ((usDataLen != 0) && (data == null))
        {
            return  -1;
        }
        // 数据长度检查
        if (usDataLen < 0)
        {
            return  -1;
        }
        else if (usDataLen > CTS_CMD_TYPE_E.CTL_COMM_RX_MAX_LEN)
        {
            return -1;
        }
        byte[] s_sendListUnitData;
        // An empty payload still gets a one-byte array, so pData is never null.
        if(usDataLen == 0)
            s_sendListUnitData = new byte[1];
        else
            s_sendListUnitData = new byte[usDataLen];

        if(usDataLen!=0)
            System.arraycopy(data, 0, s_sendListUnitData, 0, usDataLen);

        s_tUnit.pData  = s_sendListUnitData.clone(); //拷贝发送数据
        s_tUnit.usDataLen = usDataLen;
        s_tUnit.eType 	= eType;
        s_tUnit.ucState = ucState;


        SendArray.add(s_tUnit);
        sendTd.sendresume();
        return 0;

    }

    /**
     * Called by the send thread. It builds one frame in specp and writes it after a one-byte wake
     * write and a 50 ms pause. Listed opcodes get the extended header with a 16-bit length; all
     * others get the standard header, which limits the payload to 255 bytes. The checksum covers
     * header and data, and pack_len + 2 bytes are written.
     */
    int _hd_ts_scan_send_cmd(byte eType , byte ucState , byte[] data , int len) throws InterruptedException{

        byte[] specp = new byte[CTS_CMD_TYPE_E.CTS_DECODE_DATA_LEN + 10];
        int pack_len = 0;
        int dindex = 5; // 数据起始位置
        byte [] tempSign = new byte[2];


        if (len != 0 && data == null)
            return -1;
        else if (len > CTS_CMD_TYPE_E.CTL_COMM_RX_MAX_LEN)
        {
            return -1;
        }
        // 长包(0xFF头)
        if ((eType == CTS_CMD_TYPE_E.CMD_TYPE_DECODE_2D) || (eType == CTS_CMD_TYPE_E.CMD_TYPE_CFG_PARAM_SEND)
                || (eType == CTS_CMD_TYPE_E.CMD_TYPE_SEND_FLASH_DECODE_DATA) || (eType == CTS_CMD_TYPE_E.CMD_TYPE_FACTORY_CHECK_INFO)
                || (eType == CTS_CMD_TYPE_E.CMD_TYPE_PRODUCE_INFO_SEND) || (eType == CTS_CMD_TYPE_E.CMD_TYPE_SCAN_LOCK_KEY_SEND)
                || (eType == CTS_CMD_TYPE_E.CMD_TYPE_PLAY_VOICE_DATA) || (eType == CTS_CMD_TYPE_E.CMD_TYPE_PLAY_VOICE_SUCC_RECEIPT)
                || (eType == CTS_CMD_TYPE_E.CMD_TYPE_PLAY_VOICE_SUCC_REFUND) || (eType == CTS_CMD_TYPE_E.CMD_TYPE_PLAY_VOICE_PAY_CODE)
                || (eType == CTS_CMD_TYPE_E.CMD_TYPE_PLAY_VOICE_INPUT_PASSCODE) || (eType == CTS_CMD_TYPE_E.CMD_TYPE_PLAY_VOICE_REFUND_SUCC)
                || (eType == CTS_CMD_TYPE_E.CMD_TYPE_PLAY_VOICE_PAY_FAIL) || (eType == CTS_CMD_TYPE_E.CMD_TYPE_SCAN_UNLOCK)
                || (eType == CTS_CMD_TYPE_E.CMD_TYPE_SCAN_LOCK_KEY_REQUEST) || (eType == CTS_CMD_TYPE_E.CMD_TYPE_SCAN_LOCK_KEY_CHANGE)
                || (eType == CTS_CMD_TYPE_E.CMD_TYPE_CFG_MQTT_PORT) || (eType == CTS_CMD_TYPE_E.CMD_TYPE_GET_MQTT_PORT)
                || (eType == CTS_CMD_TYPE_E.CMD_TYPE_CFG_MQTT_ADD) || (eType == CTS_CMD_TYPE_E.CMD_TYPE_GET_MQTT_ADD)
                || (eType == CTS_CMD_TYPE_E.CMD_TYPE_CFG_MQTT_NAME) || (eType == CTS_CMD_TYPE_E.CMD_TYPE_GET_MQTT_NAME)
                || (eType == CTS_CMD_TYPE_E.CMD_TYPE_CFG_MQTT_ACCOUNT) || (eType == CTS_CMD_TYPE_E.CMD_TYPE_GET_MQTT_ACCOUNT)
                || (eType == CTS_CMD_TYPE_E.CMD_TYPE_CFG_MQTT_PASSWORD) || (eType == CTS_CMD_TYPE_E.CMD_TYPE_GET_MQTT_PASSWORD)
                || (eType == CTS_CMD_TYPE_E.CMD_TYPE_CUSTOM_DATA_SAVE) || (eType == CTS_CMD_TYPE_E.CMD_TYPE_CUSTOM_DATA_LOAD)
                || (eType == CTS_CMD_TYPE_E.CMD_TYPE_READER_AUTO))
        {
            // The extended length counts the seven header bytes plus the data. Example: a 3-byte
            // payload gives pack_len 10, sent as 00 0A, and a 12-byte frame.
            pack_len = len + CTS_CMD_TYPE_E.CTS_CMD_EXT_HEAD_LEN;
            specp[0] = (byte) 0xFF;
            specp[1] = eType;
            specp[2] = (byte) ((pack_len >> 8) & 0xFF);
            specp[3] = (byte) (pack_len & 0xFF);
            specp[4] = eType; // 指令偏移
            specp[5] = CTS_CMD_TYPE_E.CTS_CMD_DATA_START_INDEX;
            specp[6] = ucState;
            // DECODE_2D and READER_AUTO frames place data one byte later, at 8. All other extended
            // frames place it at 7.
            dindex = (eType != CTS_CMD_TYPE_E.CMD_TYPE_DECODE_2D && eType != CTS_CMD_TYPE_E.CMD_TYPE_READER_AUTO) ? 7 : 8;
        }
            // 标准包
        else
        {
            // A standard payload above CTS_CMD_MAX_LEN is refused, because the length goes into a
            // single byte.
            if (len > CTS_CMD_TYPE_E.CTS_CMD_MAX_LEN)
                return -1;
            // Example: an empty payload gives pack_len 4, so the frame is the four header bytes
            // plus the two checksum bytes.
            pack_len = len + CTS_CMD_TYPE_E.CTS_CMD_HEAD_LEN;

            specp[0] = (byte) pack_len;
            specp[1] = eType;
            specp[2] = CTS_CMD_TYPE_E.CTS_CMD_DATA_START_INDEX;
            specp[3] = ucState;
            // DECODE_1D keeps data at offset 5; every other standard opcode starts data at 4.
            if (eType != CTS_CMD_TYPE_E.CMD_TYPE_DECODE_1D)
                dindex = 4;
        }

        // 数值
        if(len > 0)
            System.arraycopy(data, 0, specp, dindex, len);

        // checksum
        CheckSum(specp, pack_len, tempSign);
        // The checksum goes right after the counted bytes, high byte first.
        specp[pack_len] = tempSign[0];
        specp[pack_len + 1] = tempSign[1];

        // 先发送一个字节唤醒模组
        byte [] wakeup = new byte[16];
        wakeup[0] = 0x00;
        _ts_clean_comm();
        _ts_scan_comm_write(wakeup, 1);
        // The pause also paces the queue, because every queued command takes at least 50 ms to
        // send.
        Thread.sleep(50);
        return _ts_scan_comm_write(specp, pack_len + 2);

    }

    /**
     * Tries to take one standard frame from the start of buf. Returns 0 when the bytes cannot
     * start one: a length byte from 1 to 3, or a nonzero source byte. Returns -1 when more bytes
     * are needed, and otherwise the frame length. A checksum mismatch also returns the full
     * length, so the bad frame is dropped whole without being handled.
     */
    private int _hd_ts_scan_rcv_cmd_process(byte [] buf , int len){
        int pack_len = 0; /**< 数据包长度*/
        int recv_len = len;

        byte [] sp = new byte[2];
        // A length byte from 1 to 3 is smaller than the four-byte header, so no frame can start
        // here.
        if((buf[0] > 0) && (buf[0] < 4))
        {
            return 0;
        }
        if (recv_len < CTS_CMD_TYPE_E.CTS_CMD_MIN_LEN)
        {
            return -1;
        }
        if (buf[CTS_CMD_TYPE_E.CTS_CMD_SOURCE_INDEX] != 0)
        {
            return 0;
        }
        // Example: a length byte of 0x06 means four header bytes and two data bytes, so the frame
        // including its checksum is 8 bytes.
        pack_len = (int) buf[CTS_CMD_TYPE_E.CTS_CMD_LEN_INDEX] & 0XFF;
        pack_len += 2;
        // 接收长度不足一个完整数据包
        if(recv_len < pack_len)
        {
            return -1;
        }
        // 校验校验码
        CheckSum(buf , (pack_len-2) , sp);
        if(sp[0] != buf[pack_len-2] || sp[1] != buf[pack_len-1])
        {
            return pack_len;
        }
        // 数据包完整,开始解析
        _hd_ts_scan_rcv_cmd_manage(buf, pack_len);
        return pack_len;


    }

    /**
     * Handles a standard frame whose checksum matched. Reply data for waiting callers is stored in
     * s_ucRxCmdData before the handshake is updated, so a waiter never sees a cleared opcode with
     * stale data. DECODE_1D frames are acknowledged and passed to the data callback; heartbeats
     * that ask for it are acknowledged and counted.
     */
    private int _hd_ts_scan_rcv_cmd_manage(byte [] buf, int len)
    {
        if ((buf == null) || (len < CTS_CMD_TYPE_E.CTS_CMD_MIN_LEN))
            return -1;
        int recv_len = 0; //参数数据数据长度
        // The data length is the length byte minus the four header bytes.
        recv_len = (buf[CTS_CMD_TYPE_E.CTS_CMD_LEN_INDEX] & 0XFF) - CTS_CMD_TYPE_E.CTS_CMD_HEAD_LEN;
        byte [] recv_param = new byte[recv_len];
        System.arraycopy(buf, CTS_CMD_TYPE_E.CTS_CMD_DATA_START_INDEX, recv_param, 0, recv_len);

        switch (buf[CTS_CMD_TYPE_E.CTS_CMD_OPCODE_INDEX])
        {
            case CTS_CMD_TYPE_E.CMD_TYPE_REPLY_REVISION:
            case CTS_CMD_TYPE_E.CMD_TYPE_NFC_NXP_REPLY:
            case CTS_CMD_TYPE_E.CMD_TYPE_REPLY_DECODE_STATUS:
                System.arraycopy(recv_param, 0, s_ucRxCmdData, 0, recv_len);
                s_uiRxCmdDataLen = recv_len;
                break;
            // Parameter replies drop their first data byte, so s_ucRxCmdData begins with the bytes
            // that _hd_ts_wait_get_param compares with its selector.
            case CTS_CMD_TYPE_E.CMD_TYPE_PARAM_SEND:
                // 第一个字节之后为参数数据
                if (recv_len < 1)
                    break;
                System.arraycopy(recv_param, 1, s_ucRxCmdData, 0, recv_len - 1);
                s_uiRxCmdDataLen = recv_len - 1;
                break;
            case CTS_CMD_TYPE_E.CMD_TYPE_DECODE_1D:
                _hd_ts_scan_send_cmd_ack();
                if (recv_len < 1)
                    break;
                byte [] decode_data = new byte[recv_len - 1];
                System.arraycopy(recv_param, 1, decode_data, 0, recv_len - 1);
                if (null != s_fGetDataFun)
                {
                    // The service's clone of the registered parameter carries the frame's first
                    // data byte to the callback. A null or empty parameter is passed on unchanged.
                    if((s_pGetDataParam != null) && (s_pGetDataParam.length > 0))
                        s_pGetDataParam[0] = buf[CTS_CMD_TYPE_E.CTS_CMD_DATA_START_INDEX];
                    s_fGetDataFun.ts_get_data_fun(s_pGetDataParam, decode_data, recv_len - 1);
                }
                break;
            // Only heartbeats that ask for an ACK are counted. Plain heartbeat frames fall through
            // to the default case.
            case CTS_CMD_TYPE_E.CMD_TYPE_HEARTBEAT_NEED_ACK:
                _hd_ts_scan_send_cmd_ack();
                s_ucHeartbeatCnt++;
                break;
            default:
                break;
        }
        // Any frame with the awaited opcode ends the wait. A NAK ends a wait with failure only
        // while an ACK is awaited; a NAK during a data-reply wait is ignored, and that wait runs
        // until it times out.
        if(buf[CTS_CMD_TYPE_E.CTS_CMD_OPCODE_INDEX] == s_eWaitReplyCmd)
        {
            s_eWaitReplyCmd = CTS_CMD_TYPE_E.CTS_WAIT_CMD_NULL;
        }
        else if (CTS_CMD_TYPE_E.CMD_TYPE_CMD_ACK == s_eWaitReplyCmd)
        {
            if(CTS_CMD_TYPE_E.CMD_TYPE_CMD_NAK == buf[CTS_CMD_TYPE_E.CTS_CMD_OPCODE_INDEX])
                s_eWaitReplyCmd = CTS_CMD_TYPE_E.CMD_TYPE_CMD_NAK;
        }

        return 0;
    }

    private void _hd_ts_scan_set_sign_auth_wait_ack(boolean is_set)
    {
        s_uiSignWaitAck = is_set;
    }
    private boolean _hd_ts_scan_get_sign_auth_wait_ack()
    {
        return s_uiSignWaitAck;
    }
    /**
     * Every 10 ms, moves queued USB chunks into its own reassembly buffer and takes at most one
     * frame off the front. The buffer and its counters are used by this thread; clear is also
     * called from the connect sequence.
     */
    private class ReadThread implements Runnable {
        Thread t;

        String name;  // name of thread
        public volatile boolean exit = false;
        ReadThread(String threadname) {
            name = threadname;
            t = new Thread(this, name);
            t.start(); // Start the thread
        }
        /**
         * Interrupts are caught and ignored, so the loop ends only through exit().
         */
        public void run() {
            while (!exit) {
                try{
                    _hd_ts_scan_rcv_data_process();
                    Thread.sleep(10);
                } catch (InterruptedException e) { }
            }
            Log.d(TAG, "线程 " + name + "exit");
        }

        public void exit() {
            exit = true;
        }

        /**
         * Discards any partial frame and restarts the stall count.
         */
        public void clear(){
            s_uiRxProcessLen = 0;
            s_ucRxWaitCnt = 0;
        }

        /**
         * Reassembly buffer of up to 0xF800 bytes. Bytes stay here until a parser consumes them or
         * the stall rule drops them.
         */
        private final byte[] s_ucRxProcessBuf = new byte[CTS_CMD_TYPE_E.CTL_COMM_RX_MAX_LEN];             //EN 线程2
        private int s_uiRxProcessLen = 0 ;      //EN 线程2
        /**
         * Passes spent on an incomplete frame without any new chunk arriving.
         */
        private int s_ucRxWaitCnt = 0;                   //EN 线程2
        /**
         * Returns the number of bytes left after this pass, or -1 while it keeps waiting on an
         * incomplete frame.
         */
        private int _hd_ts_scan_rcv_data_process() throws InterruptedException {
            int index = 0, proc_len = 0, index1 = 0;

            // A chunk that would overflow the buffer stays queued until earlier bytes have been
            // consumed.
            while(RecvArray.size() > 0 && this.s_uiRxProcessLen + RecvArray.peek().length <= CTS_CMD_TYPE_E.CTL_COMM_RX_MAX_LEN)
            {
                byte[] recv_long = RecvArray.poll();
                System.arraycopy(recv_long, 0, s_ucRxProcessBuf, s_uiRxProcessLen, recv_long.length);
                // New data restarts the wait on an incomplete frame.
                s_ucRxWaitCnt = 0;
                s_uiRxProcessLen += recv_long.length;
            }

            proc_len = s_uiRxProcessLen;
            if(proc_len == 0)
                return proc_len;
            if (proc_len > CTS_CMD_TYPE_E.CTL_COMM_RX_MAX_LEN)
                s_uiRxProcessLen = CTS_CMD_TYPE_E.CTL_COMM_RX_MAX_LEN;
            // The extended format is tried first. A 0 result hands the same bytes to the standard
            // parser, so a standard frame whose length byte is 0xFF still gets through when the
            // extended opcode or source checks fail.
            proc_len = _hd_ts_scan_rcv_cmd_extend_process(s_ucRxProcessBuf, s_uiRxProcessLen);
            if (proc_len == 0)
            {
                proc_len = _hd_ts_scan_rcv_cmd_process(s_ucRxProcessBuf, s_uiRxProcessLen);
            }
            // A negative result means the frame at the front is still incomplete.
            if (proc_len < 0)
            {
                // 数据包解析不完整，超时后丢弃一个字节
                if (++s_ucRxWaitCnt >= 30)
                {
                    // After 30 passes of at least 10 ms each with no new chunk, so at least 300
                    // ms, one byte is dropped so that a corrupt length cannot stall the stream.
                    proc_len = 1;
                }
            }
            // A byte that cannot start a frame is skipped, one per pass, so each stray byte costs
            // a 10 ms pass.
            if(proc_len == 0)
                proc_len = 1;
            if (proc_len <= 0)
            {
                return -1;
            }

            // Moves the unconsumed tail to the front. Example: 20 buffered bytes and an 8-byte
            // frame leave 12 bytes at offsets 0 to 11.
            for (index = proc_len, index1 = 0; index < s_uiRxProcessLen; index++, index1++)
                s_ucRxProcessBuf[index1] = s_ucRxProcessBuf[index];
            s_uiRxProcessLen = index1;
            return index1;
        }

        /**
         * Tries to take one extended frame. Returns 0 when buf does not start with 0xFF, the two
         * opcode bytes differ or the source byte is nonzero. Returns -1 when fewer than 9 bytes,
         * or fewer than the declared frame, are buffered. Otherwise it returns the frame length,
         * also on a checksum failure, in which case the frame is dropped without being handled.
         */
        private int _hd_ts_scan_rcv_cmd_extend_process(byte [] buf , int len){
            int pack_len = 0; /**< 数据包长度*/
            int recv_len = len;

            byte [] sp = new byte[2];
            if((buf[0] & 0xFF) != 0xFF){
                return 0;
            }
            if (recv_len < CTS_CMD_TYPE_E.CTS_CMD_EXT_MIN_LEN)
            {
                return -1;
            }
            if (buf[CTS_CMD_TYPE_E.CTS_CMD_EXT_OPCODE1_INDEX] != buf[CTS_CMD_TYPE_E.CTS_CMD_EXT_OPCODE2_INDEX])
            {
                return 0;
            }
            if(buf[CTS_CMD_TYPE_E.CTS_CMD_EXT_SOURCE_INDEX] != 0)
            {
                return 0;
            }
            // Example: length bytes 00 0A give a 12-byte frame: 10 bytes covered by the checksum
            // plus the two checksum bytes.
            pack_len = ((buf[CTS_CMD_TYPE_E.CTS_CMD_EXT_LEN2_H_INDEX]<<8) & 0xFF00) | (buf[CTS_CMD_TYPE_E.CTS_CMD_EXT_LEN2_L_INDEX] & 0xFF);
            pack_len += 2;
            // 接收长度不足一个完整数据包
            if(recv_len < pack_len)
            {
                return -1;
            }
            // 校验校验码
            CheckSum(buf , pack_len-2 , sp);
            // A bad checksum still returns the full length, so the whole frame is discarded rather
            // than rescanned byte by byte.
            if((sp[0] != buf[pack_len-2]) || (sp[1] != buf[pack_len-1]))
            {
                return pack_len;
            }
            // 数据包完整,开始解析
            _hd_ts_scan_rcv_cmd_extend_manage(buf, pack_len);
            return pack_len;
        }

        /**
         * Handles an extended frame whose checksum matched, and then updates the wait handshake
         * the same way as the standard handler.
         */
        private int _hd_ts_scan_rcv_cmd_extend_manage(byte [] buf, int len)
        {
            if ((buf ==null) || (len < CTS_CMD_TYPE_E.CTS_CMD_EXT_MIN_LEN))
            {
                return -1;
            }
            int recv_len = 0; //参数数据数据长度
            // The data length is the declared length minus the seven header bytes.
            recv_len = (((buf[CTS_CMD_TYPE_E.CTS_CMD_EXT_LEN2_H_INDEX]<<8) & 0xFF00) | (buf[CTS_CMD_TYPE_E.CTS_CMD_EXT_LEN2_L_INDEX] & 0xFF)) - CTS_CMD_TYPE_E.CTS_CMD_EXT_HEAD_LEN;
            byte [] recv_param = new byte[recv_len];

            System.arraycopy(buf,CTS_CMD_TYPE_E.CTS_CMD_EXT_DATA_START_INDEX,recv_param, 0, recv_len);

            switch (buf[CTS_CMD_TYPE_E.CTS_CMD_EXT_OPCODE1_INDEX])
            {
                // Custom-data replies are only stored here; ts_scan_custom_data_read collects them
                // through the wait handshake.
                case CTS_CMD_TYPE_E.CMD_TYPE_CUSTOM_DATA_SAVE:
                    System.arraycopy(recv_param, 0, s_ucRxCmdData, 0, recv_len);
                    s_uiRxCmdDataLen = recv_len;
                    break;
                // 2D and reader-auto data is acknowledged first and then passed to the callback
                // without its first data byte. That byte goes into the parameter's first byte
                // instead.
                case CTS_CMD_TYPE_E.CMD_TYPE_DECODE_2D:
                case CTS_CMD_TYPE_E.CMD_TYPE_READER_AUTO:
                    // 回应确认指令
                    _hd_ts_scan_send_cmd_ack();
                    // 数据回调，第一个字节之后为解码数据
                    if (recv_len < 1)
                        break;
                    byte [] decode_data = new byte[recv_len - 1];
                    System.arraycopy(recv_param, 1, decode_data, 0, recv_len - 1);
                    if(null != s_fGetDataFun)
                    {
                        if((s_pGetDataParam != null) && (s_pGetDataParam.length > 0))
                            s_pGetDataParam[0] = buf[CTS_CMD_TYPE_E.CTS_CMD_EXT_DATA_START_INDEX];
                        s_fGetDataFun.ts_get_data_fun(s_pGetDataParam, decode_data, recv_len - 1);
                    }
                    break;
                default:
                    break;
            }
            if(buf[CTS_CMD_TYPE_E.CTS_CMD_EXT_OPCODE1_INDEX] == s_eWaitReplyCmd)
            {
                s_eWaitReplyCmd = CTS_CMD_TYPE_E.CTS_WAIT_CMD_NULL;
            }
            else if (CTS_CMD_TYPE_E.CMD_TYPE_CMD_ACK == s_eWaitReplyCmd)
            {
                if(CTS_CMD_TYPE_E.CMD_TYPE_CMD_NAK == buf[CTS_CMD_TYPE_E.CTS_CMD_EXT_OPCODE1_INDEX])
                    s_eWaitReplyCmd = CTS_CMD_TYPE_E.CMD_TYPE_CMD_NAK;
            }
            return 0;
        }
    }

    /**
     * Runs on the serial library's read thread for each USB chunk: logs it, queues a copy for the
     * read thread and hands the raw chunk to ts_get_data_config. Reassembly happens in ReadThread
     * because a chunk need not hold exactly one frame.
     */
    private final  UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() { //Defining a Callback which triggers whenever data is read.
        @Override
        public void onReceivedData(byte[] data) {
            try {
                String dataUtf8 = new String(data, "UTF-8");
                LogSetMsgHex("Recv:", data, data.length);
                if (data.length > 0){
                    byte [] rcvdata = new byte[data.length];
                    int rcvlen = 0;

                    rcvlen = data.length;
                    System.arraycopy(data, 0, rcvdata, 0, data.length);
                    // The queued array is a separate copy, independent of the array passed in.
                    RecvArray.add(rcvdata.clone());
                    if (s_fGetDataFun != null)
                        s_fGetDataFun.ts_get_data_config(s_pGetDataParam, rcvdata  ,rcvlen );
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Registered but empty, so CTS changes have no effect.
     */
    private final  UsbSerialInterface.UsbCTSCallback ctsCallback = new UsbSerialInterface.UsbCTSCallback() {
        @Override
        public void onCTSChanged(boolean state) {
        }
    };


    /**
     * Registered but empty, so DSR changes have no effect.
     */
    private final  UsbSerialInterface.UsbDSRCallback dsrCallback = new UsbSerialInterface.UsbDSRCallback() {
        @Override
        public void onDSRChanged(boolean state) {
        }
    };


    /**
     * Runs on the single-thread executor after permission has been granted and MyConnection
     * opened. On success it sets 9600 baud, 8 data bits, 1 stop bit, no parity and no flow
     * control, starts reading, runs the module init, reports state 1 and broadcasts
     * ACTION_USB_READY. On failure it broadcasts the reason and closes the connection.
     * isConnecting is cleared in every case, so a later permission grant can try again.
     */
    private class ConnectionThread implements Runnable {
        @Override
        public void run() {

            MySerialPort = UsbSerialDevice.createUsbSerialDevice(MyDevice, MyConnection);
            if (MySerialPort != null) {
                if (MySerialPort.open()) {
                    // Set before the init sequence, so the detach handler and ts_scan_disconnect
                    // already treat the port as open.
                    serialPortConnected = true;
                    MySerialPort.setBaudRate(BAUD_RATE);
                    MySerialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                    MySerialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                    MySerialPort.setParity(UsbSerialInterface.PARITY_NONE);
                    MySerialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                    // Reading must already run when the init sequence starts, because its ACK and
                    // identity replies arrive through mCallback.
                    MySerialPort.read(mCallback);

                    //Here we are already referencing our callback from UsbSerialInterface
                    //because getCTS and getDSR methods already internally call setUsbCallBack() method
                    //with its correspond listener as parameter
                    MySerialPort.getCTS(ctsCallback);
                    MySerialPort.getDSR(dsrCallback);
                    // With the read running, init the module and read its identity before the
                    // state callback, which prints that identity.
                    try {
                        // An InterruptedException is only printed; the state report and the ready
                        // broadcast still follow.
                        _hd_ts_scan_dev_connect_init();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(s_fStateFun != null)
                        (s_fStateFun).ts_scan_state_fun(s_pStateParam, (byte) 1);

                    // Everything went as expected.

                    Intent intent = new Intent(ACTION_USB_READY);
                    MyContext.sendBroadcast(intent);
                } else {
                    // Serial port could not be opened, maybe an I/O error or it CDC driver was chosen incorrectly
                    if (MySerialPort instanceof CDCSerialDevice) {
                        Intent intent = new Intent(ACTION_CDC_DRIVER_NOT_WORKING);
                        MyContext.sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent(ACTION_USB_DEVICE_NOT_WORKING);
                        MyContext.sendBroadcast(intent);
                    }
                    if (MyConnection != null)
                        MyConnection.close();
                }
            } else {
                // No driver for given device, even generic CDC driver could not be loaded
                Intent intent = new Intent(ACTION_USB_NOT_SUPPORTED);
                MyContext.sendBroadcast(intent);
                if (MyConnection != null)
                    MyConnection.close();
            }
            isConnecting = false;
            Log.d(TAG, "isConnecting="+isConnecting);
        }
    }


    /**
     * Used when the platform creates the service; the service itself then acts as the context.
     */
    @Override
    public void onCreate() {
        this.MyContext = this;

    }

    /**
     * Lets a bound client reach the running instance.
     */
    public class UsbBinder extends Binder {
        public UsbService getService() {
            return UsbService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return MyBinder;
    }

    /**
     * START_NOT_STICKY means the platform does not recreate the service after its process is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

    /**
     * Sends data as raw bytes, bypassing the frame and the queue. Does nothing while no port
     * exists.
     */
    public void write(byte[] data) {

        if (MySerialPort != null) {

            MySerialPort.write(data);
        }
    }

    /**
     * Checks the attached devices for the first one with the vendor and product ids from Scanner
     * and requests permission for it. The connection continues in usbReceiver when the permission
     * broadcast arrives. Each non-matching entry resets MyDevice and MyConnection to null. When
     * nothing matches, ACTION_NO_USB is broadcast.
     */
    private void findSerialPortDevice() {
        // Look for the scanner among the connected usb devices

        HashMap<String, UsbDevice> usbDevices = MyusbManager.getDeviceList();
        if (!usbDevices.isEmpty()) {
            boolean keep = true;

            Iterator<Map.Entry<String, UsbDevice>> iterator = usbDevices.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, UsbDevice> entry = iterator.next();
                MyDevice = entry.getValue();

                int deviceVID = MyDevice.getVendorId();
                int devicePID = MyDevice.getProductId();
                // Only the first match is used; the loop stops right after its permission request.
                if (deviceVID == Scanner.TUTINFO_VID && devicePID == Scanner.TUTINFO_PID) {
                    // There is a device connected to our Android device. Try to open it as a Serial Port.
                    requestUserPermission();
                    keep = false;
                } else {
                    MyConnection = null;
                    MyDevice = null;
                }

                if (!keep)
                    break;
            }

            if (keep) {
                Intent intent = new Intent(ACTION_NO_USB);
                MyContext.sendBroadcast(intent);
            }
        } else {
            // There is no USB devices connected.
            Intent intent = new Intent(ACTION_NO_USB);
            MyContext.sendBroadcast(intent);
        }
    }

    /**
     * Registers usbReceiver for the permission reply and for attach and detach broadcasts. From
     * API level 33 (TIRAMISU) the export flag is passed, and RECEIVER_NOT_EXPORTED limits delivery
     * to this app's own and system broadcasts.
     */
    private void setFilter() {
        IntentFilter MyfilterAttach = new IntentFilter();
        MyfilterAttach.addAction(ACTION_USB_PERMISSION);
        MyfilterAttach.addAction(ACTION_USB_DETACHED);
        MyfilterAttach.addAction(ACTION_USB_ATTACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            MyContext.registerReceiver(usbReceiver, MyfilterAttach, Context.RECEIVER_NOT_EXPORTED);
        else
            MyContext.registerReceiver(usbReceiver, MyfilterAttach);
    }

    /**
     * Closes the port without a state report. The receiver and the threads are stopped only by
     * ts_scan_deinit.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(serialPortConnected) {
            MySerialPort.close();
            serialPortConnected =false;
        }
    }

    /*
     *  To detect when a USB device is attached/detached
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        // Runs on the main thread. A detach disconnects only when it concerns MyDevice, but
        // ACTION_USB_DISCONNECTED is broadcast for every detached device.
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                // UsbManager adds EXTRA_PERMISSION_GRANTED to the mutable PendingIntent built in
                // requestUserPermission.
                boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                if (granted) { // User accepted our USB connection. Try to open the device as a serial port
                    Log.d(TAG, "isConnecting = "+isConnecting +" serialPortConnected = "+serialPortConnected);
                    // A grant starts a connection only when none is open or in progress, so
                    // repeated grants cannot open the device twice.
                    if (!isConnecting && !serialPortConnected) {
                        // Set here and cleared only at the end of ConnectionThread.
                        isConnecting = true;
                        Intent broadcast = new Intent(ACTION_USB_PERMISSION_GRANTED);
                        context.sendBroadcast(broadcast);
                        // The device is opened here on the main thread; the serial setup that
                        // follows runs on the executor.
                        MyConnection = MyusbManager.openDevice(MyDevice);
                        executorService.execute(new ConnectionThread());
                    }
                } else {
                    // User not accepted our USB connection.
                    Intent broadcast = new Intent(ACTION_USB_PERMISSION_NOT_GRANTED);
                    context.sendBroadcast(broadcast);
                }
            } else if (intent.getAction().equals(ACTION_USB_ATTACHED)) {
                // A new attach starts a fresh scan and permission request unless a port is already
                // open.
                if (!serialPortConnected) {
                    findSerialPortDevice(); // A USB device has been attached.
                }
            } else if (intent.getAction().equals(ACTION_USB_DETACHED)){ // Usb device was disconnected.
                if (MyDevice != null && MyDevice.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)))
                    ts_scan_disconnect();
                Intent broadcast = new Intent(ACTION_USB_DISCONNECTED);
                context.sendBroadcast(broadcast);
            }
        }
    };

    /**
     * isConnecting covers the time from a permission grant to the end of ConnectionThread;
     * serialPortConnected is true while MySerialPort is open.
     */
    private boolean isConnecting = false;
    private boolean serialPortConnected;

    /**
     * The result comes back as an ACTION_USB_PERMISSION broadcast limited to this package.
     */
    private void requestUserPermission() {
        PendingIntent MypendingIntent;
        // From API level 31 (S) a PendingIntent must state its mutability. It is mutable so
        // UsbManager can add the device and grant extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MypendingIntent = PendingIntent.getBroadcast(MyContext, 0, new Intent(
                    ACTION_USB_PERMISSION
            ).setPackage(MyContext.getPackageName()), PendingIntent.FLAG_MUTABLE);
        } else {
            MypendingIntent = PendingIntent.getBroadcast(MyContext, 0, new Intent(
                    ACTION_USB_PERMISSION
            ).setPackage(MyContext.getPackageName()), 0);
        }
        MyusbManager.requestPermission(MyDevice, MypendingIntent);
    }

    private void Sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    private void _ts_clean_comm(){
    }


    /**
     * Maps each public trigger mode to the module's code, for example DB_TRIGGER_M_HOST (4) to
     * 0x08. Any value without a case becomes the level code 0x00.
     */
    private byte _hd_ts_trigger_mode_db_to_se955(byte mode)
    {
        if (DB_TRIGGER_MODE_E.DB_TRIGGER_M_LEVEL == mode)
            return CTS_TRIGGER_MODE_E.TRIGGER_MODE_LEVEL;
        else if (DB_TRIGGER_MODE_E.DB_TRIGGER_M_PULSE == mode)
            return CTS_TRIGGER_MODE_E.TRIGGER_MODE_PULSE;
        else if (DB_TRIGGER_MODE_E.DB_TRIGGER_M_CONTINUOUS == mode)
            return CTS_TRIGGER_MODE_E.TRIGGER_MODE_CONTINUOUS;
        else if (DB_TRIGGER_MODE_E.DB_TRIGGER_M_AUTOSENS == mode)
            return CTS_TRIGGER_MODE_E.TRIGGER_MODE_AUTOSENS;
        else if (DB_TRIGGER_MODE_E.DB_TRIGGER_M_HOST == mode)
            return CTS_TRIGGER_MODE_E.TRIGGER_MODE_HOST;
        else if (DB_TRIGGER_MODE_E.DB_TRIGGER_M_KEY_CONTINUOUS == mode)
            return CTS_TRIGGER_MODE_E.TRIGGER_MODE_KEY_CONTINUOUS;
        else if (DB_TRIGGER_MODE_E.DB_TRIGGER_M_KEY_AUTOSENS == mode)
            return CTS_TRIGGER_MODE_E.TRIGGER_MODE_KEY_AUTOSENS;
        return CTS_TRIGGER_MODE_E.TRIGGER_MODE_LEVEL;
    }

    /**
     * Reverse mapping. Module codes without a case, including TRIGGER_MODE_BLINK, map to
     * DB_TRIGGER_M_LEVEL.
     */
    private byte _hd_ts_trigger_mode_se955_to_db(byte mode)
    {
        if (CTS_TRIGGER_MODE_E.TRIGGER_MODE_LEVEL == mode)
            return DB_TRIGGER_MODE_E.DB_TRIGGER_M_LEVEL;
        else if (CTS_TRIGGER_MODE_E.TRIGGER_MODE_PULSE == mode)
            return DB_TRIGGER_MODE_E.DB_TRIGGER_M_PULSE;
        else if (CTS_TRIGGER_MODE_E.TRIGGER_MODE_CONTINUOUS == mode)
            return DB_TRIGGER_MODE_E.DB_TRIGGER_M_CONTINUOUS;
        else if (CTS_TRIGGER_MODE_E.TRIGGER_MODE_HOST == mode)
            return DB_TRIGGER_MODE_E.DB_TRIGGER_M_HOST;
        else if (CTS_TRIGGER_MODE_E.TRIGGER_MODE_AUTOSENS == mode)
            return DB_TRIGGER_MODE_E.DB_TRIGGER_M_AUTOSENS;
        else if (CTS_TRIGGER_MODE_E.TRIGGER_MODE_KEY_CONTINUOUS == mode)
            return DB_TRIGGER_MODE_E.DB_TRIGGER_M_KEY_CONTINUOUS;
        else if (CTS_TRIGGER_MODE_E.TRIGGER_MODE_KEY_AUTOSENS == mode)
            return DB_TRIGGER_MODE_E.DB_TRIGGER_M_KEY_AUTOSENS;
        return DB_TRIGGER_MODE_E.DB_TRIGGER_M_LEVEL;
    }
}
