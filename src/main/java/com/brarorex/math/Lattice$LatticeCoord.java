package com.brarorex.math;

import java.io.Serializable;

public final class Lattice$LatticeCoord implements Serializable {
	static final long serialVersionUID = 10112014L;
	public short i;
	short j;

	Lattice$LatticeCoord() {
	}

	/**
	 * Narrowed to short, so values outside -32768..32767 wrap; 32768 becomes -32768.
	 */
	public Lattice$LatticeCoord(int x, int y) {
		i = (short) x;
		j = (short) y;
	}


    @Override
    public final int hashCode() {
		// Components are summed, so (1,2) and (2,1) hash alike; equals still tells them apart.
		return Integer.valueOf(i).hashCode() + Integer.valueOf(j).hashCode();
	}

	@Override
	public final boolean equals(Object obj) {
		boolean flag = false;
		if (obj.getClass() == Lattice$LatticeCoord.class) {
			Lattice$LatticeCoord latticecoord = (Lattice$LatticeCoord) obj;
			if (latticecoord.i == i && latticecoord.j == j)
				flag = true;
		}
		return flag;
	}
}
