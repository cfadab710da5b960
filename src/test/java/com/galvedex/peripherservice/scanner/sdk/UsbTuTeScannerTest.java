/*
 * Tests the TuTe USB scanner path under Robolectric, through the service or through UsbService
 * directly: an attach broadcast makes the code under test request USB permission, and once the
 * test fires that PendingIntent as the system would, a serial link opens whose pending read the
 * test answers through ShadowPlayedUsbRequest. ShadowModuleConnection plays the module's replies
 * to host writes and records those writes, so tests can check the command order and the line
 * coding. Static state (the recorded packets, the line coding, the shadow's current read, the
 * service's static config and status) is shared between tests and reset in setUp. System.out is
 * captured so the identity the scanner prints can be checked.
 */
package com.galvedex.peripherservice.scanner.sdk;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.SystemProperties;

import com.galvedex.peripherservice.TestSupport.RecordingListener;
import com.galvedex.peripherservice.TestSupport.ShadowPlayedUsbRequest;
import com.galvedex.peripherservice.bean.ScannerConfig;
import com.galvedex.peripherservice.scanner.IminScannerService;
import com.galvedex.scannerservice.scanner.sdk.tt.UsbService;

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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.galvedex.peripherservice.TestSupport.destroyService;
import static com.galvedex.peripherservice.TestSupport.hex;
import static com.galvedex.peripherservice.TestSupport.sentBroadcast;
import static com.galvedex.peripherservice.TestSupport.sentInOrder;
import static com.galvedex.peripherservice.TestSupport.setModel;
import static com.galvedex.peripherservice.TestSupport.usbModule;
import static com.galvedex.peripherservice.TestSupport.waitFor;
import static com.galvedex.peripherservice.TestSupport.waitForResultBroadcast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A TuTe module on USB, played by the test over Robolectric's USB shadows. The module speaks
 * SSI packets: length (without the checksum), opcode, source (0 from the module, 4 from the host),
 * status, data, and a two-byte checksum (two's complement of the byte sum).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayedUsbRequest.class,
        UsbTuTeScannerTest.ShadowModuleConnection.class})
public class UsbTuTeScannerTest {
    // The action of the permission PendingIntent; permissionRequest rebuilds an equal Intent to
    // look that PendingIntent up, and permissionReceiverRegistered looks for a receiver whose
    // filter has this action.
    private static final String USB_PERMISSION = "com.android.example.USB_PERMISSION";
    // The identity reply: each field ends in \r\n, an empty one reads as NULL.
    private static final String IDENTITY = "Product Name:TT-M1\r\nProduct ID:P7\r\nProduct Date:2024\r\n"
            + "Custom Name:\r\nCustom ID:\r\nCustom Date:\r\nHardware version:H2\r\nFirmware version:F3.1\r\n";

