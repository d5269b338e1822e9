/*
 * Seller feature with no data of its own; newInstOfSameType makes copy() return a
 * RecognizedSeller.
 */
package com.brarorex.math;

public class RecognizedSeller extends RecognizedFeature {
	static final long serialVersionUID = 10112014L;
	
	public RecognizedSeller(RecognizedFeature rf) {
		super(rf);
	}
	
	public RecognizedSeller() { }
	
	protected RecognizedFeature newInstOfSameType() {
		return new RecognizedSeller();
	}
	
}
