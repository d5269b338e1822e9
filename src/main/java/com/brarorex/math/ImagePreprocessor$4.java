package com.brarorex.math;

import java.util.Comparator;

/**
 * Сравниваются по верхнему краю
 *
 */

final class ImagePreprocessor$4
	implements Comparator<Object>
{

	@Override
	public final int compare(Object obj, Object obj1) {
        Lattice largeobject = (Lattice) obj;
        Lattice largeobject1 = (Lattice) obj1;

		if(largeobject.getMeanImageDist().x <= referencePixel.x * (float)1.3) {
            int minY = largeobject.getMeanImageDist().y;
            int minY1 = referencePixel.y;
        }
		if(largeobject1.getMeanImageDist().x <= referencePixel.x * (float)1.3) {
            int minY = largeobject1.getMeanImageDist().y;
            int minY1 = referencePixel.y;
        }
		// Only the top edge decides the result: ascending minY of the Lattice objects.
		return largeobject.minY - largeobject1.minY;
	}

	ImagePreprocessor$4(ImagePreprocessor imagepreprocessor, Pixel pixel)
	{
		super();
		preprocessor = imagepreprocessor;
		referencePixel = pixel;
	}

	private final Pixel referencePixel;
	final ImagePreprocessor preprocessor;
}
