package com.galvedex.peripherservice.scanner.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.galvedex.peripherservice.TestSupport.RecordingListener;
import com.galvedex.peripherservice.TestSupport.ShadowPlayedUsbRequest;
import com.galvedex.peripherservice.scanner.IminScannerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.galvedex.peripherservice.TestSupport.destroyService;
import static com.galvedex.peripherservice.TestSupport.hex;
import static com.galvedex.peripherservice.TestSupport.sentInOrder;
import static com.galvedex.peripherservice.TestSupport.setModel;
import static com.galvedex.peripherservice.TestSupport.usbModule;
import static com.galvedex.peripherservice.TestSupport.waitFor;
import static com.galvedex.peripherservice.TestSupport.waitForResultBroadcast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A Zebra module on USB speaking SSI, played by the test over Robolectric's USB shadows.
 * Robolectric completes a UsbRequest only once its whole buffer is filled, and UsbCDCScanner reads
 * with a 1024-byte buffer, so every transfer the module sends here is 1024 bytes: the SSI header
 * (length, opcode, source, status, symbology), the payload and two checksum bytes. The length byte
 * is not read; the scanner takes the transfer size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayedUsbRequest.class,
        UsbCDCScannerTest.ShadowModuleConnection.class})
public class UsbCDCScannerTest {
    private static final int TRANSFER = 1024;
    private static final int PAYLOAD = TRANSFER - 7;

