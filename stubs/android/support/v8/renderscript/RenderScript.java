// Stand-in for android.support.v8.renderscript.RenderScript (support RenderScript): no compute
// device, the kernels run as plain Java on the calling thread.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    public enum ContextType { NORMAL, DEBUG, PROFILE }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public static RenderScript create(Context context, ContextType type) {
        return new RenderScript();
    }

    /** Nothing to release: the stand-in holds no device context. */
    public void destroy() {
    }
}
