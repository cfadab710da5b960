// Replacement (own code, written from the callers) for the outside serial-over-USB library:
// a USB CDC ACM serial link that does the real work over UsbDeviceConnection.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;

public class CDCSerialDevice extends UsbSerialDevice {
    private static final String TAG = "CDCSerialDevice";

    private static final int CDC_REQTYPE_HOST2DEVICE = 0x21;
    private static final int CDC_SET_LINE_CODING = 0x20;
    private static final int CDC_SET_CONTROL_LINE_STATE = 0x22;
    // DTR | RTS
    private static final int CDC_CONTROL_LINE_ON = 0x0003;
    private static final int USB_TIMEOUT = 1000;

    private final UsbDeviceConnection connection;
    private UsbInterface controlInterface;
    private UsbInterface dataInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbRequest inRequest;
    private volatile boolean running;
    private UsbReadCallback readCallback;

    // dwDTERate (little endian), bCharFormat, bParityType, bDataBits: 9600 8N1
    private final byte[] lineCoding = {(byte) 0x80, 0x25, 0x00, 0x00, 0x00, 0x00, 0x08};

    public CDCSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.connection = connection;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && controlInterface == null) {
                controlInterface = usbInterface;
            } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && dataInterface == null) {
                dataInterface = usbInterface;
            }
        }
    }

    @Override
    public boolean open() {
        if (connection == null) {
            return false;
        }
        if (controlInterface != null && !connection.claimInterface(controlInterface, true)) {
            Log.e(TAG, "control interface not claimed");
            return false;
        }
        if (!connection.claimInterface(dataInterface, true)) {
            Log.e(TAG, "data interface not claimed");
            return false;
        }
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = dataInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = endpoint;
                } else {
                    outEndpoint = endpoint;
                }
            }
        }
        if (inEndpoint == null || outEndpoint == null) {
            Log.e(TAG, "bulk endpoints not found");
            return false;
        }
        inRequest = new UsbRequest();
        if (!inRequest.initialize(connection, inEndpoint)) {
            return false;
        }
        sendControl(CDC_SET_CONTROL_LINE_STATE, CDC_CONTROL_LINE_ON, null);
        sendControl(CDC_SET_LINE_CODING, 0, lineCoding);
        return true;
    }

    @Override
    public void write(byte[] buffer) {
        if (connection.bulkTransfer(outEndpoint, buffer, buffer.length, USB_TIMEOUT) < 0) {
            Log.e(TAG, "write failed");
        }
    }

    /**
     * Starts the read thread: each bulk IN transfer of up to one packet is handed to the callback.
     * A UsbRequest is used rather than bulkTransfer so the read can wait without a timeout loop.
     */
    @Override
    public void read(UsbReadCallback callback) {
        readCallback = callback;
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
                while (running) {
                    buffer.clear();
                    if (inRequest.queue(buffer) && running && connection.requestWait() == inRequest
                            && buffer.position() > 0) {
                        byte[] data = new byte[buffer.position()];
                        buffer.flip();
                        buffer.get(data);
                        readCallback.onReceivedData(data);
                    } else {
                        SystemClock.sleep(10);
                    }
                }
            }
        }, TAG + "-read").start();
    }

    @Override
    public void close() {
        running = false;
        if (inRequest != null) {
            inRequest.cancel();
            inRequest.close();
        }
        if (controlInterface != null) {
            connection.releaseInterface(controlInterface);
        }
        connection.releaseInterface(dataInterface);
        connection.close();
    }

    @Override
    public void setBaudRate(int baudRate) {
        lineCoding[0] = (byte) baudRate;
        lineCoding[1] = (byte) (baudRate >> 8);
        lineCoding[2] = (byte) (baudRate >> 16);
        lineCoding[3] = (byte) (baudRate >> 24);
        sendControl(CDC_SET_LINE_CODING, 0, lineCoding);
    }

    @Override
    public void setDataBits(int dataBits) {
        lineCoding[6] = (byte) dataBits;
        sendControl(CDC_SET_LINE_CODING, 0, lineCoding);
    }

    @Override
    public void setStopBits(int stopBits) {
        lineCoding[4] = (byte) stopBits;
        sendControl(CDC_SET_LINE_CODING, 0, lineCoding);
    }

    @Override
    public void setParity(int parity) {
        lineCoding[5] = (byte) parity;
        sendControl(CDC_SET_LINE_CODING, 0, lineCoding);
    }

    /**
     * CDC ACM has no flow control request; the only value used, off, needs nothing sent.
     */
    @Override
    public void setFlowControl(int flowControl) {
    }

    /**
     * The CDC serial-state notifications are not read, so the CTS callback is never called.
     */
    @Override
    public void getCTS(UsbCTSCallback callback) {
    }

    /**
     * The CDC serial-state notifications are not read, so the DSR callback is never called.
     */
    @Override
    public void getDSR(UsbDSRCallback callback) {
    }

    private void sendControl(int request, int value, byte[] data) {
        int index = controlInterface != null ? controlInterface.getId() : 0;
        int ret = connection.controlTransfer(CDC_REQTYPE_HOST2DEVICE, request, value, index,
                data, data == null ? 0 : data.length, USB_TIMEOUT);
        Log.d(TAG, "control request " + request + " returned " + ret);
    }
}
