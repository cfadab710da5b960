// Plain stand-in (own code, written from the callers) for the vendor's system service manager,
// reached as getSystemService("iminservice"). It keeps the registered callbacks; sendGenericEvent
// is the system side, delivering an event to each of them as the system service would.
package android.app;

import android.content.Context;
import android.os.RemoteException;
import android.os.imin.IGenericCallBack;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class iMinServiceManager {
    private static final String TAG = "iMinServiceManager";

    private final List<IGenericCallBack> callbacks = new CopyOnWriteArrayList<>();

    public iMinServiceManager(Context context) {
    }

    public void registerGenericCallback(IGenericCallBack callback) {
        callbacks.add(callback);
    }

    public void unregisterGenericCallback(IGenericCallBack callback) {
        callbacks.remove(callback);
    }

    public void sendGenericEvent(String cmd, int event, int flags) {
        for (IGenericCallBack callback : callbacks) {
            try {
                callback.notifyApp(cmd, event, flags);
            } catch (RemoteException e) {
                Log.e(TAG, "notifyApp failed", e);
            }
        }
    }
}
