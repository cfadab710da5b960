/*
 * Shows a draggable floating button that acts as a scan trigger: pressing it starts a scan, and
 * releasing it or dragging it stops the scan. Start and stop go out as a key-event broadcast when
 * the module check reports Zebra, and as an EventBus session event otherwise. On release, the
 * button's screen position is saved in SharedManager under separate keys for portrait and
 * landscape. show later reads that position back through getXy, falling back to fractions of the
 * screen size when nothing is saved. One shared instance serves all callers and uses whichever
 * Context was passed to getInstance most recently.
 */
package com.galvedex.peripherservice.scanner.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.galvedex.peripherservice.IminApplication;
import com.galvedex.peripherservice.R;
import com.galvedex.peripherservice.bean.ScannerTypeEvent;
import com.galvedex.peripherservice.utils.ScreenUtils;
import com.galvedex.peripherservice.utils.SharedManager;
import com.galvedex.peripherservice.utils.SystemModuleUtils;
import com.galvedex.peripherservice.utils.Utils;
import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.interfaces.OnDisplayHeight;
import com.lzf.easyfloat.interfaces.OnInvokeView;

import org.greenrobot.eventbus.EventBus;

public class ScannerFloatView {

    private static final String TAG = "ScannerFloatView";

    /**
     * Replaced on every getInstance call, so drawables, preferences and broadcasts all use the
     * most recent caller's Context.
     */
    private static Context mContext;

    private static volatile ScannerFloatView scannerFloatView;

    /**
     * Set to 80 dp only when the instance is first created. A landscape release overwrites height
     * and width with 48 and 78 dp, and later portrait saves then use those values.
     */
    private static int floatViewHeight;

    private static int floatViewWidth;

    private boolean isLand = false;

    /**
     * SharedManager keys for the saved position, one pair per orientation.
     */
    private static final String FLOAT_PORT_LOCATION_X = "float_port_location_x";
    private static final String FLOAT_PORT_LOCATION_Y = "float_port_location_y";
    private static final String FLOAT_LAND_LOCATION_X = "float_land_location_x";
    private static final String FLOAT_LAND_LOCATION_Y = "float_land_location_y";

    private static String ACTION_IMIN_KEY_EVENT = "com.galvedex.keyevent";

    /**
     * Double-checked locking: the volatile field lets other threads see a fully built instance,
     * and the lock ensures only one instance is created.
     */
    public static ScannerFloatView getInstance(Context context) {
        mContext = context;
        if (scannerFloatView == null) {
            synchronized (ScannerFloatView.class) {
                if (scannerFloatView == null) {
                    scannerFloatView = new ScannerFloatView();
                    floatViewHeight = Utils.dp2px(context, 80);
                    floatViewWidth = Utils.dp2px(context, 80);
                }
            }
        }
        return scannerFloatView;
    }

