package com.galvedex.peripherservice.scanner.sdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;

/**
 * Scanner variant for HID devices: every configuration setter reports failure by returning false,
 * and start, stop and run do nothing. Because it still extends Scanner, it inherits the shared USB
 * fields and listener.
 */
public class HidScanner extends Scanner {

    /**
     * Protected, so only the sdk package or subclasses can create one.
     */
    protected HidScanner(Context context, UsbDevice hwDevice) {
        super(context, hwDevice);
    }

    @Override
    public boolean setDecodeType(String decodeType) {
        return false;
    }

    @Override
    public boolean setScanTimeout(long timeout) {
        return false;
    }

    @Override
    public boolean setScanGrep(long grep) {
        return false;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void run() {
    }
}
