package unnamed;

import com.brarorex.math.RecognizedNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * The straight line through the right edges of the numbers of a receipt's cost column, top to
 * bottom: x = x0 + slope * y in image pixels.
 */
public final class NumberBaseline {
    public final List<RecognizedNumber> numbers = new ArrayList<RecognizedNumber>();
    public float slope;
    private float x0;

    /** The line through two numbers, or upright through one when the second is null. */
    public NumberBaseline(RecognizedNumber first, RecognizedNumber last) {
        numbers.add(first);
        if (last != null)
            numbers.add(last);
        fit();
    }

    private static int y(RecognizedNumber n) {
        return n.ltr.get().getLatticeCell(n.ltLineIndex, n.endPosOnLine).imageObject.getCenterPointY();
    }

    /** Least squares fit of the line to the numbers' right edges. */
    public void fit() {
        float sy = 0, sx = 0, syy = 0, sxy = 0, k = numbers.size();
        for (RecognizedNumber n : numbers) {
            sy += y(n);
            sx += n.getMaxX();
            syy += (float) y(n) * y(n);
            sxy += (float) y(n) * n.getMaxX();
        }
        float d = k * syy - sy * sy;
        slope = d == 0 ? 0 : (k * sxy - sy * sx) / d;
        x0 = (sx - slope * sy) / k;
    }

    /**
     * 0 when the number ends on the line (within half a character step), -1 when it ends left of it,
     * 1 when right of it.
     */
    public int sideOf(RecognizedNumber n) {
        float dx = n.getMaxX() - (x0 + slope * y(n));
        int tolerance = Math.max(1, n.ltr.get().getMeanImageDist().x / 2);
        return Math.abs(dx) <= tolerance ? 0 : dx < 0 ? -1 : 1;
    }
}
