/*
 * Address feature with no data of its own; newInstOfSameType makes copy() return a
 * RecognizedAddress.
 */
package com.brarorex.math;

public class RecognizedAddress extends RecognizedFeature {
	static final long serialVersionUID = 10112014L;
	
	public RecognizedAddress(RecognizedFeature rf) {
		super(rf);
	}
	
	public RecognizedAddress() { }
	
	protected RecognizedFeature newInstOfSameType() {
		return new RecognizedAddress();
	}
	
}
