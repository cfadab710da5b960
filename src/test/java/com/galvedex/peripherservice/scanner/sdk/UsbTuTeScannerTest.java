package com.galvedex.peripherservice.scanner.sdk;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;
import android.os.SystemProperties;

import com.galvedex.peripherservice.bean.ScannerConfig;
import com.galvedex.peripherservice.scanner.IminScannerService;
import com.galvedex.peripherservice.utils.SystemModuleUtils;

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
import org.robolectric.shadows.ShadowUsbRequest;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J5/J6: a TuTe module on USB, played by the test over Robolectric's USB shadows. The module speaks
 * SSI packets: length (without the checksum), opcode, source (0 from the module, 4 from the host),
 * status, data, and a two-byte checksum (two's complement of the byte sum).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbTuTeScannerTest.ShadowPlayedUsbRequest.class,
        UsbTuTeScannerTest.ShadowModuleConnection.class})
public class UsbTuTeScannerTest {
    private static final String USB_PERMISSION = "com.android.example.USB_PERMISSION";
    // The identity reply: each field ends in \r\n, an empty one reads as NULL.
    private static final String IDENTITY = "Product Name:TT-M1\r\nProduct ID:P7\r\nProduct Date:2024\r\n"
            + "Custom Name:\r\nCustom ID:\r\nCustom Date:\r\nHardware version:H2\r\nFirmware version:F3.1\r\n";

    /**
     * The request on which the app reads the module; the module sends its bytes on it.
     */
    @Implements(UsbRequest.class)
    public static class ShadowPlayedUsbRequest extends ShadowUsbRequest {
        static volatile ShadowPlayedUsbRequest current;
        private UsbDeviceConnection connection;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            boolean initialized = super.initialize(connection, endpoint);
            this.connection = connection;
            current = this;
            return initialized;
        }

