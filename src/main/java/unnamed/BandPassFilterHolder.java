package unnamed;

import android.support.v8.renderscript.RenderScript;

import ru.brarorex.math.ScriptC_bpFilter;

/**
 * Хранилище RenderScript и скрипта с BandPass фильтром.
 */
public final class BandPassFilterHolder {
    /**
     * Both fields start null until assigned.
     */
    public RenderScript renderScript;
    public ScriptC_bpFilter filterScript;
}
