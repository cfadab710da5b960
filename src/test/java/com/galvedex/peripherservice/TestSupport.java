package com.galvedex.peripherservice;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;

import com.galvedex.peripherservice.scanner.IminScannerService;
import com.galvedex.peripherservice.scanner.sdk.Scanner;
import com.galvedex.peripherservice.utils.SystemModuleUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbRequest;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test code shared by the test classes: the USB module, the service's worker, the phone model, broadcasts. */
public class TestSupport {
    /** Records what a scanner hands on: scans as "label:data", config replies as text, running states. */
    public static class RecordingListener implements Scanner.ScannerListener {
        public final List<String> scans = new CopyOnWriteArrayList<String>();
        public final List<String> configs = new CopyOnWriteArrayList<String>();
        public final List<Integer> states = new CopyOnWriteArrayList<Integer>();

        @Override
        public void getData(byte[] data, String label, String serialNumber) {
            scans.add(label + ":" + new String(data));
        }

        @Override
        public void getConfig(byte[] data, String schema, String serialNumber) {
            configs.add(new String(data));
        }

        @Override
        public void getRunningStatus(int status) {
            states.add(status);
        }
    }

    /**
     * The latest request on which the app reads the module; the module sends its bytes on it.
     */
    @Implements(UsbRequest.class)
    public static class ShadowPlayedUsbRequest extends ShadowUsbRequest {
        public static volatile ShadowPlayedUsbRequest current;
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
        public void send(byte[] data) {
            shadowOf(connection).writeIncomingData(data);
            try {
                ReflectionHelpers.<PipedOutputStream>getField(this, "incomingDataPipedOutputStream").flush();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A module with one CDC data interface: bulk IN (of the given max packet size; 1 makes every
     * byte complete a read) and bulk OUT.
     */
    public static UsbDevice usbModule(int vendorId, int productId, int inMaxPacketSize) {
        UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, inMaxPacketSize, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(new Parcelable[]{data});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[]{configuration}, "s", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** Sets the phone model that SystemModuleUtils reads: "000\n" for the built-in Zebra engine. */
    public static void setModel(String model) {
        ReflectionHelpers.setField(SystemModuleUtils.getInstance(), "scannerModel", model);
    }

    /**
     * Polls (running the main looper) until the value is there and not false.
     */
    public static <T> T waitFor(String what, Callable<T> value) throws Exception {
        // Counted in sleeps: the test class's clock is Robolectric's, which stands still.
        T result;
        for (int tries = 0; (result = value.call()) == null || Boolean.FALSE.equals(result); tries++) {
            assertTrue("timed out waiting for " + what, tries < 750);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return result;
    }

    public static Intent waitForResultBroadcast() throws Exception {
        return waitFor("result broadcast", new Callable<Intent>() {
            @Override
            public Intent call() {
                return sentBroadcast(IminScannerService.DEFAULT_BROADCAST_ACTION);
            }
        });
    }

    /** Waits until the service's worker has run everything queued so far, running the main looper. */
    public static void drain(IminScannerService service) throws Exception {
        ThreadPoolExecutor executor = ReflectionHelpers.getField(service, "executor");
        Future<?> done = executor.submit(new Runnable() {
            @Override
            public void run() {
            }
        });
        for (int i = 0; i < 500 && !done.isDone(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Destroys the service, then waits until its worker has stopped. */
    public static void destroyService(ServiceController<IminScannerService> controller) throws Exception {
        ThreadPoolExecutor executor = ReflectionHelpers.getField(controller.get(), "executor");
        controller.destroy();
        executor.shutdown();
        executor.awaitTermination(10, TimeUnit.SECONDS);
    }

    public static Intent sentBroadcast(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    public static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    public static byte[] hex(String command) {
        String[] tokens = command.split(",");
        byte[] bytes = new byte[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            bytes[i] = (byte) Integer.parseInt(tokens[i].trim().substring(2), 16);
        }
        return bytes;
    }

    public static boolean sentInOrder(List<byte[]> packets, byte[]... expected) {
        int next = 0;
        for (byte[] packet : packets) {
            if (next < expected.length && Arrays.equals(packet, expected[next])) {
                next++;
            }
        }
        return next == expected.length;
    }
}
