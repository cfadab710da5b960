/*
 * Checks CrashHandler end to end. The application start must already have installed it as the
 * default handler. After init, an exception thrown on a named worker thread must be written to a
 * single file under files/crash, then passed to the handler that was the default when init ran.
 */
package com.galvedex.peripherservice.utils;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The crash log: the app installs CrashHandler at start; an uncaught exception is written to
 * files/crash and then handed to the handler that was installed before.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    private Thread.UncaughtExceptionHandler before;

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    public void uncaughtExceptionIsLoggedThenHandedOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        // The handler CrashHandler saved at app start is read through reflection and made the
        // default again in tearDown, replacing the recording lambda.
        Field previous = CrashHandler.class.getDeclaredField("defaultHandler");
        previous.setAccessible(true);
        before = (Thread.UncaughtExceptionHandler) previous.get(CrashHandler.getInstance());

        final AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // The recording handler becomes the default before init runs again, so init takes it as
        // the handler to pass exceptions to.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.set(ex));
        CrashHandler.getInstance().init(app);
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("scanner gone");
        }, "scan-worker");
        worker.start();
        // The uncaught handler runs on the worker before it ends, so after join the log and
        // handedOn are ready.
        worker.join();

        File[] logs = new File(app.getFilesDir(), "crash").listFiles();
        // Exactly one file is expected, so the crash folder must start with no file from an
        // earlier run.
        assertEquals(1, logs.length);
        String log = FileIOUtils.readFile2String(logs[0].getPath());
        assertTrue(log, log.contains("scan-worker") && log.contains("IllegalStateException: scanner gone"));
        assertEquals("scanner gone", handedOn.get().getMessage());
    }
}
