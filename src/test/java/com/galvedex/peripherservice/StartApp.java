package com.galvedex.peripherservice;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvedex.peripherservice.scanner.IminScannerService;
import com.galvedex.peripherservice.scanner.view.ScannerSettingsActivity;
import com.galvedex.peripherservice.view.FunctionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android's part under Robolectric. Starts the app from its manifest with a TuTe scanner
 * module plugged in, opens the launcher screen, creates the service that the screen starts, lets the
 * main looper run, writes a PNG of the screen and prints the texts of its rows.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "scanner", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{data});
        UsbDevice module = new UsbDevice.Builder("/dev/bus/usb/001/002", 0xAF99, 0x8003, 0, 0, 0, "TuTe",
                "scanner", "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(module, true);
        ScannerSettingsActivity activity = Robolectric.buildActivity(ScannerSettingsActivity.class).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(IminScannerService.class, started).create().startCommand(0, 1);
        // The service configures the module on its worker thread, then tells the screen to refresh.
        View empty = activity.findViewById(R.id.rl_empty);
        for (int i = 0; i < 400 && empty.getVisibility() != View.GONE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        printRows(root);
    }

    private static void printRows(View view) {
        if (view instanceof FunctionView) {
            TextView title = view.findViewById(R.id.tv_title);
            TextView function = view.findViewById(R.id.tv_function);
            System.out.println("Row: " + title.getText() + " | " + function.getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printRows(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
