package com.brarorex.math;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;


public class Lattice$LatticeCell implements Serializable {
	static final long serialVersionUID = 10112014L;
	public ImageObject imageObject;
	public Lattice lattice;

	Lattice$LatticeCell() {
	}

	Lattice$LatticeCell(Lattice outer) {
		lattice = outer;
	}

	public ImageObject getImageObject() {
		return imageObject;
	}

	/**
	 * Binding invalidates the lattice's cached mean distances and maximum object size, so they are
	 * cleared first, even when the bind is then refused.
	 */
	public void setImageObject(ImageObject imageobject) {
		Lattice$LatticeCoord latticecoord = null;
		lattice.meanImageDist = null;
		lattice.meanDistAlongHorzLines.clear();
		lattice.maxObjSize = null;
		if(imageObject != null && imageObject != imageobject) {
			Object[] logArgs = {imageObject.getCenterPointX(), imageObject.getCenterPointY(),
					imageObject.getWidth(), imageObject.getHeight(), imageobject.getCenterPointX(),
					imageobject.getCenterPointY(), imageobject.getWidth(), imageobject.getHeight()};
		}
		for (Map.Entry entry : (Set<Map.Entry>) lattice.points.entrySet()) {
			// the object is already bound to another cell
			if(entry.getValue() != this && ((Lattice$LatticeCell) entry.getValue()).imageObject == imageObject) {
				// This cell's own coordinate is looked up only for the log arguments.
				for (Map.Entry entry1 : (Set<Map.Entry>) lattice.points.entrySet()) {
					if(entry1.getValue() == this)
						latticecoord = (Lattice$LatticeCoord) entry1.getKey();
				}
				Object[] logArgs = {imageobject.getCenterPointX(), imageobject.getCenterPointY(),
						((Lattice$LatticeCoord) entry.getKey()).i, ((Lattice$LatticeCoord) entry.getKey()).j,
						latticecoord.i, latticecoord.j};
				return;
			}
		}
		// The lattice bounding box only grows here: replacing an object never shrinks it back.
		imageObject = imageobject;
		if(imageobject.minX < lattice.minX)
			lattice.minX = imageobject.minX;
		if(imageobject.maxX > lattice.maxX)
			lattice.maxX = imageobject.maxX;
		if(imageobject.minY < lattice.minY)
			lattice.minY = imageobject.minY;
		if(imageobject.maxY > lattice.maxY)
			lattice.maxY = imageobject.maxY;
		if(lattice.minX < 0) {
			Object[] logArgs = {lattice.minX};
		}
	}

	/**
	 * The class must be exactly DarkObject; for any other type, subclasses included, the symbol is
	 * dropped silently.
	 */
	public void setRecognizedSymbol(RecognizedSymbol recognizedsymbol) {
		if (imageObject.getClass() == DarkObject.class)
			((DarkObject) imageObject).symbol = recognizedsymbol;
	}

	/**
	 * Null for any image object that is not exactly a DarkObject.
	 */
	public RecognizedSymbol getRecognizedSymbol() {
            return imageObject.getClass() == DarkObject.class
                   ? ((DarkObject) imageObject).symbol
                   : null;
	}
}
