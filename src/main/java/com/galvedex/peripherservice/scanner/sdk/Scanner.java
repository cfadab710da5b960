/*
 * Abstract base for USB barcode scanners. createScanner inspects a UsbDevice's interface classes
 * and its vendor and product IDs to choose a concrete subclass, then stores the detected interface
 * class as type. Subclasses implement the decode type, timeout and interval setters along with
 * start and stop, and they share the protected USB manager, device, interface and connection
 * fields. Results and running status go out through the ScannerListener that the owner sets.
 */
package com.galvedex.peripherservice.scanner.sdk;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

public abstract class Scanner implements Runnable {
    protected static String TAG = Scanner.class.getName();
    public static int TUTINFO_VID = 44953;                              //USB的VID,TUTINFO
    public static int TUTINFO_PID = 32771;                              //USB的PID,TUTINFO
    public static int ZEBRA_VID = 1504;                                 //USB的VID,ZEBRA
    public static int ZEBRA_PID = 5889;                                 //USB的PID,ZEBRA
    public static String DECODE_DATA = "com.galvedex.scanner.api.decode_data";
    public static String DECODE_DATA_STR = "com.galvedex.scanner.api.decode_data_str";
    public static String LABEL_TYPE = "com.galvedex.scanner.api.label_type";
    public static String RESULT_ACTION = "com.galvedex.scanner.api.RESULT_ACTION";
    public static String DEVICE_CONNECTION = "com.galvedex.scanner.api.DEVICE_CONNECTION";
    public static String DEVICE_DISCONNECTION = "com.galvedex.scanner.api.DEVICE_DISCONNECTION";
    public static final int SCANNER_START = 1;                    //扫描中
    public static final int SCANNER_STOP = 0;                     //空闲

    protected UsbManager usbManager;
    protected int type;
    protected UsbDevice hwDevice;
    protected UsbInterface usbInterface;
    protected UsbDeviceConnection connection;
    /**
     * Volatile, so a write from one thread is seen by another, such as a caller and the thread
     * running run().
     */
    protected volatile boolean isRunning;

    /**
     * Callback for decoded data with its label and string form, configuration replies, and status
     * changes using SCANNER_START or SCANNER_STOP.
     */
    public interface ScannerListener {
        void getData(byte[] data, String label, String data_str);

        void getConfig(byte[] data, String schema, String data_str);

        void getRunningStatus(int status);
    }

    protected String scannerHWSerialNumber;
    protected ScannerListener scannerListener;

    /**
     * Returns null when the context or device is null, or when the IDs match neither known
     * scanner; the caller must check for null.
     */
    public static Scanner createScanner(Context context, final UsbDevice hwDevice) {
        Scanner scanner = null;
        if (context != null && hwDevice != null) {
            int interfaceCount = hwDevice.getInterfaceCount();
            int realInterfaceClass = -1;
            // If several interfaces match, the last one in index order wins: HID at index 0 and
            // CDC data at index 1 give CDC data.
            for (int i = 0; i < interfaceCount; i++) {
                UsbInterface face = hwDevice.getInterface(i);
                int interfaceClass = face.getInterfaceClass();
                Log.d(TAG, "Name = " + face.getName() + " class = " + interfaceClass);
                if (interfaceClass == UsbConstants.USB_CLASS_HID) {
                    realInterfaceClass = UsbConstants.USB_CLASS_HID;
                }
                if (interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) {
                    realInterfaceClass = UsbConstants.USB_CLASS_CDC_DATA;
                }
                if (interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                    realInterfaceClass = UsbConstants.USB_CLASS_VENDOR_SPEC;
                }
            }
            //如果是TUTENG扫码枪
            if (hwDevice.getVendorId() == TUTINFO_VID && hwDevice.getProductId() == TUTINFO_PID) {
                Log.d("hwDevice", "hwDevice.getVendorId() == 44953 && hwDevice.getProductId() == 32771");
                scanner = new UsbTuTeScanner(context, hwDevice);
            } else if (realInterfaceClass != UsbConstants.USB_CLASS_VENDOR_SPEC
                    && hwDevice.getVendorId() == ZEBRA_VID && hwDevice.getProductId() == ZEBRA_PID) {
                Log.d("hwDevice", "realInterfaceClass == UsbConstants.USB_CLASS_CDC_DATA");
                scanner = new UsbCDCScanner(context, hwDevice);
            }

            if (null != scanner) {
                // The value stays -1 when no interface had one of the three classes.
                scanner.type = realInterfaceClass;
            }
        }
        return scanner;
    }

    public int getType() {
        return type;
    }

    protected Scanner(Context context, UsbDevice hwDevice) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.hwDevice = hwDevice;
    }

    /**
     * Returns the first interface of the requested class, or null; this differs from
     * createScanner, which keeps the last match.
     */
    protected UsbInterface getUsbInterface(int usbClassType) {
        int interfaceCount = hwDevice.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface = hwDevice.getInterface(i);
            if (usbInterface.getInterfaceClass() == usbClassType) {
                return usbInterface;
            }
        }
        return null;
    }

    public void setScannerListener(ScannerListener scannerListener) {
        this.scannerListener = scannerListener;
    }


    public abstract boolean setDecodeType(String decodeType);

    public abstract boolean setScanTimeout(long timeout);

    public abstract boolean setScanGrep(long grep);

    public abstract void start();

    public abstract void stop();

    /**
     * Does nothing by default; subclasses that hold a connection can override it to release the
     * connection.
     */
    public void close() {

    }
}
