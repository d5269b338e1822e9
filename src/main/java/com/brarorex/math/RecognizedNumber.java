/*
 * Numeric feature: the text and parsed value of an amount, a score for each SEType kind it may be,
 * an exactType once decided, links mult1 and mult2 to other numbers, and its place on the cost
 * band. equals and hashCode use only the lattice, line, columns, delimiter column and text, so
 * scores and type do not affect identity.
 */
package com.brarorex.math;

public class RecognizedNumber extends RecognizedFeature {
	static final long serialVersionUID = 10112014L;
	
	public float value;
	/**
	 * Sized to the number of SEType constants. Copies share this array, so writing a score in one
	 * changes it in the other.
	 */
	public float[] typeScores = new float[SEType.values().length];

	int delimiterPosOnLine;
	
	/**
	 * Value in hundredths, cached; -1 means not yet computed.
	 */
	long normalizedValue = -1L;

	public SEType exactType = null;
	
	public RecognizedNumber mult1 = null;
	public RecognizedNumber mult2 = null;

	/**
	 * Marker value for positionOnCostBand, which defaults to 0.
	 */
	public static final int NOT_ON_BAND = -1;
	public int positionOnCostBand = 0;

	public boolean valueConfirmed = false;
	public boolean isMostRightInLine = false;
	
	/**
	 * Left edge of the cell at startPosOnLine, while getMaxX uses the right edge at endPosOnLine;
	 * both need those cells to exist.
	 */
	public int getMinX() {
		return this.ltr.get().getLatticeCell(this.ltLineIndex, this.startPosOnLine).imageObject.getMinX();
	}
	
	public int getMaxX() {
		return this.ltr.get().getLatticeCell(this.ltLineIndex, this.endPosOnLine).imageObject.getMaxX();
	}
	
	public RecognizedNumber() { }

	/**
	 * Copying constructor
	 */
	public RecognizedNumber(RecognizedFeature rf) {
		super(rf);
		// Number-specific fields come only from an exact RecognizedNumber; other types keep the
		// defaults.
		if (rf.getClass().equals(this.getClass())) {
			RecognizedNumber that = (RecognizedNumber) rf;
			this.typeScores = that.typeScores;
			this.delimiterPosOnLine = that.delimiterPosOnLine;
			this.normalizedValue = that.normalizedValue;
			this.value = that.value;
			this.exactType = that.exactType;
			this.valueConfirmed = that.valueConfirmed;
			this.isMostRightInLine = that.isMostRightInLine;
			this.mult1 = that.mult1;
			this.mult2 = that.mult2;
			this.positionOnCostBand = that.positionOnCostBand;
		}
	}
	
	/**
	 * Builds a number from a lattice match; confidence, scores and type keep their defaults.
	 */
	public RecognizedNumber(String value, Lattice l, int lineIndex, int startPosOnLine, int endPosOnLine, int delimPosOnLine) {
		this.strValue = value;
		this.ltr = LatticeResolver.wrap(l);
		this.ltLineIndex = lineIndex;
		this.startPosOnLine = startPosOnLine;
		this.endPosOnLine = endPosOnLine;
		this.delimiterPosOnLine = delimPosOnLine;
	}
	
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ltr == null) ? 0 : ltr.hashCode());
		result = prime * result + ltLineIndex;
		result = prime * result + startPosOnLine;
		result = prime * result + endPosOnLine;
		result = prime * result + delimiterPosOnLine;
		result = prime * result + ((strValue == null) ? 0 : strValue.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RecognizedNumber other = (RecognizedNumber) obj;
		if (ltr == null) {
			if (other.ltr != null)
				return false;
		} else if (!ltr.equals(other.ltr))
			return false;
		if (ltLineIndex != other.ltLineIndex)
			return false;
		if (startPosOnLine != other.startPosOnLine)
			return false;
		if (endPosOnLine != other.endPosOnLine)
			return false;
		if (delimiterPosOnLine != other.delimiterPosOnLine)
			return false;
		if (strValue == null) {
			if (other.strValue != null)
				return false;
		} else if (!strValue.equals(other.strValue))
			return false;
		return true;
	}

	/**
	 * Parses strValue, which must be a decimal number, cuts it to two decimals without rounding
	 * and returns hundredths. So 12.345 gives 1234 and 7 gives 700.
	 */
	public long getNormalizedValue() {
		if (this.normalizedValue == -1) {
			String sv = this.strValue;
			int dp = sv.indexOf(".");
			// keep at most two decimal digits
			if (dp >= 0 && dp < sv.length() - 3)
				sv = sv.substring(0, dp + 3);
			// Rounding absorbs floating-point error, e.g. 1.15 times 100.0 is slightly below 115.
			this.normalizedValue = Math.round(100.0 * Double.parseDouble(sv));
		}
		return this.normalizedValue;
	}
	
	protected void copyFields(RecognizedFeature rf) {
		RecognizedNumber that = (RecognizedNumber) rf;
		that.typeScores = this.typeScores;
		that.delimiterPosOnLine = this.delimiterPosOnLine;
		that.normalizedValue = this.normalizedValue;
		that.value = this.value;
		that.exactType = this.exactType;
		that.valueConfirmed = this.valueConfirmed;
		that.isMostRightInLine = this.isMostRightInLine;
		that.mult1 = this.mult1;
		that.mult2 = this.mult2;
		that.positionOnCostBand = this.positionOnCostBand;
		super.copyFields(rf);
	}

	protected RecognizedFeature newInstOfSameType() {
		return new RecognizedNumber();
	}

	public enum SEType {
		NOT_USED_SUM,
		POSITION_COST,
		POSITION_DISCOUNT,
		POSITION_COST_DISCOUNTED,
		POSITION_TAX,
		POSITION_COST_WITH_TAX,
		POSITION_PRICE,
		POSITION_AMOUNT,
		SUBTOTAL_COST,
		TOTAL_COST,
		TOTAL_DISCOUNT,
		TOTAL_COST_DISCOUNTED,
		TOTAL_TAX,
		TOTAL_COST_WITH_TAX,
		CASH_PAYMENT,
		CHANGE,
		CARD_PAYMENT;
		
		/**
		 * True for the seven POSITION_ kinds. isTotal covers the five TOTAL_ kinds, not
		 * SUBTOTAL_COST or the payment kinds.
		 */
		public final boolean isPosition() {
			return
				this == SEType.POSITION_COST ||
				this == SEType.POSITION_DISCOUNT ||
				this == SEType.POSITION_COST_DISCOUNTED ||
				this == SEType.POSITION_TAX ||
				this == SEType.POSITION_COST_WITH_TAX ||
				this == SEType.POSITION_PRICE ||
				this == SEType.POSITION_AMOUNT;
		}
		
		public final boolean isTotal() {
			return
				this == SEType.TOTAL_COST ||
				this == SEType.TOTAL_DISCOUNT ||
				this == SEType.TOTAL_COST_DISCOUNTED ||
				this == SEType.TOTAL_TAX ||
				this == SEType.TOTAL_COST_WITH_TAX;
		}
	}

}