        /**
         * Robolectric writes the bytes into a pipe without a flush, so the reader would only see
         * them on its one-second poll; the flush hands them over at once, as a USB transfer does.
         */
        void send(byte[] data) {
            shadowOf(connection).writeIncomingData(data);
            try {
                ReflectionHelpers.<PipedOutputStream>getField(this, "incomingDataPipedOutputStream").flush();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The module's side of the bulk OUT endpoint: keeps each packet the host writes (not the
     * one-byte 0x00 wake-up) and answers at once: the identity request (0xC7) with the identity
     * (0xC6), any other command but an ACK with an ACK. Also keeps the line coding set.
     */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowModuleConnection extends ShadowUsbDeviceConnection {
        static final List<byte[]> hostPackets = new CopyOnWriteArrayList<byte[]>();
        static volatile byte[] lineCoding;

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                int length, int timeout) {
            if (request == 0x20) {
                lineCoding = Arrays.copyOf(buffer, length);
            }
            return length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (length > 1) {
                byte[] packet = Arrays.copyOf(buffer, length);
                hostPackets.add(packet);
                if (packet[1] == (byte) 0xC7) {
                    ShadowPlayedUsbRequest.current.send(modulePacket(0xC6, 0xF4, IDENTITY.getBytes()));
                } else if (packet[1] != (byte) 0xD0) {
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
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        ReflectionHelpers.setField(SystemModuleUtils.getInstance(), "scannerModel", "-1");
        ShadowPlayedUsbRequest.current = null;
        ShadowModuleConnection.hostPackets.clear();
        ShadowModuleConnection.lineCoding = null;
        IminScannerService.scannerConfig = null;
        IminScannerService.STATUS = IminScannerService.SCANNER_DISCONNECT;
        stdout = System.out;
        System.setOut(new PrintStream(printed, true));
        device = tuteDevice();
    }

    @After
    public void tearDown() throws Exception {
        System.setOut(stdout);
        if (controller != null) {
            ThreadPoolExecutor executor = ReflectionHelpers.getField(controller.get(), "executor");
            controller.destroy();
            executor.shutdown();
            executor.awaitTermination(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void decodePacketFromModuleGoesOutAsResultBroadcast() throws Exception {
        controller = Robolectric.buildService(IminScannerService.class).create();
        attach();
        grantPermissionAsSystem();
        ShadowPlayedUsbRequest module = serialLink();

        final List<byte[]> commands = configCommands();
        waitFor("config commands in order", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sentInOrder(commands);
            }
        });
        // SET_LINE_CODING: 9600 baud (little endian), 1 stop bit, no parity, 8 data bits.
        assertArrayEquals(new byte[]{(byte) 0x80, 0x25, 0, 0, 0, 0, 8}, ShadowModuleConnection.lineCoding);
        // The identity read, which the scanner prints.
        assertTrue(printed.toString().contains("product name:TT-M1"));
        assertTrue(printed.toString().contains("firmware version:F3.1"));

        // A 1D decode packet: opcode 0xF3, data = code ID 0x0B (EAN-13) and the barcode.
        module.send(modulePacket(0xF3, 0x0B, "6901234567892".getBytes()));
        Intent result = waitFor("result broadcast", new Callable<Intent>() {
            @Override
            public Intent call() {
                return sentBroadcast(IminScannerService.DEFAULT_BROADCAST_ACTION);
            }
        });
        assertEquals("EAN 13", result.getStringExtra(Scanner.LABEL_TYPE));
        assertEquals("6901234567892", result.getStringExtra(IminScannerService.DEFAULT_BROADCAST_EXTRA_STR));
        assertArrayEquals("6901234567892".getBytes(),
                result.getByteArrayExtra(IminScannerService.DEFAULT_BROADCAST_EXTRA_BYTE));
        waitFor("ACK of the decode packet", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sentInOrder(Arrays.asList(commands.get(commands.size() - 1), hex(Utils.ACK)));
            }
        });
    }

    @Test
    public void attachStartsScannerAndDetachStopsIt() throws Exception {
        controller = Robolectric.buildService(IminScannerService.class).create();
        attach();

        assertEquals("1", SystemProperties.get(IminScannerService.SCANNER_STATUS));
        assertEquals(IminScannerService.SCANNER_CONNECT, IminScannerService.STATUS);
        assertNotNull(sentBroadcast(Scanner.DEVICE_CONNECTION));
        assertNotNull(permissionRequest());
        assertTrue(permissionReceiverRegistered());

        shadowOf(usbManager).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();

        assertEquals("0", SystemProperties.get(IminScannerService.SCANNER_STATUS));
        assertEquals(IminScannerService.SCANNER_DISCONNECT, IminScannerService.STATUS);
        assertNotNull(sentBroadcast(Scanner.DEVICE_DISCONNECTION));
        assertFalse(permissionReceiverRegistered());
    }

    @Test
    public void packetWithBadChecksumIsDroppedAndLong2dPacketDecoded() throws Exception {
        controller = Robolectric.buildService(IminScannerService.class).create();
        attach();
        grantPermissionAsSystem();
        ShadowPlayedUsbRequest module = serialLink();

        byte[] bad = modulePacket(0xF3, 0x03, "BAD1".getBytes());
        bad[bad.length - 1]++;
        module.send(bad);
        // A 2D decode (opcode 0xF4) comes as a long packet; code ID 0xF1 is QR.
        module.send(longModulePacket(0xF4, 0xF1, "https://example.com/item/42".getBytes()));
        Intent result = waitFor("result broadcast", new Callable<Intent>() {
            @Override
            public Intent call() {
                return sentBroadcast(IminScannerService.DEFAULT_BROADCAST_ACTION);
            }
        });
        assertEquals("QR", result.getStringExtra(Scanner.LABEL_TYPE));
        assertEquals("https://example.com/item/42",
                result.getStringExtra(IminScannerService.DEFAULT_BROADCAST_EXTRA_STR));
    }

    private void attach() {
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
        PendingIntent request = permissionRequest();
        assertNotNull(request);
        request.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        ShadowLooper.idleMainLooper();
    }

    private PendingIntent permissionRequest() {
        return PendingIntent.getBroadcast(app, 0, new Intent(USB_PERMISSION),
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
        int head = first < 0 ? 4 : 5;
        byte[] packet = new byte[head + data.length + 2];
        packet[0] = (byte) (head + data.length);
        packet[1] = (byte) opcode;
        if (first >= 0) {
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
        int len = 8 + data.length;
        byte[] packet = new byte[len + 2];
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) opcode;
        packet[2] = (byte) (len >> 8);
        packet[3] = (byte) len;
        packet[4] = (byte) opcode;
        packet[7] = (byte) codeId;
        System.arraycopy(data, 0, packet, 8, data.length);
        return withChecksum(packet);
    }

    private static byte[] withChecksum(byte[] packet) {
        int sum = 0;
        for (int i = 0; i < packet.length - 2; i++) {
            sum += packet[i] & 0xFF;
        }
        packet[packet.length - 2] = (byte) (-sum >> 8);
        packet[packet.length - 1] = (byte) -sum;
        return packet;
    }

    /**
     * The config's commands as the service sends them for the default trigger mode: id codes,
     * trigger mode, fill light, center decode check and value.
     */
    private static List<byte[]> configCommands() throws Exception {
        ScannerConfig config = waitFor("config", new Callable<ScannerConfig>() {
            @Override
            public ScannerConfig call() {
                return IminScannerService.scannerConfig;
            }
        });
        List<byte[]> commands = new ArrayList<byte[]>();
        for (ScannerConfig.IdCode code : config.id_code.get("tutinfo")) {
            commands.add(hex(code.current));
        }
        assertEquals(config.triggerMode.tutinfoOrder.shortPressReleaseStop,
                config.triggerMode.tutinfoOrder.current);
        commands.add(hex(config.triggerMode.tutinfoOrder.current));
        commands.add(hex(config.fillLight.get("tutinfo").current));
        commands.add(hex(config.centerDecode.get("tutinfo").checkOrder));
        commands.add(hex(config.centerDecode.get("tutinfo").current));
        return commands;
    }

    private static byte[] hex(String command) {
        String[] tokens = command.split(",");
        byte[] bytes = new byte[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            bytes[i] = (byte) Integer.parseInt(tokens[i].trim().substring(2), 16);
        }
        return bytes;
    }

    private boolean sentInOrder(List<byte[]> expected) {
        int next = 0;
        for (byte[] packet : ShadowModuleConnection.hostPackets) {
            if (next < expected.size() && Arrays.equals(packet, expected.get(next))) {
                next++;
            }
        }
        return next == expected.size();
    }

    private Intent sentBroadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Polls (running the main looper) until the value is there and not false.
     */
    private static <T> T waitFor(String what, Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        T result;
        while ((result = value.call()) == null || Boolean.FALSE.equals(result)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return result;
    }

    /**
     * VID 0xAF99 / PID 0x8003 with one CDC data interface: bulk IN (max packet 1, so every byte
     * completes a read) and bulk OUT.
     */
    private static UsbDevice tuteDevice() {
        UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "tute", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{data});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", Scanner.TUTINFO_VID, Scanner.TUTINFO_PID, 0, 0, 0,
                "TuTe", "scanner", "1.0", new UsbConfiguration[]{configuration}, "TT0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "TT0001";
            }
        });
    }
}
