/*
 * Drives a barcode scanner over a USB CDC data interface, turning its incoming packets into
 * decoded barcode data and config callbacks. start picks the CDC data interface and its in and out
 * endpoints, then launches a worker thread whose run opens the device, sends a session start and
 * stop command, and loops reading packets through UsbRequest. Barcode payload fragments collect in
 * dataOutput until SsiHeader reports the last packet, then go to scannerListener with a symbology
 * name, and every completed read is acknowledged. stop only clears isRunning, and the worker
 * itself closes the connection and clears runThread when its loop ends.
 */
package com.galvedex.peripherservice.scanner.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class UsbCDCScanner extends Scanner {

    private String TAG = "UsbCDCScanner";
    /**
     * These match the platform's USB attach and detach broadcast actions and are compared against
     * the incoming intent's action in usbReceiver.
     */
    public static final String ACTION_USB_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    public static final String ACTION_USB_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";
    /**
     * Each instance has its own buffer. Payload fragments collect here until a packet marks itself
     * as the last one, and then the buffer is reset.
     */
    private ByteArrayOutputStream dataOutput = new ByteArrayOutputStream();
    /**
     * Both endpoints are set by start from the CDC data interface: reads are queued on the in
     * endpoint and sendData writes to the out endpoint. run's cleanup nulls the in endpoint but
     * leaves the out endpoint set.
     */
    private UsbEndpoint usbEndpointIn;
    private UsbEndpoint usbEndpointOut;
    private Context context;
    /**
     * Non-null while a worker exists. start checks it together with isRunning, and only run's
     * finally block sets it back to null, so a stopped worker must finish before a new one can
     * start.
     */
    private volatile Thread runThread = null;

    /**
     * On attach, the device is looked up again and the scanner started; on detach, only the
     * running flag is cleared.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_USB_ATTACHED)) {
                if (null != usbManager) {
                    // Re-resolving hwDevice makes the next worker open the newly attached device.
                    // start does nothing if the earlier worker has not yet ended.
                    hwDevice = findSerialPortDevice();
                    if (hwDevice != null) {
                        start();
                    }
                }
            } else if (intent.getAction().equals(ACTION_USB_DETACHED)) {
                stop();
            }
        }
    };

    /**
     * Keeps the context locally as well as passing it, with the device, to Scanner.
     */
    protected UsbCDCScanner(Context context, UsbDevice usbDevice) {
        super(context, usbDevice);
        this.context = context;
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public boolean setScanTimeout(long ms) {

        return false;
    }

    @Override
    public boolean setScanGrep(long count) {

        return false;
    }

    @Override
    public boolean setDecodeType(String cmds) {
        // The hex string is converted and sent as is. Any failure is rethrown unchecked, and
        // false means the command did not go out.
        try {
            byte[] bRawBuffer = Utils.outHexStringToBytes(cmds);
            Log.d(TAG, "setDecodeTypebyte:" + Arrays.toString(bRawBuffer) + " cmds:" + cmds);
            if (sendData(bRawBuffer)) {
                return true;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    @Override
    public void start() {

        // Both checks are needed. After stop, isRunning is false but runThread stays set until the
        // old worker exits, so a second worker cannot share the connection.
        if ( !isRunning  && null == runThread) {
            isRunning = true;
            // The interface must already be resolvable, since its endpoints are read straight
            // away.
            usbInterface = getUsbInterface(UsbConstants.USB_CLASS_CDC_DATA);
            // If several endpoints share a direction, the last one found wins.
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint usbEndpoint = usbInterface.getEndpoint(i);
                if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    usbEndpointIn = usbEndpoint;
                } else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    usbEndpointOut = usbEndpoint;
                }
            }
            // isRunning is set before the thread starts, so sendData inside run can already send.
            runThread = new Thread(this);
            runThread.start();
        }
    }

    @Override
    public void stop() {
        // The worker clears runThread when it ends, so start cannot add a second worker meanwhile.
        isRunning = false;
    }

    /**
     * Returns the first device in the manager's list that has any CDC data interface, or null when
     * the list is empty or no device matches. HashMap iteration order decides which one wins when
     * several match.
     */
    private UsbDevice findSerialPortDevice() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (!deviceList.isEmpty()) {
            for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                UsbDevice usbDevice = entry.getValue();
                int count = usbDevice.getInterfaceCount();
                for (int index = 0; index < count; index++) {
                    UsbInterface usbInterface = usbDevice.getInterface(index);
                    if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                        return usbDevice;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void run() {

        // The connection is opened on the worker thread. sendData depends on it from here until
        // the finally block closes it and sets it to null.
        connection = usbManager.openDevice(hwDevice);
        UsbRequest usbRequest = null;
        try {
            // One 1024-byte buffer is reused for every request and cleared after each read.
            ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
            // A session start, then a session stop 100 ms later, goes out before reading begins.
            // Both go through sendData, which needs the connection opened above and isRunning
            // already true.
            startScannerSession();
            Thread.sleep(100);
            stopScannerSession();
            Thread.sleep(100);
            if (scannerListener != null) {
                scannerListener.getRunningStatus(SCANNER_START);
            }
            while (isRunning) {
                // A fresh request is made each iteration and closed at the end of that same
                // iteration.
                usbRequest = new UsbRequest();
                if (usbRequest.initialize(connection, usbEndpointIn)) {
                    usbRequest.queue(byteBuffer);
                    try {
                        // requestWait blocks until a queued request finishes. Only one is queued,
                        // so a stop takes effect only after the next packet from the scanner ends
                        // this wait.
                        if (usbRequest == connection.requestWait()) {
                            Log.d(TAG, "usbRequest = " + usbRequest);
                            // position is the number of bytes the request wrote. flip and get copy
                            // exactly those bytes, and clear readies the buffer for the next
                            // queue.
                            int len = byteBuffer.position();
                            byte[] buff = new byte[len];
                            byteBuffer.flip();
                            byteBuffer.get(buff, 0, len);
                            byteBuffer.rewind();
                            byteBuffer.clear();
                            Log.d(TAG, "Zebra getData: " + com.galvedex.peripherservice.utils.Utils.bytes2hex(buff));
                            // Only packets longer than five bytes are parsed, and byte 1 selects
                            // the packet kind. Packets of any other kind or length are only logged
                            // and acknowledged.
                            if (len > 5 && buff[1] == (byte) 243) {//barcode data
                                SsiHeader ssiHeader = new SsiHeader(buff);
                                // Example: a 20-byte packet gives dataStart 5 and dataLen 13, so
                                // bytes 5 to 17 are appended.
                                dataOutput.write(buff, ssiHeader.dataStart, ssiHeader.dataLen);
                                if (ssiHeader.isLastPacket) {
                                    if (scannerListener != null) {
                                        // The payload is copied into its own array before
                                        // dataOutput is reset, so the listener keeps the whole
                                        // barcode assembled from all fragments.
                                        byte[] data = new byte[dataOutput.size()];
                                        System.arraycopy(dataOutput.toByteArray(), 0, data, 0, data.length);
                                        scannerListener.getData(data, ssiHeader.barCodeName, scannerHWSerialNumber);
                                    }
                                    // The reset happens even without a listener, so the next
                                    // barcode starts with an empty buffer.
                                    dataOutput.reset();
                                }
                            } else if (len > 5 && buff[1] == (byte) 208) {//Scanner config
                                if (scannerListener != null) {
                                    byte[] data = new byte[dataOutput.size()];
                                    System.arraycopy(dataOutput.toByteArray(), 0, data, 0, data.length);
                                    // The whole raw packet, header included, goes to getConfig,
                                    // with an empty name.
                                    scannerListener.getConfig(buff, "", scannerHWSerialNumber);
                                }
                            }
                            // The acknowledgement is sent after every completed read, whatever the
                            // packet kind.
                            byte[] bRawBuffer = Utils.outHexStringToBytes(Utils.ACK);

                            sendData(bRawBuffer); // acknowledge the received packet
                            Log.d(TAG, "CMD = " + Integer.toHexString(buff[1]) + " byteBuffer.position() = " + byteBuffer.position());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                usbRequest.close();
                Log.d(TAG, "isRunning = " + isRunning);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Listeners hear the stop status on every exit, normal or not.
            if (scannerListener != null) {
                scannerListener.getRunningStatus(SCANNER_STOP);
            }
            if (connection != null) {
                // The interface is released and the connection state dropped only when a
                // connection was opened. runThread is cleared in both cases, which lets start
                // launch a new worker.
                connection.releaseInterface(usbInterface);
                connection.close();
                connection = null;
                usbInterface = null;
                usbEndpointIn = null;
            }
            if(usbRequest != null){
                usbRequest.close();
            }
            runThread = null;
        }
    }

    private boolean sendData(byte[] bRawBuffer) {
        // Data is dropped, and false returned, unless a connection is open and the worker is
        // running, so commands sent before start have no effect.
        if (connection != null && isRunning) {
            // The interface is claimed with force on every send. The 5 ms bulkTransfer result is
            // logged, and a negative value means the transfer failed.
            connection.claimInterface(usbInterface, true);
            int returnBytes = connection.bulkTransfer(usbEndpointOut, bRawBuffer, bRawBuffer.length, 5);
            Log.d(TAG, "returnBytes = " + returnBytes);
            return returnBytes >= 0;
        }
        return false;
    }

    public void startScannerSession() {
        sendData(Utils.outHexStringToBytes(Utils.START_SESSION));
    }

    public void stopScannerSession() {
        sendData(Utils.outHexStringToBytes(Utils.STOP_SESSION));
    }

    // Parsed header of an SSI decode data packet.
    private static class SsiHeader
    {
        /**
         * These defaults stand when the packet is five bytes or shorter: dataLen stays 0, the
         * packet counts as the last one, and barCodeName stays null.
         */
        boolean isFirstPacketStart = true;
        boolean isLastPacket = true;
        byte barCodeType = 0;
        String barCodeName;
        int dataLen = 0;
        int dataStart = 5;  // Skip over the SSI Header to the first byte of data bytes.

        SsiHeader(byte[] header)
        {
            // Byte 3 carries the packet-sequence flags and byte 4 the symbology code.
            if(header.length>5) {
                // Example: header[3] = 0x02 gives a first packet that is not the last one, so its
                // data stays buffered until a later packet with bit 0x02 clear.
                isFirstPacketStart = (header[3] & 0x01) == 0;   // 0 means it is the first packet.
                isLastPacket = (header[3] & 0x02) == 0; // 0 means it is the last packet.
                barCodeType = header[4];
                // The mask turns the signed byte into the range 0 to 255. header[4] = (byte) 0x88
                // is -120 as a byte but 136 after masking, which the table names UPC-A + 5.
                barCodeName=getSymbology(barCodeType & 0xFF);
                dataStart = 5;
                // The last two bytes of the packet are left out of the payload, so dataLen is the
                // length minus seven.
                dataLen = header.length - 2 - dataStart;
            }

        }

        /**
         * Maps a symbology code to a display name with a switch. Any code without a case, such as
         * 0xd, yields Unknown symbol.
         */
        public String getSymbology(int codeID) {
            String sName = "Unknown symbol";
            switch (codeID) {
                case 0x1:
                    sName = "Code 39";
                    break;
                case 0x2:
                    sName = "Codabar";
                    break;
                case 0x3:
                    sName = "Code 128";
                    break;
                case 0x4:
                    sName = "Discrete 2 of 5";
                    break;
                case 0x5:
                    sName = "IATA";
                    break;
                case 0x6:
                    sName = "ITF";
                    break;
                case 0x7:
                    sName = "Code 93";
                    break;
                case 0x8:
                    sName = "UPC-A";
                    break;
                case 0x9:
                    sName = "UPC-E";
                    break;
                case 0xa:
                    sName = "EAN-8";
                    break;
                case 0xb:
                    sName = "EAN-13";
                    break;
                case 0xc:
                    sName = "Code 11";
                    break;
                case 0xe:
                    sName = "MSI";
                    break;
                case 0xf:
                    sName = "EAN-128";
                    break;
                case 0x10:
                    sName = "UPC-E1";
                    break;
                case 0x11:
                    sName = "PDF-417";
                    break;
                case 0x13:
                    sName = "Code 39 Full ASCII";
                    break;
                case 0x15:
                    sName = "Trioptic";
                    break;
                case 0x16:
                    sName = "Bookland";
                    break;
                case 0x17:
                    sName = "Coupon Code";
                    break;
                case 0x19:
                    sName = "ISBT-128";
                    break;
                case 0x1a:
                    sName = "Micro PDF";
                    break;
                case 0x1b:
                    sName = "Data Matrix";
                    break;
                case 0x1c:
                    sName = "QR Code";
                    break;
                case 0x1e:
                    sName = "Postnet (US)";
                    break;
                case 0x1f:
                    sName = "Planet (US)";
                    break;
                case 0x20:
                    sName = "Code 32";
                    break;
                case 0x21:
                    sName = "ISBT Concatenated";
                    break;
                case 0x22:
                    sName = "Japan Postal";
                    break;
                case 0x23:
                    sName = "Postal Australia";
                    break;
                case 0x24:
                    sName = "Dutch Postal";
                    break;
                case 0x25:
                    sName = "Maxicode";
                    break;
                case 0x26:
                    sName = "Postbar";
                    break;
                case 0x27:
                    sName = "UK Postal";
                    break;
                case 0x28:
                    sName = "Macro PDF";
                    break;
                case 0x30:
                    sName = "RSS-14";
                    break;
                case 0x31:
                    sName = "RSS Limited";
                    break;
                case 0x32:
                    sName = "RSS Expanded";
                    break;
                case 0x48:
                    sName = "UPC-A + 2";
                    break;
                case 0x49:
                    sName = "UPC-E + 2";
                    break;
                case 0x4a:
                    sName = "EAN-8 + 2";
                    break;
                case 0x4b:
                    sName = "EAN-13 + 2";
                    break;
                case 0x50:
                    sName = "UPC-E1 + 2";
                    break;
                case 0x51:
                    sName = "Composite (CC-A + EAN-128)";
                    break;
                case 0x52:
                    sName = "Composite (CC-A + EAN-13)";
                    break;
                case 0x53:
                    sName = "Composite (CC-A + EAN-8)";
                    break;
                case 0x54:
                    sName = "Composite (CC-A + RSS Expanded)";
                    break;
                case 0x55:
                    sName = "Composite (CC-A + RSS Limited)";
                    break;
                case 0x56:
                    sName = "Composite (CC-A + RSS-14)";
                    break;
                case 0x57:
                    sName = "Composite (CC-A + UPC-A)";
                    break;
                case 0x58:
                    sName = "Composite (CC-A + UPC-E)";
                    break;
                case 0x59:
                    sName = "Composite (CC-C + EAN-128)";
                    break;
                case 0x5a:
                    sName = "TLC-39";
                    break;
                case 0x61:
                    sName = "Composite (CC-B + EAN-128)";
                    break;
                case 0x62:
                    sName = "Composite (CC-B + EAN-13)";
                    break;
                case 0x63:
                    sName = "Composite (CC-B + EAN-8)";
                    break;
                case 0x64:
                    sName = "Composite (CC-B + RSS Expanded)";
                    break;
                case 0x65:
                    sName = "Composite (CC-B + RSS Limited)";
                    break;
                case 0x66:
                    sName = "Composite (CC-B + RSS-14)";
                    break;
                case 0x67:
                    sName = "Composite (CC-B + UPC-A)";
                    break;
                case 0x68:
                    sName = "Composite (CC-B + UPC-E)";
                    break;
                case 0x88:
                    sName = "UPC-A + 5";
                    break;
                case 0x89:
                    sName = "UPC-E + 5";
                    break;
                case 0x8a:
                    sName = "EAN-8 + 5";
                    break;
                case 0x8b:
                    sName = "EAN-13 + 5";
                    break;
                case 0x90:
                    sName = "UPC-E1 + 5";
                    break;
                case 0x99:
                    sName = "MultiPacket";
                    break;
                case 0x9a:
                    sName = "Macro Micro PDF";
                    break;
                case 0x37:
                    sName = "Scanlet Webcode";
                    break;
                case 0x38:
                    sName = "Cue CAT Code";
                    break;
            }

            return sName;
        }
    }

}
