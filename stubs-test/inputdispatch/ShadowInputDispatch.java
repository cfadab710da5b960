// Plain stand-in (own code, a Robolectric shadow) for Android's input dispatch. On a device the
// system hands each injected event to the focused window; under Robolectric it goes nowhere. Here an
// injected key event goes to the resumed activity's window on the main thread: dispatchKeyEvent on
// its decor view, then, for an unhandled ctrl key down, dispatchKeyShortcutEvent, as the view root
// does. Unless the mode is async, the caller waits until the window has handled it.
package inputdispatch;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
public class ShadowInputDispatch extends ShadowInputManagerGlobal {

    @Implementation
    protected boolean injectInputEvent(InputEvent event, int mode, int targetUid) throws Exception {
        if (!(event instanceof KeyEvent)) {
            return false;
        }
        final KeyEvent key = (KeyEvent) event;
        FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Collection<Activity> resumed = ActivityLifecycleMonitorRegistry.getInstance()
                        .getActivitiesInStage(Stage.RESUMED);
                if (resumed.isEmpty()) {
                    return false;
                }
                View decor = resumed.iterator().next().getWindow().getDecorView();
                if (decor.dispatchKeyEvent(key)) {
                    return true;
                }
                return key.getAction() == KeyEvent.ACTION_DOWN && key.isCtrlPressed() && key.getRepeatCount() == 0
                        && !KeyEvent.isModifierKey(key.getKeyCode()) && decor.dispatchKeyShortcutEvent(key);
            }
        });
        new Handler(Looper.getMainLooper()).post(task);
        return mode == InputManager.INJECT_INPUT_EVENT_MODE_ASYNC || task.get();
    }
}
