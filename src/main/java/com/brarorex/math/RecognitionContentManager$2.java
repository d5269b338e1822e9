package com.brarorex.math;

import com.brarorex.app.ReceiptInfo;

import java.util.Comparator;

final class RecognitionContentManager$2 implements Comparator {
    private final ReceiptInfo info;

    RecognitionContentManager$2(ReceiptInfo receiptInfo) {
        this.info = receiptInfo;
    }

    /**
     * Orders features by their lattice's position in info.lattices, then by line index, then by
     * end position and, only when those are equal, by start position.
     */
    public final int compare(Object o, Object o2) {
        RecognizedFeature feature;
        RecognizedFeature feature2;
        feature = (RecognizedFeature) o;
        feature2 = (RecognizedFeature) o2;
        if (!feature.ltr.equals(feature2.ltr)) {
            return this.info.lattices.indexOf(feature.ltr) - this.info.lattices.indexOf(feature2.ltr);
        }
        if (feature.ltLineIndex != feature2.ltLineIndex) {
            return feature.ltLineIndex - feature2.ltLineIndex;
        }
        if (feature.endPosOnLine != feature2.endPosOnLine) {
            return feature.endPosOnLine - feature2.endPosOnLine;
        }
        return feature.startPosOnLine - feature2.startPosOnLine;
    }
}
