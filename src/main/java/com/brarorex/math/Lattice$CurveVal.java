package com.brarorex.math;


/**
 * Holds one sample: an integer index and its float value.
 */
public final class Lattice$CurveVal {
	int index;
	float value;

	public Lattice$CurveVal(int i, float f) {
		index = i;
		value = f;
	}
}
