// Stand-in for org.webrtc.Camera2Enumerator (WebRTC's native engine cannot load on a JVM): lists the device's cameras; its capturers open no camera.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class Camera2Enumerator {

    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /** The ids of the device's cameras, empty when they cannot be read. */
    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException | RuntimeException e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (CameraAccessException | RuntimeException e) {
            return false;
        }
    }

    /** eventsHandler may be null. */
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Capturer(deviceName, eventsHandler);
    }

    /**
     * Reports the camera as opened and started on a camera thread, and as closed when stopped, but
     * captures no frames.
     */
    private static class Capturer implements CameraVideoCapturer {
        private final String deviceName;
        private final CameraEventsHandler eventsHandler;
        private CapturerObserver capturerObserver;
        private volatile boolean started;

        Capturer(String deviceName, CameraEventsHandler eventsHandler) {
            this.deviceName = deviceName;
            this.eventsHandler = eventsHandler;
        }

        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
            this.capturerObserver = capturerObserver;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            started = true;
            // Unlike WebRTC's own camera capturer, which opens the camera and reports failures,
            // this thread fires only the opening, started(true) and first-frame callbacks, once,
            // for any device name. It also ignores the requested width, height and frame rate.
            new Thread(() -> {
                if (eventsHandler != null) eventsHandler.onCameraOpening(deviceName);
                if (capturerObserver != null) capturerObserver.onCapturerStarted(true);
                if (eventsHandler != null) eventsHandler.onFirstFrameAvailable();
            }, "CameraThread").start();
        }

        @Override
        public void stopCapture() throws InterruptedException {
            if (!started) return;
            started = false;
            if (capturerObserver != null) capturerObserver.onCapturerStopped();
            if (eventsHandler != null) eventsHandler.onCameraClosed();
        }

        @Override
        public void dispose() {
        }

        @Override
        public boolean isScreencast() {
            return false;
        }
    }
}
