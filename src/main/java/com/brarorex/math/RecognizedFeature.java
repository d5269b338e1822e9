/*
 * Base for a recognized item: its text, a confidence level, and its location as a line index and
 * inclusive column range in the lattice reached through ltr. copy() creates the right subtype with
 * newInstOfSameType and fills it with copyFields. Subclasses with fields of their own override
 * copyFields and call super after copying them.
 */
package com.brarorex.math;

import java.io.Serializable;

import com.brarorex.math.Lattice.LatticeCell;

public class RecognizedFeature implements Serializable {
	static final long serialVersionUID = 10112014L;
	
	public String strValue;
	public LatticeResolver ltr;
	public int ltLineIndex;
	public int startPosOnLine;
	public int endPosOnLine;
	
	/**
	 * Pixel bounding box, where these extreme values mean empty; calcDistFromPixel recomputes it.
	 */
	int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
	
	public ElementRecognitionConfidence confidence;
	
	public RecognizedFeature() { }
	
	/**
	 * Copying constructor
	 */
	public RecognizedFeature(RecognizedFeature that) {
		this.strValue = that.strValue;
		this.ltr = that.ltr;
		this.ltLineIndex = that.ltLineIndex;
		this.startPosOnLine = that.startPosOnLine;
		this.endPosOnLine = that.endPosOnLine;
		this.confidence = that.confidence;
		
		this.minX = that.minX;
		this.maxX = that.maxX;
		this.minY = that.minY;
		this.maxY = that.maxY;
	}
	
	/**
	 * Returns 0 inside the box, otherwise the larger of the horizontal and vertical gaps. A box
	 * with x 10..20 and y 5..8 and a pixel at (25,3) give max(5,2) = 5. If the range has no cells,
	 * the box stays empty and the distance is huge.
	 */
	public int calcDistFromPixel(int x, int y) {
		this.calcMinMaxXY();
		
		if (x < this.minX || x > this.maxX || y < this.minY || y > this.maxY) {
			int dx, dy;
			dx = x < this.minX ? this.minX - x : (x > this.maxX ? x - this.maxX : 0);
			dy = y < this.minY ? this.minY - y : (y > this.maxY ? y - this.maxY : 0);
			return Math.max(dx, dy);
		} else {
			return 0;
		}
	}
	
	/**
	 * Rebuilt from the image objects of every non-null cell in the column range; ltr must be set.
	 */
	private void calcMinMaxXY() {
		this.minX = Integer.MAX_VALUE;
		this.maxX = Integer.MIN_VALUE;
		this.minY = Integer.MAX_VALUE;
		this.maxY = Integer.MIN_VALUE;			
		for (int j = this.startPosOnLine; j <= this.endPosOnLine; j++) {
			LatticeCell lc = this.ltr.get().getLatticeCell(this.ltLineIndex, j);
			if (lc != null) {
				if (lc.imageObject.getMinX() < this.minX) this.minX = lc.imageObject.getMinX();
				if (lc.imageObject.getMaxX() > this.maxX) this.maxX = lc.imageObject.getMaxX();
				if (lc.imageObject.getMinY() < this.minY) this.minY = lc.imageObject.getMinY();
				if (lc.imageObject.getMaxY() > this.maxY) this.maxY = lc.imageObject.getMaxY();
			}
		}
	}
	
	public final RecognizedFeature copy() {
		RecognizedFeature rf = this.newInstOfSameType();
		this.copyFields(rf);
		return rf;
	}
	
	protected void copyFields(RecognizedFeature rf) {
		rf.strValue = this.strValue;
		rf.ltr = this.ltr;
		rf.ltLineIndex = this.ltLineIndex;
		rf.startPosOnLine = this.startPosOnLine;
		rf.endPosOnLine = this.endPosOnLine;
		rf.confidence = this.confidence;
		
		rf.minX = this.minX;
		rf.maxX = this.maxX;
		rf.minY = this.minY;
		rf.maxY = this.maxY;
	}
	
	protected RecognizedFeature newInstOfSameType() {
		return new RecognizedFeature();
	}

	public enum ElementRecognitionConfidence {
		NOT_RECOGNIZED,
		RECOGNIZED_REQUIRES_CONFIRMATION,
		RECOGNIZED_AUTO_CONFIRMED,
		RECOGNIZED_HAND_CONFIRMED
	}
}
