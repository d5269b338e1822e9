/*
 * Date feature that adds a Date to the base location data. The copying constructor and copyFields
 * share the same Date object instead of cloning it.
 */
package com.brarorex.math;

import java.util.Date;

public class RecognizedDate extends RecognizedFeature {
	static final long serialVersionUID = 10112014L;
	
	public Date date;

	public RecognizedDate() { }

	/**
	 * copying constructor
	 */
	public RecognizedDate(RecognizedFeature rf) {
		super(rf);
		// Only an exact RecognizedDate supplies a date; any other feature type leaves it null.
		if (rf.getClass().equals(this.getClass())) {
			RecognizedDate that = (RecognizedDate) rf;
			this.date = that.date;
		}
	}

	protected void copyFields(RecognizedFeature rf) {
		RecognizedDate that = (RecognizedDate) rf;
		that.date = this.date;
		super.copyFields(rf);
	}

	protected RecognizedFeature newInstOfSameType() {
		return new RecognizedDate();
	}
}
