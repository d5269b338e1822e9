package com.brarorex.math;

import java.util.concurrent.Callable;

/**
 * Keeps both lattices and the index range in final fields and passes them unchanged to findOverlap
 * when called. Each instance therefore makes one fixed call.
 */
final class RecognitionContentManager$1 implements Callable {
    private final Lattice lattice;
    private final Lattice otherLattice;
    private final int startIndex;
    private final int endIndex;
    final RecognitionContentManager manager;

    RecognitionContentManager$1(RecognitionContentManager rcm, Lattice lattice, Lattice otherLattice, int startIndex, int endIndex) {
        this.manager = rcm;
        this.lattice = lattice;
        this.otherLattice = otherLattice;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public final Object call() {
        return RecognitionContentManager.findOverlap(this.lattice, this.otherLattice, this.startIndex, this.endIndex);
    }
}
