package com.galvedex.peripherservice;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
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
        UsbDevice module = TestSupport.usbModule(0xAF99, 0x8003, 1);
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
