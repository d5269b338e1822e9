package com.brarorex.math;

import java.io.Serializable;


public class Lattice$LineDescription implements Serializable {
	static final long serialVersionUID = 10112014L;
	final Lattice lattice;
	boolean isSeparator;
	Pixel maxObjSize;
	public boolean isLarge;

	/**
	 * A new line description starts neither large nor a separator, with no size.
	 */
	Lattice$LineDescription(Lattice outer) {
		lattice = outer;
		isLarge = false;
		isSeparator = false;
		maxObjSize = null;
	}
}
