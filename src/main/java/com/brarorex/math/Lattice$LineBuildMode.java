package com.brarorex.math;


/**
 * Constant order fixes each mode's ordinal.
 */
enum Lattice$LineBuildMode {
	standard, useNeighbours, useNeighboursStraight
}
