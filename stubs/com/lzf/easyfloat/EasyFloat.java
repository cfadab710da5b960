// Replacement (own code, written from the callers) for the outside floating-window library:
// a real overlay window through WindowManager, with dragging, kept by tag.
package com.lzf.easyfloat;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.interfaces.OnDisplayHeight;
import com.lzf.easyfloat.interfaces.OnInvokeView;

import java.util.HashMap;
import java.util.Map;

public class EasyFloat {

    private static final Map<String, View> windows = new HashMap<>();

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /**
     * force is ignored and the view is removed at once, whereas EasyFloat uses force to skip the
     * exit animation.
     */
    public static void dismiss(String tag, boolean force) {
        View root = windows.remove(tag);
        if (root != null) {
            ((WindowManager) root.getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(root);
        }
    }

    public static boolean isShow(String tag) {
        return windows.containsKey(tag);
    }

    public static class Builder {
        private final Context context;
        private String tag;
        private OnDisplayHeight displayHeight;
        private boolean immersionStatusBar;
        private int x;
        private int y;
        private boolean dragEnable;
        private int layoutId;
        private OnInvokeView invokeView;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * ALL_TIME, the only pattern used, is how every window here behaves.
         */
        public Builder setShowPattern(ShowPattern showPattern) {
            return this;
        }

        public Builder setDisplayHeight(OnDisplayHeight displayHeight) {
            this.displayHeight = displayHeight;
            return this;
        }

        public Builder setImmersionStatusBar(boolean immersionStatusBar) {
            this.immersionStatusBar = immersionStatusBar;
            return this;
        }

        public Builder setLocation(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder setDragEnable(boolean dragEnable) {
            this.dragEnable = dragEnable;
            return this;
        }

        public Builder setLayout(int layoutId, OnInvokeView invokeView) {
            this.layoutId = layoutId;
            this.invokeView = invokeView;
            return this;
        }

        /**
         * Adds the window unless one with this tag is already shown. Touches reach the layout
         * first (its own listeners run as usual); when dragging is on, the root then moves the
         * window by the finger's travel since the press.
         */
        public void show() {
            // Unlike EasyFloat, which first checks the floating-window permission for this
            // pattern, the stub adds the window with no permission check and no enter animation.
            if (windows.containsKey(tag)) {
                return;
            }
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            if (immersionStatusBar) {
                params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            }
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = x;
            params.y = y;

            FrameLayout root = new FrameLayout(context) {
                private float downRawX;
                private float downRawY;
                private int downX;
                private int downY;

                @Override
                public boolean dispatchTouchEvent(MotionEvent event) {
                    super.dispatchTouchEvent(event);
                    if (!dragEnable) {
                        return true;
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        downX = params.x;
                        downY = params.y;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        params.x = downX + (int) (event.getRawX() - downRawX);
                        params.y = downY + (int) (event.getRawY() - downRawY);
                        if (displayHeight != null) {
                            int maxY = displayHeight.getDisplayRealHeight(getContext()) - getHeight();
                            params.y = Math.max(0, Math.min(params.y, maxY));
                        }
                        windowManager.updateViewLayout(this, params);
                    }
                    return true;
                }
            };
            View view = LayoutInflater.from(context).inflate(layoutId, root, false);
            root.addView(view);
            invokeView.invoke(view);
            windowManager.addView(root, params);
            windows.put(tag, root);
        }
    }
}
