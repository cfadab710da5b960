/*
 * Drives a USB barcode scanner through one UsbService instance. start registers a data callback
 * and a state callback and then initialises the link; stop disconnects and then deinitialises it;
 * close only deinitialises it. Scanned codes and configuration replies arrive in the data
 * callback, which copies the bytes, names the symbology from byte 0 of a parameter array via
 * getSymbology, and passes both, with the hardware serial number, to the inherited
 * scannerListener. A state value of 1 becomes a start notification plus a printout of identity
 * strings read from the device, and any other value becomes a stop notification. setDecodeType
 * sends raw command bytes parsed by Utils.
 */
package com.galvedex.peripherservice.scanner.sdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.galvedex.scannerservice.scanner.sdk.tt.UsbService;

import java.util.Arrays;

public class UsbTuTeScanner extends Scanner {
    /**
     * Set from getApplicationContext in the constructor, while usbService below is built from the
     * context exactly as passed in.
     */
    private Context context;
    private UsbService usbService;

    protected UsbTuTeScanner(Context context, UsbDevice usbDevice) {
        super(context, usbDevice);
        this.context = context.getApplicationContext();
        // Created once per scanner; every command, query and callback registration in this class
        // goes through this single instance.
        this.usbService = new UsbService(context);
    }

    /**
     * Not supported by this scanner: always returns false and sends nothing to the device.
     */
    @Override
    public boolean setScanGrep(long timestamp) {
        return false;
    }

    /**
     * Not supported either: always returns false without touching the device.
     */
    @Override
    public boolean setScanTimeout(long timeout) {
        return false;
    }

