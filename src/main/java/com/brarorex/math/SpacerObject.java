package com.brarorex.math;

/**
 * An empty box put between two paired objects that lie too far apart; it only links the lattice.
 */
public class SpacerObject extends ImageObject {
}
