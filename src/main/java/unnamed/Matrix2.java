/*
 * Stores a matrix as one row-major array of doubles and provides the operations needed for a
 * weighted fit: transpose, product, product with a diagonal, and inverse. Each operation builds
 * and returns a new matrix and leaves its arguments unchanged, so they can be chained freely, for
 * example transposing a design matrix, scaling its columns by weights, then multiplying and
 * inverting.
 */
package unnamed;

/**
 * A dense matrix of doubles with the few operations of a weighted least-squares fit.
 */
public final class Matrix2 {
    public final int rows, cols;
    private final double[] data;

    public Matrix2(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
        // Element (r, c) lives at r * cols + c, so in a 2 x 3 matrix element (1, 2) is at index 5.
        data = new double[rows * cols];
    }

    public double get(int r, int c) {
        return data[r * cols + c];
    }

    public void set(int r, int c, double value) {
        data[r * cols + c] = value;
    }

    public static Matrix2 transpose(Matrix2 a) {
        Matrix2 t = new Matrix2(a.cols, a.rows);
        for (int r = 0; r < a.rows; r++)
            for (int c = 0; c < a.cols; c++)
                t.set(c, r, a.get(r, c));
        return t;
    }

    public static Matrix2 multiply(Matrix2 a, Matrix2 b) {
        Matrix2 m = new Matrix2(a.rows, b.cols);
        // This r-k-c loop order adds each nonzero a(r, k) times row k of b into row r of m, which
        // starts at zero; zero entries of a are skipped entirely. The method assumes a.cols equals
        // b.rows.
        for (int r = 0; r < a.rows; r++)
            for (int k = 0; k < a.cols; k++) {
                double v = a.get(r, k);
                if (v != 0)
                    for (int c = 0; c < b.cols; c++)
                        m.data[r * m.cols + c] += v * b.get(k, c);
            }
        return m;
    }

    /**
     * a times the diagonal matrix of d: column c is scaled by d[c].
     */
    public static Matrix2 multiplyDiagonal(Matrix2 a, double[] d) {
        // The array d must have at least a.cols entries, one weight per column.
        Matrix2 m = new Matrix2(a.rows, a.cols);
        for (int r = 0; r < a.rows; r++)
            for (int c = 0; c < a.cols; c++)
                m.set(r, c, a.get(r, c) * d[c]);
        return m;
    }

    /**
     * Gauss-Jordan elimination with partial pivoting; a singular matrix gives infinite or NaN
     * values.
     */
    public static Matrix2 invert(Matrix2 a) {
        // The size is taken from rows alone, so a is assumed to be square.
        int n = a.rows;
        Matrix2 w = new Matrix2(n, n), inv = new Matrix2(n, n);
        // The elimination runs on this copy, which keeps a intact.
        System.arraycopy(a.data, 0, w.data, 0, n * n);
        for (int i = 0; i < n; i++)
            inv.set(i, i, 1);
        for (int c = 0; c < n; c++) {
            // Partial pivoting picks the row at or below c with the largest absolute value in
            // column c, which keeps the divisions below as stable as possible.
            int p = c;
            for (int r = c + 1; r < n; r++)
                if (Math.abs(w.get(r, c)) > Math.abs(w.get(p, c)))
                    p = r;
            w.swapRows(c, p);
            inv.swapRows(c, p);
            // The pivot is saved first because w(c, c) itself becomes 1 part-way through the next
            // loop.
            double pivot = w.get(c, c);
            for (int k = 0; k < n; k++) {
                w.set(c, k, w.get(c, k) / pivot);
                inv.set(c, k, inv.get(c, k) / pivot);
            }
            // Column c is cleared from every other row, above the pivot as well as below, so w
            // ends as the identity and inv as the inverse; for example, [[2, 0], [0, 4]] inverts
            // to [[0.5, 0], [0, 0.25]].
            for (int r = 0; r < n; r++) {
                double f = w.get(r, c);
                if (r == c || f == 0)
                    continue;
                for (int k = 0; k < n; k++) {
                    w.set(r, k, w.get(r, k) - f * w.get(c, k));
                    inv.set(r, k, inv.get(r, k) - f * inv.get(c, k));
                }
            }
        }
        return inv;
    }

    private void swapRows(int r1, int r2) {
        for (int c = 0; c < cols; c++) {
            double t = get(r1, c);
            set(r1, c, get(r2, c));
            set(r2, c, t);
        }
    }
}
