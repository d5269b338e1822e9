package com.brarorex.math;

import java.util.Comparator;

/**
 * Orders DarkObjects by ascending center Y.
 */
final class ImagePreprocessor$1
	implements Comparator
{

	@Override
	public final int compare(Object obj, Object obj1)
	{
		DarkObject imageobject = (DarkObject)obj;
		DarkObject imageobject1 = (DarkObject)obj1;
		return imageobject.getCenterPointY() - imageobject1.getCenterPointY();
	}

	ImagePreprocessor$1(ImagePreprocessor imagepreprocessor)
	{
		super();
		preprocessor = imagepreprocessor;
	}

	final ImagePreprocessor preprocessor;
}
