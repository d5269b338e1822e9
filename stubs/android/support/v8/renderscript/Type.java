// Stand-in for android.support.v8.renderscript.Type: an element kind and a 1D or 2D size.
package android.support.v8.renderscript;

public class Type {
    final Element element;
    final int x, y;

    Type(Element element, int x, int y) {
        this.element = element;
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public static class Builder {
        private final Element element;
        private int x = 1, y = 1;

        public Builder(RenderScript rs, Element element) {
            this.element = element;
        }

        /**
         * Any x is accepted, unlike the real builder, which throws for values below one.
         */
        public Builder setX(int x) {
            this.x = x;
            return this;
        }

        public Builder setY(int y) {
            this.y = y;
            return this;
        }

        public Type create() {
            return new Type(element, x, y);
        }
    }
}
