/*
 * Lights the flash as a torch through the legacy Camera API, holding the camera open while the
 * light is on. turnOn reuses an already open camera. turnOff stops the preview and releases the
 * camera, and does nothing when none is open.
 */
package com.tools;

import android.hardware.Camera;

/**
 * The torch below API 23: holds the camera with its flash in torch mode while on.
 */
public class TorchController {
    private Camera camera;

    public void turnOn() {
        if (camera == null) {
            camera = Camera.open();
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        camera.startPreview();
    }

    public void turnOff() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
