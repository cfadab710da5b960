/*
 * Finds a USB device matching either of two vendor/product id pairs, asks the user for permission,
 * claims its first interface and offers bulk reads and writes on two of its endpoints. The
 * constructor posts a scan on the Handler. The scan repeats every detectionTime ms until a device
 * turns up or the retry count runs out, which ends in OnUsbDetectionTimeout. A match leads to
 * requestPermission, whose broadcast reaches mUsbReceiver. On a grant, findIntfAndEpt opens the
 * connection, sets epIn and epOut, then fires OnUsbConnectionListener. The transfer methods return
 * -2 until that connection exists, and closeUsbDevice releases it and clears the device fields.
 */
package com.galvedex.peripherservice.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * USB设备管理工具(主要负责检测设备,请求权限,连接设备)
 */
public class IminUsbDevice {

    /**
     * The constructor needs a thread with a Looper: the Handler in mHandler posts the detection
     * loop onto the thread that built this object.
     */
    private static final String TAG = "IminUsbDevice";
    private static final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";
    /** 目标设备厂商id */
    private static final int vendorId = 10473;
    private static final int productId = 653;
    /** s1设备厂商id */
    private static final int s1vendorId = 1155;
    private static final int s1productId = 30016;
    /**设备响应-读端点**/
    private UsbEndpoint epIn;
    /**指令传输-写端点**/
    private UsbEndpoint epOut;
    private UsbManager usbManager;
    private UsbDeviceConnection mDeviceConnection;
    private UsbInterface mInterface;
    private Context mContext;
    private Handler mHandler = new Handler();
    private int usbDetectionNum = 5;
    private UsbDevice mUsbDevice;
    private onUsbListener mListener;

    public interface onUsbListener {
        void OnUsbDetectionTimeout();
        void OnUsbConnectionListener();
    }

