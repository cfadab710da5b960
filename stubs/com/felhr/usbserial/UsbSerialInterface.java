// Replacement (own code, written from the callers) for the outside serial-over-USB library:
// the line setting constants, in the encoding of the CDC SET_LINE_CODING request, and the callbacks.
package com.felhr.usbserial;

public interface UsbSerialInterface {
    // bDataBits
    int DATA_BITS_8 = 8;
    // bCharFormat: 0 = 1 stop bit
    int STOP_BITS_1 = 0;
    // bParityType: 0 = none
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }

    interface UsbCTSCallback {
        void onCTSChanged(boolean state);
    }

    interface UsbDSRCallback {
        void onDSRChanged(boolean state);
    }
}
