package unnamed;

/**
 * A point (x, y) with its value z and its weight in a least-squares fit.
 */
public final class WeightedPoint {
    public final double x, y, z, weight;

    public WeightedPoint(double x, double y, double z, double weight) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.weight = weight;
    }
}
