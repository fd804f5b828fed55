package com.rd.zxing;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.util.List;

/**
 * Opens the camera through an OpenCameraInterface, shows its preview on a surface and hands
 * single preview frames to a callback.
 */
public final class CameraManager {
	private final OpenCameraInterface openCameraInterface = new DefaultOpenCameraInterface();
	private Camera camera;

	/**
	 * Opens the camera and starts its preview, turned for a portrait screen. False when there is
	 * no camera, it is in use or may not be opened.
	 */
	public boolean openDriver(SurfaceHolder holder) {
		try {
			camera = openCameraInterface.open();
			if (camera == null) {
				return false;
			}
			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			return true;
		} catch (Exception e) {
			closeDriver();
			return false;
		}
	}

	/** The next preview frame goes to the callback, once. */
	public void requestPreviewFrame(Camera.PreviewCallback callback) {
		if (camera != null) {
			camera.setOneShotPreviewCallback(callback);
		}
	}

	public void closeDriver() {
		if (camera != null) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
