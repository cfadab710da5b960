// Replacement (own code, written from the callers) for the outside serial-over-USB library:
// the serial port as the app uses it, made by createUsbSerialDevice for a USB CDC device.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public abstract class UsbSerialDevice implements UsbSerialInterface {

    /**
     * Returns a CDC serial port when the device has a CDC data interface, otherwise null.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                return new CDCSerialDevice(device, connection);
            }
        }
        return null;
    }

    public abstract boolean open();

    public abstract void write(byte[] buffer);

    public abstract void read(UsbReadCallback callback);

    public abstract void close();

    public abstract void setBaudRate(int baudRate);

    public abstract void setDataBits(int dataBits);

    public abstract void setStopBits(int stopBits);

    public abstract void setParity(int parity);

    public abstract void setFlowControl(int flowControl);

    public abstract void getCTS(UsbCTSCallback callback);

    public abstract void getDSR(UsbDSRCallback callback);
}
