/*
 * Opens the first back-facing camera through the parameterless Camera.open call.
 */
package com.rd.zxing;

import android.hardware.Camera;

/**
 * 打开,默认摄像头
 */
final class DefaultOpenCameraInterface implements OpenCameraInterface {

	@Override
	public Camera open() {
		return Camera.open();
	}
	
}
