/*
 * Mutable holder for one Toast, null until something assigns it.
 */
package com.brarorex.app.camera;

import android.widget.Toast;

public class ToastBoxer {

	public Toast toast = null;

	ToastBoxer() {
	}
}
