/*
 * Camera2 helpers that count the device's cameras and test whether one camera can be opened.
 * isCameraAvailable opens the camera on a private HandlerThread and blocks the caller for up to
 * one second while it waits for the callback.
 */
package com.galvedex.peripherservice.utils;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

/**
 * 相机工具类,用于获取相机数量及检查相机是否可用
 */
public class CameraUtils {

    private  static String TAG = "CameraUtils";

    /**
     * 使用 `Camera2` 的 API 获取相机的数量：
     *
     * 枚举所有可用相机设备，包括前置、后置、外接相机等。
     */
    public static int getNumberOfCameras(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] cameraIds = manager.getCameraIdList();
            // A CameraAccessException while listing ids gives 0, the same result as a device with
            // no cameras.
            return cameraIds.length;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 使用 `Camera2` 的 `openCamera()` 方法打开相机时，如果相机不可用，将会异步回调 `onError()` 方法。回调在后台线程中执行，调用方等待回调结果。
     *
     * `StateCallback` 接口提供了三个回调方法：`onOpened()` 表示相机成功打开，`onDisconnected()` 表示相机与设备断开连接，`onError()` 表示相机打开时发生错误。
     *
     * 在 `onOpened()` 回调中判断相机可用。设置最大等待时间为 1 秒，如果在等待时间内没有收到回调结果，则视为相机不可用。
     * @param cameraId 相机id
     */
    public static boolean isCameraAvailable(Context context,String cameraId) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // A one-element array lets the callback, which runs on the handler thread, write the
        // result; only onOpened sets it to true.
        final boolean[] isAvailable = {false};
        final Object lock = new Object();
        HandlerThread handlerThread = new HandlerThread("CameraAvailabilityCheck");
        handlerThread.start();
        // Callbacks run on this thread, not the caller's, so the caller blocking in wait does not
        // stop them from arriving.
        Handler handler = new Handler(handlerThread.getLooper());
        boolean opening = false;

        try {
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    isAvailable[0] = true;
                    // The camera is closed at once, since it was only opened to test it.
                    camera.close();
                    handlerThread.quitSafely();
                    synchronized (lock) {
                        lock.notify();
                    }
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    handlerThread.quitSafely();
                    synchronized (lock) {
                        lock.notify();
                    }
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(TAG, "Camera error: " + error);
                    camera.close();
                    handlerThread.quitSafely();
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }, handler);
            opening = true;

            synchronized (lock) {
                try {
                    // The wait ends on notify or after 1000 ms. If the callback's notify comes
                    // before the wait begins, the full second passes, but isAvailable is already
                    // set and the right answer is returned.
                    lock.wait(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } finally {
            // quitSafely sits in finally, so the thread ends even when openCamera throws. Once the
            // camera is opening, the callback ends it, after closing the camera, even when it comes
            // after the wait has given up.
            if (!opening) {
                handlerThread.quitSafely();
            }
        }
        // A callback that arrives after the wait has given up cannot change the value already
        // returned.
        return isAvailable[0];

    }
}
