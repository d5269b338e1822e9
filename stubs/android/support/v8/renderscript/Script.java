// Stand-in for android.support.v8.renderscript.Script: only the launch options the app builds
// (kernels here always run over every cell).
package android.support.v8.renderscript;

public class Script {
    public static final class LaunchOptions {
        public LaunchOptions setX(int xstart, int xend) {
            return this;
        }

        public LaunchOptions setY(int ystart, int yend) {
            return this;
        }
    }
}