    /**
     * The module's side of the bulk OUT endpoint: keeps each packet the host writes. (Robolectric's
     * own outgoing pipe is replaced on every claimInterface, which the scanner calls before every
     * write.)
     */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowModuleConnection extends ShadowUsbDeviceConnection {
        static final List<byte[]> hostPackets = new CopyOnWriteArrayList<byte[]>();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            hostPackets.add(Arrays.copyOf(buffer, length));
            return length;
        }
    }

    private Application app;
    private UsbDevice device;
    private ServiceController<IminScannerService> controller;
    private final RecordingListener listener = new RecordingListener();
    private final List<String> scans = listener.scans;
    private final List<Integer> states = listener.states;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        setModel("-1");
        ShadowPlayedUsbRequest.current = null;
        ShadowModuleConnection.hostPackets.clear();
        IminScannerService.scannerConfig = null;
        device = usbModule(Scanner.ZEBRA_VID, Scanner.ZEBRA_PID, 64);
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            destroyService(controller);
        }
        // One more transfer lets a stopped read loop see its stop.
        if (ShadowPlayedUsbRequest.current != null) {
            ShadowPlayedUsbRequest.current.send(new byte[TRANSFER]);
        }
    }

    @Test
    public void decodePacketIsAckedAndGoesOutAsResultBroadcast() throws Exception {
        controller = Robolectric.buildService(IminScannerService.class).create();
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
        // the module, already there when the service started, is driven by one scanner
        assertEquals(1, ReflectionHelpers.<List<?>>getField(controller.get(), "scanners").size());
        ShadowPlayedUsbRequest module = scannerReading();
        waitFor("session start and stop", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sentInOrder(ShadowModuleConnection.hostPackets, hex(Utils.START_SESSION), hex(Utils.STOP_SESSION));
            }
        });
        // Keyboard output off: the test looks at the broadcast only.
        waitFor("config", new Callable<Object>() {
            @Override
            public Object call() {
                return IminScannerService.scannerConfig;
            }
        });
        IminScannerService.scannerConfig.output_type.keyboard.current = IminScannerService.OUTPUT_NONE;

        // Status 0: a first and last packet. Symbology 0x9A (above 0x7F): Macro Micro PDF.
        String barcode = payload("MICROPDF-");
        module.send(transfer(0x00, 0x9A, barcode));
        Intent result = waitForResultBroadcast();
        assertEquals("Macro Micro PDF", result.getStringExtra(Scanner.LABEL_TYPE));
        assertEquals(barcode, result.getStringExtra(IminScannerService.DEFAULT_BROADCAST_EXTRA_STR));
        assertArrayEquals(barcode.getBytes(),
                result.getByteArrayExtra(IminScannerService.DEFAULT_BROADCAST_EXTRA_BYTE));
        waitFor("ACK", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sentInOrder(ShadowModuleConnection.hostPackets, hex(Utils.STOP_SESSION), hex(Utils.ACK));
            }
        });
    }

    @Test
    public void barcodeInTwoPacketsIsJoinedIntoOneScan() throws Exception {
        Scanner scanner = listenedScanner();
        final ShadowPlayedUsbRequest first = startedReading(scanner);

        // Status bit 1 set: more packets follow; bit 0 set: a continuation packet.
        String part1 = payload("part1-");
        String part2 = payload("part2-");
        first.send(transfer(0x02, 0x1B, part1));
        ShadowPlayedUsbRequest second = waitFor("next read", new Callable<ShadowPlayedUsbRequest>() {
            @Override
            public ShadowPlayedUsbRequest call() {
                return ShadowPlayedUsbRequest.current != first ? ShadowPlayedUsbRequest.current : null;
            }
        });
        second.send(transfer(0x01, 0x1B, part2));
        waitFor("joined scan", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return scans.size() > 0;
            }
        });
        assertEquals(Arrays.asList("Data Matrix:" + part1 + part2), scans);
        waitFor("two ACKs", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sentInOrder(ShadowModuleConnection.hostPackets, hex(Utils.STOP_SESSION), hex(Utils.ACK), hex(Utils.ACK));
            }
        });
        scanner.stop();
    }

    @Test
    public void startAfterStopWaitsForTheOldWorkerAndEachReadRequestIsClosed() throws Exception {
        final Scanner scanner = listenedScanner();
        final ShadowPlayedUsbRequest first = startedReading(scanner);
        // Stopped, then started again while the worker still waits for its read: no second worker
        // on the same connection. Once the read ends the worker ends, and a start works again.
        Object worker = ReflectionHelpers.getField(scanner, "runThread");
        scanner.stop();
        scanner.start();
        assertSame(worker, ReflectionHelpers.getField(scanner, "runThread"));
        first.send(new byte[TRANSFER]);
        waitFor("old worker ended", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReflectionHelpers.getField(scanner, "runThread") == null;
            }
        });
        scanner.start();
        final ShadowPlayedUsbRequest second = waitFor("new worker reading", new Callable<ShadowPlayedUsbRequest>() {
            @Override
            public ShadowPlayedUsbRequest call() {
                return ShadowPlayedUsbRequest.current != first ? ShadowPlayedUsbRequest.current : null;
            }
        });
        second.send(transfer(0x00, 0x1B, payload("again-")));
        waitFor("next read", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowPlayedUsbRequest.current != second && scans.size() > 0;
            }
        });
        assertEquals(Arrays.asList("Data Matrix:" + payload("again-")), scans);
        assertEquals(Arrays.asList(1, 0, 1), states);
        // The completed request was closed before the next one was made.
        assertNull(ReflectionHelpers.getField(second, "usbDeviceConnection"));
        scanner.stop();
    }

    private Scanner listenedScanner() {
        Scanner scanner = Scanner.createScanner(app, device);
        assertTrue(scanner instanceof UsbCDCScanner);
        scanner.setScannerListener(listener);
        return scanner;
    }

    /** Starts the scanner and waits until its worker reads and has reported running. */
    private ShadowPlayedUsbRequest startedReading(Scanner scanner) throws Exception {
        scanner.start();
        ShadowPlayedUsbRequest reading = scannerReading();
        waitFor("running status", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return states.contains(1);
            }
        });
        return reading;
    }

    private ShadowPlayedUsbRequest scannerReading() throws Exception {
        return waitFor("scanner reading", new Callable<ShadowPlayedUsbRequest>() {
            @Override
            public ShadowPlayedUsbRequest call() {
                return ShadowPlayedUsbRequest.current;
            }
        });
    }

    /**
     * A 1024-byte SSI decode data transfer (opcode 0xF3) from the module.
     */
    private static byte[] transfer(int status, int symbology, String payload) {
        byte[] transfer = new byte[TRANSFER];
        transfer[0] = (byte) 0xFF;
        transfer[1] = (byte) 0xF3;
        transfer[3] = (byte) status;
        transfer[4] = (byte) symbology;
        System.arraycopy(payload.getBytes(), 0, transfer, 5, PAYLOAD);
        int sum = 0;
        for (int i = 0; i < TRANSFER - 2; i++) {
            sum += transfer[i] & 0xFF;
        }
        transfer[TRANSFER - 2] = (byte) (-sum >> 8);
        transfer[TRANSFER - 1] = (byte) -sum;
        return transfer;
    }

    /**
     * A payload that fills one transfer, the pattern repeated.
     */
    private static String payload(String pattern) {
        StringBuilder payload = new StringBuilder();
        while (payload.length() < PAYLOAD) {
            payload.append(pattern);
        }
        return payload.substring(0, PAYLOAD);
    }
}