    /**
     * Scans run one more time than usbDetectionNum before giving up. With usbDetectionNum 2 and no
     * device, the first scan sees 2 and reposts, the second sees 1 and reposts, and the third sees
     * 0 and reports the timeout, leaving the count at -1. Because the first scan is only posted, a
     * listener set right after construction on the same thread is in place before any callback.
     */
    public IminUsbDevice(Context context, int usbDetectionNum, int detectionTime) {
        this.usbDetectionNum = usbDetectionNum;
        mContext = context.getApplicationContext();
        usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(findUsbDevice()) {
                    requestPermission();
                } else if (IminUsbDevice.this.usbDetectionNum>0){
                     // Here this is the anonymous Runnable, so the same scan is queued again after
                     // detectionTime ms.
                     mHandler.postDelayed(this,detectionTime);
                } else {
                    notifyUsbDetectionTimeout();
                }
                // The decrement comes after the branch, so the usbDetectionNum>0 check sees the count
                // from before this attempt. A successful find still decrements but never reposts.
                IminUsbDevice.this.usbDetectionNum--;
            }
        });
    }


    /**
     * 取设备的第一个接口并建立连接
     */
    private void findIntfAndEpt() {
        // Only interface 0 is ever used; any other interfaces of the device are ignored.
        UsbInterface intf = null;
        if (mUsbDevice.getInterfaceCount() > 0) {
            intf = mUsbDevice.getInterface(0);
            Log.d(TAG, "0 " + intf);
            mInterface = intf;
        }

        if (mInterface != null) {
            if (usbManager.hasPermission(mUsbDevice)) {
                //初始化端点设备，同时占有设备
                UsbDeviceConnection connection = usbManager.openDevice(mUsbDevice);
                if (connection == null) {
                    return;
                }
                // The true flag forces the claim, detaching a kernel driver bound to the interface
                // if needed. After a failed claim the connection is closed, so no unused handle
                // stays open.
                if (connection.claimInterface(mInterface, true)) {
                    Log.i(TAG, "找到接口");
                    // 用UsbDeviceConnection 与 UsbInterface 进行端点设置和通讯
                    mDeviceConnection = connection;
                    getEndpoint(mDeviceConnection, mInterface);
                    // The listener hears of the connection only after the endpoints are set, so
                    // transfers started from the callback already have both endpoints.
                    notifyUsbConnection();
                } else {
                    connection.close();
                }
            } else {
                Log.i(TAG, "没有权限");
            }
        } else {
            Log.i(TAG, "没有找到接口");
        }

    }
    /**
     * 寻找可用通道
     *
     */
    private void getEndpoint(UsbDeviceConnection connection, UsbInterface intf) {
        // Endpoints are picked by index, not by their reported direction: index 1 is taken as the
        // write endpoint and index 0 as the read endpoint.
        if (intf.getEndpoint(1) != null) {
            epOut = intf.getEndpoint(1);
        }
        if (intf.getEndpoint(0) != null) {
            epIn = intf.getEndpoint(0);
        }
    }

    /**
     * 寻找目标Usb设备
     *
     */
    public boolean findUsbDevice() {
        // The first device in the map's iteration order that matches either id pair wins. HashMap
        // gives no fixed order, so with both devices attached either may be chosen. When nothing
        // matches, mUsbDevice keeps its earlier value.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Log.i(TAG, "usb设备：" + String.valueOf(deviceList.size()));
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        List<String> strings=new ArrayList<>();
        while (deviceIterator.hasNext()) {
            UsbDevice usbDevice=deviceIterator.next();
            strings.add(String.valueOf(usbDevice.getVendorId()));
            strings.add(String.valueOf(usbDevice.getProductId()));
            Log.i(TAG, "findUsbDevice VendorId ："+usbDevice.getVendorId()+" , ProductId= "+usbDevice.getProductId());
            //直接不区分
            if ((usbDevice.getVendorId() == vendorId && usbDevice.getProductId() == productId)
                    ||(usbDevice.getVendorId() == s1vendorId && usbDevice.getProductId() == s1productId)){
                mUsbDevice=usbDevice;
                Log.i(TAG, "找到设备");
                return true;
            }
        }
        return false;
    }

    /**
     * 请求usb权限
     */
    public void requestPermission() {
        // The receiver is registered before the request so the grant or deny broadcast is not
        // missed. Every call registers mUsbReceiver again, and the answer unregisters it.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, new Intent(
                ACTION_USB_PERMISSION), 0);
        // Attach and detach actions are also subscribed, but onReceive acts only on the permission
        // action.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mUsbReceiver, filter);
        usbManager.requestPermission(mUsbDevice, pi);
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {



        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Unregistering on the first permission answer pairs with the registration done by
                // requestPermission; attach or detach broadcasts leave the receiver registered.
                mContext.unregisterReceiver(this);
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A missing grant extra counts as a refusal. The answer must also name the
                    // same device that findUsbDevice stored, so a reply about another device is
                    // ignored.
                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false)
                            && mUsbDevice != null && mUsbDevice.equals(usbDevice)) {
                        mUsbDevice = usbDevice;
                        findIntfAndEpt();
                    } else {
                        Log.i(TAG, "用户点击拒绝了");
                    }
                }
            }
        }
    };

    /**
     * 关闭Usb设备
     */
    public boolean closeUsbDevice() {
        try {
            // With no connection or interface there is nothing to release, so repeated calls do
            // nothing and still return true.
            if (mDeviceConnection == null || mInterface == null)
                return true;
            mDeviceConnection.releaseInterface(mInterface);
            mInterface = null;
            mDeviceConnection.close();
            mDeviceConnection = null;
            mUsbDevice = null;
        } catch (Exception e) {
            Log.i(TAG, "closeUsbDevice exception: " + e.getMessage().toString());
        }
        return true;
    }

    /**
     * 返回设备连接对象
     *
     * @return 设备连接对象
     */
    public UsbDeviceConnection getDeviceConnection() {
        return mDeviceConnection;
    }

    public int bulkTransferOut(byte[] buffer, int offset, int length) {
        // -2 tells the caller no connection is open yet; otherwise the value comes straight from
        // bulkTransfer.
        if (mDeviceConnection == null) {
            return -2;
        }
        return mDeviceConnection.bulkTransfer(epOut, buffer, offset, length);
    }

    public int bulkTransferIn(byte[] buffer, int offset, int length) {
        // Same -2 rule as bulkTransferOut, but reading through epIn.
        if (mDeviceConnection == null) {
            return -2;
        }
        return mDeviceConnection.bulkTransfer(epIn, buffer, offset, length);
    }

    public void setUsbListener(onUsbListener listener){
      this.mListener = listener;
    }

    private void notifyUsbDetectionTimeout(){
      // Events that fire while no listener is set are dropped, not queued.
      if (mListener != null){
          mListener.OnUsbDetectionTimeout();
      }
    }

    private void notifyUsbConnection(){
        if (mListener != null){
            mListener.OnUsbConnectionListener();
        }
    }

}
