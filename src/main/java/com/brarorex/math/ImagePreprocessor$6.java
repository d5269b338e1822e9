package com.brarorex.math;

import java.util.Comparator;

final class ImagePreprocessor$6
	implements Comparator
{

	/**
	 * Centers inside [minX, maxX] come first, by ascending X. Next come those left of the band,
	 * nearest first, then those right of it, nearest first.
	 */
	@Override
	public final int compare(Object obj, Object obj1)
	{
		DarkObject imageobject = (DarkObject)obj;
		DarkObject imageobject1 = (DarkObject)obj1;
		int i;
		// Class 0 is inside the inclusive band, -1 is left of it, 1 is right of it.
		if(imageobject.getCenterPointX() >= minX && imageobject.getCenterPointX() <= maxX)
			i = 0;
		else
		if(imageobject.getCenterPointX() < minX)
			i = -1;
		else
			i = 1;
		int j;
		if(imageobject1.getCenterPointX() >= minX && imageobject1.getCenterPointX() <= maxX)
			j = 0;
		else
		if(imageobject1.getCenterPointX() < minX)
			j = -1;
		else
			j = 1;
		if(i == j)
			if(i != -1)
				i = imageobject.getCenterPointX() - imageobject1.getCenterPointX();
			else
				i = -imageobject.getCenterPointX() + imageobject1.getCenterPointX();
		else
		if(i != 0 && (i >= j || j == 0))
			i = 1;
		else
			i = -1;
		return i;
	}

	ImagePreprocessor$6(ImagePreprocessor imagepreprocessor, int i, int j)
	{
		super();
		preprocessor = imagepreprocessor;
		minX = i;
		maxX = j;
	}

	private final int maxX;
	private final int minX;
	final ImagePreprocessor preprocessor;
}
