/*
 * Declares a single method that supplies an opened Camera instance.
 */
package com.rd.zxing;

import android.hardware.Camera;

public interface OpenCameraInterface {
	Camera open();
}
