// Replacement (own code, written from the callers) for the outside toast library. The app only
// calls init and shows its toasts through android.widget.Toast itself, so init only keeps the
// application.
package com.hjq.toast;

import android.app.Application;

public class Toaster {

    private static Application application;

    public static void init(Application app) {
        application = app;
    }
}
