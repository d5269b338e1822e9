package com.brarorex.math;

import java.util.Comparator;

/**
 * Выборка ближайших объектов
 *
 */

final class ImagePreprocessor$3
	implements Comparator
{

	/**
	 * Squared center distances from referenceObject, nearest first. Squaring skips sqrt and keeps
	 * the order: offsets (3,4) and (6,0) give 25 before 36.
	 */
	@Override
	public final int compare(Object obj, Object obj1)
	{
		DarkObject imageobject = (DarkObject)obj;
		DarkObject imageobject1 = (DarkObject)obj1;
		int i = imageobject.getCenterPointY() - referenceObject.getCenterPointY();
		int j = imageobject.getCenterPointX() - referenceObject.getCenterPointX();
		int k = imageobject1.getCenterPointY() - referenceObject.getCenterPointY();
		int l = imageobject1.getCenterPointX() - referenceObject.getCenterPointX();
		return i * i + j * j - k * k - l * l;
	}

	ImagePreprocessor$3(ImagePreprocessor imagepreprocessor, DarkObject imageobject)
	{
		super();
		preprocessor = imagepreprocessor;
		referenceObject = imageobject;
	}

	private final DarkObject referenceObject;
	final ImagePreprocessor preprocessor;
}
