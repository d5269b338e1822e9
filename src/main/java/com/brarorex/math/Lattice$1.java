package com.brarorex.math;

import android.util.Pair;

import java.util.Comparator;


final class Lattice$1 implements Comparator {
	final Lattice lattice;

	Lattice$1(Lattice outer) {
		lattice = outer;
	}

	@Override
	public final int compare(Object obj1, Object obj2) {
		Pair pair = (Pair) obj1;
		Pair pair1 = (Pair) obj2;
		return ((Lattice$LatticeCell) pair.second).imageObject.getCenterPointX() - ((Lattice$LatticeCell) pair1.second).imageObject.getCenterPointX();
	}
}
