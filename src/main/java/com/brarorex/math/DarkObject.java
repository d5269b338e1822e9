/*
 * Extends the bounding box from ImageObject with a list of pixel coordinates and a cached
 * recognized symbol. Rotation and merging call the base class first and then update the pixel
 * list; merging also resets the symbol.
 */
package com.brarorex.math;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to collect dark pixels.
 * 
 * It also collects minX, maxX, minY, maxY coordinates
 */
public final class DarkObject extends ImageObject {
    static final long serialVersionUID = 10112014;

    /**
     * When false, only the first pixel is stored, though every pixel still updates the bounding
     * box. Three addPixel calls then leave one stored pixel.
     */
    boolean saveAllPixels = false;

    List<Pixel> pixels = new ArrayList<Pixel>();

    RecognizedSymbol symbol = null;

    public final void addPixel(int x, int y) {
	if (pixels.size() == 0 || saveAllPixels)
	    pixels.add(new Pixel(x, y));
	if (x < minX)
	    minX = x;
	if (x > maxX)
	    maxX = x;
	if (y < minY)
	    minY = y;
	if (y > maxY)
	    maxY = y;
	// A negative minY only prints a stack trace, and the call still completes.
	if (minY < 0)
	    new Exception().printStackTrace();
    }

    @Override
    public void rotate90CW(int imageHeight) {
	super.rotate90CW(imageHeight);
	List rotatedPixels = new ArrayList(pixels.size());
	for (Object o : pixels) {
	    Pixel p = (Pixel) o;
	    // Point (x, y) maps to (imageHeight-1-y, x). With imageHeight 10, (2, 3) becomes (6, 2).
	    rotatedPixels.add(new Pixel(imageHeight - 1 - p.y, p.x));
	}
	pixels = rotatedPixels;
    }

    @Override
    public void mergeWithObject(ImageObject anotherObject) {
	long numPixels = pixels.size();
	String debMessage = "W";
	debMessage += " X=" + minX + "-" + maxX;
	debMessage += " Y=" + minY + "-" + maxY;
	debMessage += " numpix=" + numPixels;

	debMessage += ", with:";
	debMessage += " X=" + anotherObject.minX + "-" + anotherObject.maxX;
	debMessage += " Y=" + anotherObject.minY + "-" + anotherObject.maxY;
	debMessage += " numpix="
		+ (anotherObject.getClass() == DarkObject.class ? ((DarkObject) anotherObject).pixels.size() : -1);
	if (ImagePreprocessor.isAtProbe(this) || ImagePreprocessor.isAtProbe(anotherObject))
	    debMessage += ", has8";

	super.mergeWithObject(anotherObject);
	// Needed because, with this as anotherObject, the index loop would read a list that grows on
	// every add and would never end.
	if (this != anotherObject) {
	    // objects are not the same => we need to merge pixels as well
	    if (anotherObject.getClass() == DarkObject.class) {
		DarkObject another = (DarkObject) anotherObject;
		for (int i = 0; i < another.pixels.size(); i++)
		    pixels.add(another.pixels.get(i));
	    }
	    // A symbol found for the smaller object no longer applies.
	    symbol = null;
	}
    }
}