    /**
     * The module's side of the bulk OUT endpoint: keeps each packet the host writes (not the
     * one-byte 0x00 wake-up) and answers at once: the identity request (0xC7) with the identity
     * (0xC6), any other command but an ACK with an ACK. Also keeps the line coding set.
     */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowModuleConnection extends ShadowUsbDeviceConnection {
        /**
         * Written by the scanner's thread and read by the test thread, hence a copy-on-write list;
         * static, so setUp clears it before each test.
         */
        static final List<byte[]> hostPackets = new CopyOnWriteArrayList<byte[]>();
        /**
         * Volatile because it is set on the thread that configures the link and read on the test
         * thread; null until a line coding is set.
         */
        static volatile byte[] lineCoding;

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                int length, int timeout) {
            // Request 0x20 is the CDC SET_LINE_CODING request; only its payload is kept, and other
            // control requests are simply accepted.
            if (request == 0x20) {
                lineCoding = Arrays.copyOf(buffer, length);
            }
            // Returning the full length reports every control transfer as completed.
            return length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // A one-byte write is the 0x00 wake-up: it is neither recorded nor answered.
            if (length > 1) {
                // Copied because the caller may reuse its buffer for the next write.
                byte[] packet = Arrays.copyOf(buffer, length);
                hostPackets.add(packet);
                // Byte 1 of an SSI packet is the opcode; the reply is delivered through the read
                // the scanner currently has pending.
                if (packet[1] == (byte) 0xC7) {
                    ShadowPlayedUsbRequest.current.send(modulePacket(0xC6, 0xF4, IDENTITY.getBytes()));
                } else if (packet[1] != (byte) 0xD0) {
                    // An ACK from the host (0xD0) is not answered, so an ACK never draws another
                    // ACK; -1 builds the reply without a data byte.
                    ShadowPlayedUsbRequest.current.send(modulePacket(0xD0, -1, new byte[0]));
                }
            }
            return length;
        }
    }

    private Application app;
    private UsbManager usbManager;
    private UsbDevice device;
    private ServiceController<IminScannerService> controller;
    // Receives everything printed during a test once setUp redirects System.out.
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // The real System.out, kept so tearDown can put it back.
    private PrintStream stdout;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        setModel("-1");
        ShadowPlayedUsbRequest.current = null;
        ShadowModuleConnection.hostPackets.clear();
        ShadowModuleConnection.lineCoding = null;
        IminScannerService.scannerConfig = null;
        // STATUS is static, so it is reset here for attach tests to see the change from disconnect
        // to connect.
        IminScannerService.STATUS = IminScannerService.SCANNER_DISCONNECT;
        stdout = System.out;
        // Autoflush is on, so each println reaches the captured buffer at once.
        System.setOut(new PrintStream(printed, true));
        device = usbModule(Scanner.TUTINFO_VID, Scanner.TUTINFO_PID, 1);
    }

    @After
    public void tearDown() throws Exception {
        // Restored first, so output from destroying the service goes to the real stdout.
        System.setOut(stdout);
        if (controller != null) {
            destroyService(controller);
        }
    }

    @Test
    public void decodePacketFromModuleGoesOutAsResultBroadcast() throws Exception {
        controller = Robolectric.buildService(IminScannerService.class).create();
        // Attach alone only requests permission; the link opens after the grant, and the test then
        // waits for the scanner's first read.
        attach();
        grantPermissionAsSystem();
        ShadowPlayedUsbRequest module = serialLink();

        // Built from the config the service loads, so the expected commands follow whatever the
        // config file holds.
        final List<byte[]> commands = configCommands();
        waitFor("config commands in order", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the host has written the config commands in this order.
                return sentInOrder(ShadowModuleConnection.hostPackets, commands.toArray(new byte[0][]));
            }
        });
        // SET_LINE_CODING: 9600 baud (little endian), 1 stop bit, no parity, 8 data bits.
        assertArrayEquals(new byte[]{(byte) 0x80, 0x25, 0, 0, 0, 0, 8}, ShadowModuleConnection.lineCoding);
        // The identity read, which the scanner prints.
        assertTrue(printed.toString().contains("product name:TT-M1"));
        // The printed keys are lower case, unlike the field names in the identity reply.
        assertTrue(printed.toString().contains("firmware version:F3.1"));

        // A 1D decode packet: opcode 0xF3, data = code ID 0x0B (EAN-13) and the barcode.
        module.send(modulePacket(0xF3, 0x0B, "6901234567892".getBytes()));
        // Code ID 0x0B maps to the label "EAN 13"; the barcode comes out both as a string and as
        // bytes.
        Intent result = waitForResultBroadcast();
        assertEquals("EAN 13", result.getStringExtra(Scanner.LABEL_TYPE));
        assertEquals("6901234567892", result.getStringExtra(IminScannerService.DEFAULT_BROADCAST_EXTRA_STR));
        assertArrayEquals("6901234567892".getBytes(),
                result.getByteArrayExtra(IminScannerService.DEFAULT_BROADCAST_EXTRA_BYTE));
        waitFor("ACK of the decode packet", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The decode packet's ACK is expected after the last config command.
                return sentInOrder(ShadowModuleConnection.hostPackets, commands.get(commands.size() - 1), hex(Utils.ACK));
            }
        });
    }

    @Test
    public void attachStartsScannerAndDetachStopsIt() throws Exception {
        controller = Robolectric.buildService(IminScannerService.class).create();
        attach();

        // Attach without any grant already sets the connected status and property, broadcasts the
        // connection and leaves a permission request and its receiver in place.
        assertEquals("1", SystemProperties.get(IminScannerService.SCANNER_STATUS));
        assertEquals(IminScannerService.SCANNER_CONNECT, IminScannerService.STATUS);
        assertNotNull(sentBroadcast(Scanner.DEVICE_CONNECTION));
        assertNotNull(permissionRequest());
        assertTrue(permissionReceiverRegistered());

        // The device leaves the manager before the detach broadcast, as it would on a real unplug.
        shadowOf(usbManager).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();

        assertEquals("0", SystemProperties.get(IminScannerService.SCANNER_STATUS));
        assertEquals(IminScannerService.SCANNER_DISCONNECT, IminScannerService.STATUS);
        assertNotNull(sentBroadcast(Scanner.DEVICE_DISCONNECTION));
        // Detach also unregisters the permission receiver.
        assertFalse(permissionReceiverRegistered());
    }

    @Test
    public void packetWithBadChecksumIsDroppedAndLong2dPacketDecoded() throws Exception {
        controller = Robolectric.buildService(IminScannerService.class).create();
        attach();
        grantPermissionAsSystem();
        ShadowPlayedUsbRequest module = serialLink();

        // With data "BAD1", head 5 and no-data-length: the packet is 11 bytes, its length byte 9.
        byte[] bad = modulePacket(0xF3, 0x03, "BAD1".getBytes());
        // Raising the checksum's low byte by one makes the bytes plus the 16-bit checksum sum to 1
        // instead of 0 modulo 65536, so the packet fails its check.
        bad[bad.length - 1]++;
        module.send(bad);
        // A 2D decode (opcode 0xF4) comes as a long packet; code ID 0xF1 is QR.
        module.send(longModulePacket(0xF4, 0xF1, "https://example.com/item/42".getBytes()));
        Intent result = waitForResultBroadcast();
        assertEquals("QR", result.getStringExtra(Scanner.LABEL_TYPE));
        assertEquals("https://example.com/item/42",
                result.getStringExtra(IminScannerService.DEFAULT_BROADCAST_EXTRA_STR));
    }

    /**
     * The permission answer goes to this app alone, to a receiver that other apps cannot reach; a
     * scanner unplugged and plugged back in is reported gone, then linked and reported again.
     */
    @Test
    public void permissionAnswerStaysInAppAndReattachReconnects() throws Exception {
        // Copy-on-write because the state callback may run on another thread than the test's.
        final List<Byte> states = new CopyOnWriteArrayList<Byte>();
        UsbService usbService = new UsbService(app);
        usbService.ts_scan_state_fun_register(null, new UsbService.TsStateCallBack() {
            @Override
            public int ts_scan_state_fun(byte[] param, byte iscon) {
                // iscon is 1 when the link comes up and 0 when it goes away; returning 0 is all
                // the callback is asked for.
                states.add(iscon);
                return 0;
            }
        });
        // Init and deinit are paired in try/finally so deinit runs even when an assertion fails.
        usbService.ts_scan_init();
        try {
            attach();
            // The saved intent names this package, so the permission answer is delivered only
            // inside the app.
            assertEquals(app.getPackageName(), shadowOf(permissionRequest()).getSavedIntent().getPackage());
            for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
                if (wrapper.getIntentFilter().hasAction(USB_PERMISSION)) {
                    // Every receiver for the permission action must carry RECEIVER_NOT_EXPORTED.
                    assertEquals(Context.RECEIVER_NOT_EXPORTED, wrapper.flags & Context.RECEIVER_NOT_EXPORTED);
                }
            }
            grantPermissionAsSystem();
            waitForStates(states, (byte) 1);

            shadowOf(usbManager).removeUsbDevice(device);
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                    .putExtra(UsbManager.EXTRA_DEVICE, device));
            ShadowLooper.idleMainLooper();
            // Detach reports 0 right after the 1 from the first link, with no other state between.
            assertEquals(Arrays.asList((byte) 1, (byte) 0), states);
            attach();
            grantPermissionAsSystem();
            // The re-attach links again and reports a third state, 1.
            waitForStates(states, (byte) 1, (byte) 0, (byte) 1);
            byte[] out = new byte[128];
            // ts_scan_get_product_name fills out and returns the length, read from the identity
            // the module sent on the new link.
            assertEquals("TT-M1", new String(out, 0, usbService.ts_scan_get_product_name(out, 128)));
        } finally {
            usbService.ts_scan_deinit();
        }
    }

    // Waits for exact list equality, so a missing, extra or out-of-order state keeps it waiting.
    private static void waitForStates(final List<Byte> states, final Byte... expected) throws Exception {
        waitFor("states " + Arrays.toString(expected), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return states.equals(Arrays.asList(expected));
            }
        });
    }

    private void attach() {
        // Listed in the manager first, so the device is there when the attach receiver runs;
        // idling the main looper runs the queued receivers.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The app already holds the USB permission, so the system answers the request at once by
     * firing the app's PendingIntent with the device and the grant.
     */
    private void grantPermissionAsSystem() throws Exception {
        // Null unless the code under test has made the matching PendingIntent.
        PendingIntent request = permissionRequest();
        assertNotNull(request);
        // The fill-in intent adds the device and the grant as extras, as the system's answer
        // carries them.
        request.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        ShadowLooper.idleMainLooper();
    }

    private PendingIntent permissionRequest() {
        // FLAG_NO_CREATE makes this a lookup only: it returns null unless a PendingIntent with the
        // same request code, action and package already exists.
        return PendingIntent.getBroadcast(app, 0, new Intent(USB_PERMISSION).setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    }

    private boolean permissionReceiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(USB_PERMISSION)) {
                return true;
            }
        }
        return false;
    }

    // The link counts as up once the scanner has a read pending; module replies and decode packets
    // are sent into that read.
    private ShadowPlayedUsbRequest serialLink() throws Exception {
        return waitFor("serial link", new Callable<ShadowPlayedUsbRequest>() {
            @Override
            public ShadowPlayedUsbRequest call() {
                return ShadowPlayedUsbRequest.current;
            }
        });
    }

    /**
     * A packet from the module; first is the first data byte (-1 for none), e.g. the code ID.
     */
    private static byte[] modulePacket(int opcode, int first, byte[] data) {
        // Worked example: an ACK (first -1, no data) has head 4 and is 6 bytes with length byte 4;
        // EAN-13 with code ID 0x0B and 13 digits has head 5 and is 20 bytes with length byte 18.
        int head = first < 0 ? 4 : 5;
        byte[] packet = new byte[head + data.length + 2];
        // The one-byte length counts header and data but not the checksum; longer data goes in
        // longModulePacket.
        packet[0] = (byte) (head + data.length);
        packet[1] = (byte) opcode;
        if (first >= 0) {
            // Bytes 2 and 3 (source and status) stay 0, the source of a module packet.
            packet[4] = (byte) first;
        }
        System.arraycopy(data, 0, packet, head, data.length);
        return withChecksum(packet);
    }

    /**
     * A long packet from the module: 0xFF, opcode, 16-bit length, opcode again, source, status,
     * code ID, data, checksum.
     */
    private static byte[] longModulePacket(int opcode, int codeId, byte[] data) {
        // len counts the 8 header bytes and the data, not the checksum: the 27-byte URL gives len
        // 35, stored big endian as 0x00 0x23 in a 37-byte packet.
        int len = 8 + data.length;
        byte[] packet = new byte[len + 2];
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) opcode;
        packet[2] = (byte) (len >> 8);
        packet[3] = (byte) len;
        packet[4] = (byte) opcode;
        // Bytes 5 and 6, source and status, stay 0.
        packet[7] = (byte) codeId;
        System.arraycopy(data, 0, packet, 8, data.length);
        return withChecksum(packet);
    }

    private static byte[] withChecksum(byte[] packet) {
        int sum = 0;
        // Sums every byte but the two checksum bytes, each taken as unsigned.
        for (int i = 0; i < packet.length - 2; i++) {
            sum += packet[i] & 0xFF;
        }
        // High byte then low byte of the negated sum, so bytes plus checksum total 0 modulo 65536;
        // for bytes 04 D0 00 00 the sum is 212 and the checksum FF 2C.
        packet[packet.length - 2] = (byte) (-sum >> 8);
        packet[packet.length - 1] = (byte) -sum;
        return packet;
    }

    /**
     * The config's commands as the service sends them for the default trigger mode: id codes,
     * trigger mode, fill light, center decode check and value.
     */
    private static List<byte[]> configCommands() throws Exception {
        // Waits until the service has loaded its static config, which is null after setUp.
        ScannerConfig config = waitFor("config", new Callable<ScannerConfig>() {
            @Override
            public ScannerConfig call() {
                return IminScannerService.scannerConfig;
            }
        });
        List<byte[]> commands = new ArrayList<byte[]>();
        // All the tutinfo id codes come first, in the config's order.
        for (ScannerConfig.IdCode code : config.id_code.get("tutinfo")) {
            commands.add(hex(code.current));
        }
        // The expected list holds for the short-press-release-stop trigger mode only, so the
        // default is checked here and a changed default fails at this point rather than in the
        // order check.
        assertEquals(config.triggerMode.tutinfoOrder.shortPressReleaseStop,
                config.triggerMode.tutinfoOrder.current);
        commands.add(hex(config.triggerMode.tutinfoOrder.current));
        commands.add(hex(config.fillLight.get("tutinfo").current));
        // The center-decode check command goes before its value.
        commands.add(hex(config.centerDecode.get("tutinfo").checkOrder));
        commands.add(hex(config.centerDecode.get("tutinfo").current));
        return commands;
    }

    @Test
    public void callbacksHandOnTheReportedLengthAndSetDecodeTypeReportsTheSend() throws Exception {
        RecordingListener got = new RecordingListener();
        UsbTuTeScanner scanner = (UsbTuTeScanner) Scanner.createScanner(app, device);
        scanner.setScannerListener(got);
        // UsbService hands on a buffer and the length of what it holds; the rest is not data.
        scanner.dataCallBack.ts_get_data_fun(new byte[]{0x0B}, "6901234567892XX".getBytes(), 13);
        // Only 3 of the 4 bytes are passed on, so the config reply reads "ACK".
        scanner.dataCallBack.ts_get_data_config(new byte[]{0x0B}, "ACKX".getBytes(), 3);
        assertEquals(Arrays.asList("EAN 13:6901234567892"), got.scans);
        assertEquals(Arrays.asList("ACK"), got.configs);

        // Before the device is listed and the scanner started, setDecodeType reports false; after
        // start, the grant and a pending read it reports true.
        assertFalse(scanner.setDecodeType(Utils.START_SESSION));
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        scanner.start();
        grantPermissionAsSystem();
        serialLink();
        assertTrue(scanner.setDecodeType(Utils.START_SESSION));
        scanner.stop();
    }

    @Test
    public void decimalStringGivesOneBytePerValue() {
        // Each space-separated decimal becomes one byte: "12 34" gives 12 and 34.
        assertArrayEquals(new byte[]{12, 34}, Utils.outDecStringToBytes("12 34"));
    }
}
