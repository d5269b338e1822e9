package com.brarorex.math;

import java.util.Comparator;

final class ImagePreprocessor$7
	implements Comparator
{

	/**
	 * Scores the smaller of the X and Y center offsets from referencePixel, and higher scores sort
	 * first. For example, offsets (2, 9) score 2.
	 */
	@Override
	public final int compare(Object obj, Object obj1)
	{
		DarkObject imageobject = (DarkObject)obj;
		DarkObject imageobject1 = (DarkObject)obj1;
		int i = Math.min(Math.abs(imageobject.getCenterPointX() - referencePixel.x), Math.abs(imageobject.getCenterPointY() - referencePixel.y));
		int j = Math.min(Math.abs(imageobject1.getCenterPointX() - referencePixel.x), Math.abs(imageobject1.getCenterPointY() - referencePixel.y));
		int k;
		if(i < j)
			k = 1;
		else
		if(i > j)
			k = -1;
		else
			k = 0;
		return k;
	}

	ImagePreprocessor$7(ImagePreprocessor imagepreprocessor, Pixel pixel)
	{
		super();
		preprocessor = imagepreprocessor;
		referencePixel = pixel;
	}

	private final Pixel referencePixel;
	final ImagePreprocessor preprocessor;
}
