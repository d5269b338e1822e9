/*
 * Declares a generator whose constructor takes width and height but keeps neither.
 */
package com.brarorex.math;

public class CharPixGenerator {

	public CharPixGenerator(int width, int height) {
	}
}