    public void show() {
        // Read again on each show, because the saved position and default fractions depend on the
        // orientation at that moment.
        isLand = IminApplication.orientation == Configuration.ORIENTATION_LANDSCAPE;
        int[] xy = getXy();
        int x = xy[0],y = xy[1];
        Log.d(TAG, "lastLocation: x = " + x + "  y = " + y);
        // The tag is how dismiss and isShow find this window again.
        EasyFloat.with(mContext).setTag(TAG)
                .setShowPattern(ShowPattern.ALL_TIME)
                .setDisplayHeight(new OnDisplayHeight() {
                    @Override
                    public int getDisplayRealHeight(Context context) {
                        // Sets the display height the float window is given, taken from
                        // ScreenUtils.
                        return ScreenUtils.getScreenHeight();
                    }
                }).setImmersionStatusBar(true).setLocation(x, y)
                .setDragEnable(true)
                .setLayout(R.layout.view_float_button, new OnInvokeView() {
                    @Override
                    public void invoke(View view) {
                        view.setOnTouchListener(new View.OnTouchListener() {
                            private float startX;
                            private float startY;

                            // Set once the stop has been sent for the current press, so each press
                            // sends at most one stop. DOWN clears it.
                            private boolean isSendUpBroadcast;

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                ConstraintLayout constraintLayout = v.findViewById(R.id.cl_bg);
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        constraintLayout.setBackground(mContext.getDrawable(R.mipmap.view_float_scan_press));
                                        // These coordinates are relative to the view; they are the
                                        // origin for the 10-pixel drag test.
                                        startX = event.getX();
                                        startY = event.getY();
                                        isSendUpBroadcast = false;
                                        sendScanKeyEventActionDown();
                                        Log.d(TAG, "onTouch action = ACTION_DOWN = " + event.getAction() + " startX = " + startX + " startY = " + startY);
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        Log.d(TAG, "onTouch action = ACTION_UP = " + event.getAction() + " event.getX() = "
                                                + event.getX() + "event.getY() = " + event.getY());
                                        constraintLayout.setBackground(mContext.getDrawable(R.drawable.view_float_scan_default_svg));
                                        // Skipped when a drag has already sent the stop.
                                        if (!isSendUpBroadcast) {
                                            sendScanKeyEventActionUp();
                                        }
                                        int[] locations = new int[2];
                                        // Top-left corner of the button in screen pixels.
                                        v.getLocationOnScreen(locations);
                                        int x = locations[0];
                                        int y = locations[1];
                                        isLand = IminApplication.orientation == Configuration.ORIENTATION_LANDSCAPE;
                                        // The saved point is offset from the corner by half the
                                        // size. At density 2 in landscape the size is 156 by 96
                                        // px, so a corner at (1700, 600) is saved as (1622, 552).
                                        // Portrait keeps x and subtracts half the width from y.
                                        if (isLand) {
                                            floatViewHeight = Utils.dp2px(mContext, 48);
                                            floatViewWidth = Utils.dp2px(mContext, 78);
                                            SharedManager.getInstance(mContext).put(FLOAT_LAND_LOCATION_X, x - floatViewWidth / 2);
                                            SharedManager.getInstance(mContext).put(FLOAT_LAND_LOCATION_Y, y - floatViewHeight / 2);
                                        } else {
                                            SharedManager.getInstance(mContext).put(FLOAT_PORT_LOCATION_X, x);
                                            SharedManager.getInstance(mContext).put(FLOAT_PORT_LOCATION_Y, y - floatViewWidth / 2);
                                        }
                                        Log.d(TAG, "setLocation: x = " + x + "  y = " + y);
                                        isSendUpBroadcast = true;
                                        break;
                                    case MotionEvent.ACTION_MOVE:
                                        // Movement beyond 10 pixels from the press point counts as
                                        // a drag. The session is stopped once, and the flag keeps
                                        // later MOVE and UP events from sending it again.
                                        if (!isSendUpBroadcast && (Math.abs(event.getX() - startX) > 10 || Math.abs(event.getY() - startY) > 10)) {
                                            Log.d(TAG, "onTouch action = ACTION_MOVE = " + event.getAction() + " movedX = " + event.getX() + " movedY = " + event.getY());
                                            sendScanKeyEventActionUp();
                                            isSendUpBroadcast = true;
                                        }
                                        // let the float window handle dragging
                                        return false;
                                    default:
                                        break;
                                }

                                // DOWN, UP and any other action are consumed here; only MOVE is
                                // passed on.
                                return true;
                            }
                        });
                    }
                })
                .show();
    }

    public void dismiss() {
        EasyFloat.dismiss(TAG, true);
    }

    public boolean isShow() {
        return EasyFloat.isShow(TAG);
    }

    /**
     * Rebuilding the window makes getXy read the position stored for the current orientation.
     */
    public void updateLocation() {
        dismiss();
        show();
    }

    /**
     * Portrait values are read first and replaced when landscape. With nothing saved, a 1080x1920
     * portrait screen gives (756, 1536), and a 1920x1080 landscape screen gives (1536, 648).
     */
    private int[] getXy() {
        isLand = IminApplication.orientation == Configuration.ORIENTATION_LANDSCAPE;

        int x = SharedManager.getInstance(mContext).getInt(FLOAT_PORT_LOCATION_X, (int) (ScreenUtils.getScreenWidth() * 0.7f));
        int y = SharedManager.getInstance(mContext).getInt(FLOAT_PORT_LOCATION_Y, (int) (ScreenUtils.getScreenHeight() * 0.8f));
        if (isLand) {
            x = SharedManager.getInstance(mContext).getInt(FLOAT_LAND_LOCATION_X, (int) (ScreenUtils.getScreenWidth() * 0.8f));
            y = SharedManager.getInstance(mContext).getInt(FLOAT_LAND_LOCATION_Y, (int) (ScreenUtils.getScreenHeight() * 0.6f));
        }
        return new int[]{x, y};
    }

    /**
     * The Zebra path broadcasts an ACTION_UP KeyEvent with KEYCODE_TV on the custom action; other
     * devices get a STOP_SESSION event instead.
     */
    private void sendScanKeyEventActionUp() {
        if (SystemModuleUtils.getInstance().isZebra()) {
            Intent upIntent = new Intent();
            upIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TV));
            upIntent.setAction(ACTION_IMIN_KEY_EVENT);
            mContext.sendBroadcast(upIntent);
        } else {
            EventBus.getDefault().post(new ScannerTypeEvent(com.galvedex.peripherservice.scanner.sdk.Utils.STOP_SESSION));
        }
    }

    /**
     * Mirrors the stop method: an ACTION_DOWN KeyEvent for Zebra, a START_SESSION event otherwise.
     */
    private void sendScanKeyEventActionDown() {
        if (SystemModuleUtils.getInstance().isZebra()) {
            Intent downIntent = new Intent();
            downIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TV));
            downIntent.setAction(ACTION_IMIN_KEY_EVENT);
            mContext.sendBroadcast(downIntent);
        } else {
            EventBus.getDefault().post(new ScannerTypeEvent(com.galvedex.peripherservice.scanner.sdk.Utils.START_SESSION));
        }
    }

    /**
     * Hides the button and removes all four saved keys, so the next show falls back to the
     * screen-fraction defaults.
     */
    public void restoreConfig() {
        dismiss();
        SharedManager.getInstance(mContext).remove(FLOAT_PORT_LOCATION_X);
        SharedManager.getInstance(mContext).remove(FLOAT_PORT_LOCATION_Y);
        SharedManager.getInstance(mContext).remove(FLOAT_LAND_LOCATION_X);
        SharedManager.getInstance(mContext).remove(FLOAT_LAND_LOCATION_Y);
    }
}
