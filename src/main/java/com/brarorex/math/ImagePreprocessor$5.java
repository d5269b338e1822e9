package com.brarorex.math;

import java.util.Comparator;

/**
 * Sorts Lattice objects by top edge, ascending minY.
 */
final class ImagePreprocessor$5
	implements Comparator<Object>
{

	@Override
	public final int compare(Object obj, Object obj1)
	{
        Lattice largeobject = (Lattice) obj;
        Lattice largeobject1 = (Lattice) obj1;
		return largeobject.minY - largeobject1.minY;
	}

	ImagePreprocessor$5(ImagePreprocessor imagepreprocessor)
	{
		super();
		preprocessor = imagepreprocessor;
	}

	final ImagePreprocessor preprocessor;
}