    @Override
    public boolean setDecodeType(String barcodes) {
        try {
            // barcodes must be "0xNN" tokens as in the Utils command strings, e.g. "0x04, 0xE4,
            // 0x04, 0x00, 0xFF, 0x14" gives six bytes. Parse and send errors are rethrown
            // unchecked, and false means the command did not go out.
            byte[] hexbyte = Utils.outHexStringToBytes(barcodes);
            Log.d(TAG,"setDecodeTypebyte:"+  Arrays.toString(hexbyte)+" cmds:"+barcodes);
            // Only a return value of exactly 0 from ts_scan_send counts as success; any nonzero
            // result falls through to return false.
            if (usbService.ts_scan_send(hexbyte, hexbyte.length) == 0) {
                return true;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    /**
     * One-byte parameter array handed to ts_scan_get_data_fun_register in start, whose index 0 the
     * data callback reads as the symbology code ID. Inside the callback methods a parameter of the
     * same name hides this field, so they read whatever array the callback is given.
     */
    private byte[] pParams = new byte[1];
    /**
     * Both methods copy the first slen or cmdLen bytes into a fresh array before forwarding, so
     * the listener never holds the pData buffer itself, and both return 0.
     */
    UsbService.TsDataCallBack dataCallBack =  new UsbService.TsDataCallBack() {

        @Override
        public int ts_get_data_fun(byte[] pParams, byte[] pData, int slen) {
            byte[] data = new byte[slen];
            // Byte 0 of the parameter array picks the name: for example 0x03 gives "Code 128", and
            // an unlisted value gives "Not Applicable".
            String codeName = getSymbology(pParams[0]);
            // System.arraycopy throws IndexOutOfBoundsException if slen is larger than pData. The
            // listener receives the copy cut to slen bytes.
            System.arraycopy(pData, 0, data, 0, slen);
            // With no listener set, the copied data is dropped and the callback still returns 0.
            if (scannerListener != null) {
                scannerListener.getData(data, codeName, scannerHWSerialNumber);
            }
            return 0;
        }

        // Same copy-and-forward path as ts_get_data_fun, but delivered through getConfig; cmdLen
        // must not exceed the length of pData or the arraycopy throws.
        @Override
        public int ts_get_data_config(byte[] pParams, byte[] pData, int cmdLen) {
            byte[] data = new byte[cmdLen];
            String codeName = getSymbology(pParams[0]);
            System.arraycopy(pData, 0, data, 0, cmdLen);
            if (scannerListener != null) {
                scannerListener.getConfig(data, codeName, scannerHWSerialNumber);
            }
            return 0;
        }
    };
    /**
     * Registered with a null parameter array in start, so its pParams argument is never read here;
     * only the params value decides between start and stop.
     */
    UsbService.TsStateCallBack stateCallBack =  new UsbService.TsStateCallBack() {
        @Override
        public int ts_scan_state_fun(byte[] pParams, byte params) {
            // Only the value 1 is reported as SCANNER_START; every other value, including 0 and
            // negatives, is reported as SCANNER_STOP.
            if (params == 1) {
                if (scannerListener != null) {
                    scannerListener.getRunningStatus(SCANNER_START);
                }
                // Each of the nine queries below uses a fresh 128-byte buffer and the returned
                // length. A positive length copies that many bytes and decodes them with the
                // platform default charset; zero or a negative length prints "null". The results
                // are only printed to standard output and are neither stored nor passed to the
                // listener.
                byte[] out = new byte[128];
                int len = usbService.ts_scan_get_product_name(out,128);
                if (len > 0) {
                    byte[] rOut = new byte[len];
                    System.arraycopy(out, 0, rOut, 0, len);
                    String scan_product_name = new String(rOut);
                    System.out.printf("Len:%d, "  + "product name:%s\r\n", len, scan_product_name);
                } else {
                    System.out.printf("Len:%d, "  + "product name:%s\r\n", len, "null");
                }

                out = new byte[128];
                len = usbService.ts_scan_get_product_id(out,128);
                if (len > 0) {
                    byte[] rOut = new byte[len];
                    System.arraycopy(out, 0, rOut, 0, len);
                    String scan_product_id = new String(rOut);
                    System.out.printf("Len:%d, "  + "product id:%s\r\n", len, scan_product_id);
                } else {
                    System.out.printf("Len:%d, "  + "product id:%s\r\n", len, "null");
                }

                out = new byte[128];
                len = usbService.ts_scan_get_product_date(out,128);
                if (len > 0) {
                    byte[] rOut = new byte[len];
                    System.arraycopy(out, 0, rOut, 0, len);
                    String scan_product_date = new String(rOut);
                    System.out.printf("Len:%d, "  + "product date:%s\r\n", len, scan_product_date);
                } else {
                    System.out.printf("Len:%d, "  + "product date:%s\r\n", len, "null");
                }

                out = new byte[128];
                len = usbService.ts_scan_get_custom_name(out,128);
                if (len > 0) {
                    byte[] rOut = new byte[len];
                    System.arraycopy(out, 0, rOut, 0, len);
                    String scan_custom_name = new String(rOut);
                    System.out.printf("Len:%d, "  + "custom name:%s\r\n", len, scan_custom_name);
                } else {
                    System.out.printf("Len:%d, "  + "custom name:%s\r\n", len, "null");
                }

                out = new byte[128];
                len = usbService.ts_scan_get_custom_id(out,128);
                if (len > 0) {
                    byte[] rOut = new byte[len];
                    System.arraycopy(out, 0, rOut, 0, len);
                    String scan_custom_id = new String(rOut);
                    System.out.printf("Len:%d, "  + "custom id:%s\r\n", len, scan_custom_id);
                } else {
                    System.out.printf("Len:%d, "  + "custom id:%s\r\n", len, "null");
                }

                out = new byte[128];
                len = usbService.ts_scan_get_custom_date(out,128);
                if (len > 0) {
                    byte[] rOut = new byte[len];
                    System.arraycopy(out, 0, rOut, 0, len);
                    String scan_custom_date = new String(rOut);
                    System.out.printf("Len:%d, "  + "custom date:%s\r\n", len, scan_custom_date);
                } else {
                    System.out.printf("Len:%d, "  + "custom date:%s\r\n", len, "null");
                }

                out = new byte[128];
                len = usbService.ts_scan_get_firmware_version(out,128);
                if (len > 0) {
                    byte[] rOut = new byte[len];
                    System.arraycopy(out, 0, rOut, 0, len);
                    String scan_firmware_version = new String(rOut);
                    System.out.printf("Len:%d, "  + "firmware version:%s\r\n", len, scan_firmware_version);
                } else {
                    System.out.printf("Len:%d, "  + "firmware version:%s\r\n", len, "null");
                }

                out = new byte[128];
                len = usbService.ts_scan_get_hardware_version(out,128);
                if (len > 0) {
                    byte[] rOut = new byte[len];
                    System.arraycopy(out, 0, rOut, 0, len);
                    String scan_hardware_version = new String(rOut);
                    System.out.printf("Len:%d, "  + "hardware version:%s\r\n", len, scan_hardware_version);
                } else {
                    System.out.printf("Len:%d, "  + "hardware version:%s\r\n", len, "null");
                }

                out = new byte[128];
                len = usbService.ts_scan_get_complex_sn(out,128);
                if (len > 0) {
                    byte[] rOut = new byte[len];
                    System.arraycopy(out, 0, rOut, 0, len);
                    String scan_complex_sn = new String(rOut);
                    System.out.printf("Len:%d, "  + "COMPLEX SN:%s\r\n", len, scan_complex_sn);
                } else {
                    System.out.printf("Len:%d, "  + "COMPLEX SN:%s\r\n", len, "null");
                }

            } else {
                if (scannerListener != null) {
                    scannerListener.getRunningStatus(SCANNER_STOP);
                }
            }
            // Returns 0 on both branches, whatever the state value was.
            return 0;
        }
    };

    /**
     * Left empty: every listener call in this class comes from the registered callbacks, not from
     * this method.
     */
    @Override
    public void run() {

    }

    @Override
    public void start() {
        // Both callbacks are registered before ts_scan_init is called. The data callback receives
        // the pParams field and the state callback receives null.
        usbService.ts_scan_get_data_fun_register(pParams, dataCallBack);
        usbService.ts_scan_state_fun_register(null, stateCallBack);
        usbService.ts_scan_init();
    }

    @Override
    public void stop() {
        // Disconnects before deinit, whereas close skips the disconnect. An InterruptedException
        // from deinit is rethrown wrapped in a RuntimeException, so callers see an unchecked
        // exception.
        usbService.ts_scan_disconnect();
        try {
            usbService.ts_scan_deinit();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Calls only ts_scan_deinit, with no disconnect first, and wraps InterruptedException the same
     * way stop does.
     */
    @Override
    public void close() {
        try {
            usbService.ts_scan_deinit();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // Maps the code ID byte reported by the scanner to a symbology name.
    public String getSymbology(byte codeID) {
        String code;
        // Codes above 0x7F are written as (byte) casts because byte is signed; for example (byte)
        // 0x8b is -117, the value a received 0x8B byte has here. This table differs from
        // Utils.getSymbology, which takes an unsigned int: here 0xF0 is PDF417, while Utils maps
        // 0x11 to PDF-417.
        switch (codeID) {
            case 0x01:
                code = "Code 39";
                break;
            case 0x02:
                code = "Codabar";
                break;
            case 0x03:
                code = "Code 128";
                break;
            case 0x07:
                code = "Code 93";
                break;
            case 0x04:
                code = "Discrete 2 of 5";
                break;
            case 0x05:
                code = "IATA 2 of 5";
                break;
            case 0x06:
                code = "Interleaved 2 of 5";
                break;
            case 0x30:
                code = "GS1 DataBar-14";
                break;
            case 0x31:
                code = "GS1 DataBar Limited";
                break;
            case 0x0C:
                code = "Code11";
                break;
            case 0x0B:
                code = "EAN 13";
                break;
            case 0x4B:
                code = "EAN 13 with 2 Supps";
                break;
            case (byte) 0x8b:
                code = "EAN 13 with 5 Supps";
                break;
            case 0x0A:
                code = "EAN 8";
                break;
            case 0x4A:
                code = "EAN 8 with 2 Supps";
                break;
            case (byte) 0x8A:
                code = "EAN 8 with 5 Supps";
                break;
            case 0x50:
                code = "UPC E1 with 2 Supps";
                break;
            case (byte) 0x90:
                code = "UPC E1 with 5 Supps";
                break;
            case 0x10:
                code = "UPC E1";
                break;
            case 0x09:
                code = "UPC E0";
                break;
            case 0x49:
                code = "UPC E0 with 2 Supps";
                break;
            case (byte) 0x89:
                code = "UPC E0 with 5 Supps";
                break;
            case 0x08:
                code = "UPC A";
                break;
            case 0x48:
                code = "UPC A with 2 Supps";
                break;
            case (byte) 0x88:
                code = "UPC A with 5 Supps";
                break;
            case 0x0F:
                code = "GS1-128";
                break;
            case (byte) 0xF2:
                code = "Data Matrix(DM)";
                break;
            case (byte) 0xF0:
                code = "PDF417";
                break;
            case 0x0E:
                code = "MSI";
                break;
            case (byte) 0xA3:
                code = "ISSN";
                break;
            case (byte) 0xA4:
                code = "PLESSEY";
                break;
            case (byte) 0xF1:
                code = "QR";
                break;
            case (byte) 0xA2:
                code = "AIM128";
                break;
            case (byte) 0xF3:
                code = "Aztec Code";
                break;
            case (byte) 0xF4:
                code = "Maxi Code";
                break;
            case (byte) 0xF5:
                code = "Veri Code";
                break;
            case (byte) 0xF7:
                code = "Han Xin";
                break;
            case 0x15:
                code = "Trioptic Code 39";
                break;
            case 0x16:
                code = "Bookland EAN";
                break;
            case 0x17:
                code = "Coupon Code";
                break;
            case 0x32:
                code = "GS1 DataBar Expanded";
                break;
            // Any code ID not listed, including 0x00, yields "Not Applicable" rather than null.
            default:
                code = "Not Applicable";
                break;
        }
        return code;
    }
}
