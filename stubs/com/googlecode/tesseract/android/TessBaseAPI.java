// Stand-in for tess-two's com.googlecode.tesseract.android.TessBaseAPI as the app's modified copy
// calls it (recognizeOneChar, recognizeOneCharAtConf). It hands the work on to the machine's
// libtesseract through tess4j. The engine mode asked for is not used: the default engine runs
// with whatever data is there. A data path without tessdata/<lang>.traineddata falls back to the
// system tessdata. The answer is text: "left top right bottom" of the box found (image
// coordinates), then one line per choice, the character followed by its confidence 0..100.
package com.googlecode.tesseract.android;

import com.sun.jna.Pointer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI1;

public class TessBaseAPI {
    private static final String SYSTEM_TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";
    private final ITessAPI.TessBaseAPI handle = TessAPI1.TessBaseAPICreate();

    public boolean init(String datapath, String language, int ocrEngineMode) {
        String dir = datapath + "/tessdata";
        if (!new File(dir, language + ".traineddata").exists())
            dir = SYSTEM_TESSDATA;
        boolean ok = TessAPI1.TessBaseAPIInit3(handle, dir, language) == 0;
        TessAPI1.TessBaseAPISetPageSegMode(handle, ITessAPI.TessPageSegMode.PSM_SINGLE_CHAR);
        return ok;
    }

    public void clear() {
        TessAPI1.TessBaseAPIClear(handle);
    }

    public boolean setVariable(String name, String value) {
        return TessAPI1.TessBaseAPISetVariable(handle, name, value) == 1;
    }

    /**
     * Recognizes the box [minX..maxX, minY..maxY] of a width x height gray image, where pixels
     * darker than threshold (unsigned) are ink. The box goes to the OCR with a white margin,
     * enlarged by the whole factor 64 / its height when that is above 1.
     */
    public String recognizeOneChar(byte[] image, int width, int height, int minX, int minY, int maxX, int maxY, byte threshold) {
        int m = 2 + (maxY - minY + 1) / 4, w = maxX - minX + 1 + 2 * m, h = maxY - minY + 1 + 2 * m, k = Math.max(1, 64 / h);
        ByteBuffer buf = ByteBuffer.allocateDirect(w * h * k * k);
        for (int y = 0; y < h * k; y++)
            for (int x = 0; x < w * k; x++) {
                int ix = minX + x / k - m, iy = minY + y / k - m;
                boolean ink = ix >= minX && ix <= maxX && iy >= minY && iy <= maxY && (image[iy * width + ix] & 255) < (threshold & 255);
                buf.put((byte) (ink ? 0 : 255));
            }
        buf.flip();
        TessAPI1.TessBaseAPISetImage(handle, buf, w * k, h * k, 1, w * k);
        StringBuilder res = new StringBuilder();
        ITessAPI.TessResultIterator ri = TessAPI1.TessBaseAPIRecognize(handle, null) == 0 ? TessAPI1.TessBaseAPIGetIterator(handle) : null;
        IntBuffer l = IntBuffer.allocate(1), t = IntBuffer.allocate(1), r = IntBuffer.allocate(1), b = IntBuffer.allocate(1);
        Pointer text = ri == null ? null : TessAPI1.TessResultIteratorGetUTF8Text(ri, ITessAPI.TessPageIteratorLevel.RIL_SYMBOL);
        if (text != null && TessAPI1.TessPageIteratorBoundingBox(TessAPI1.TessResultIteratorGetPageIterator(ri), ITessAPI.TessPageIteratorLevel.RIL_SYMBOL, l, t, r, b) != 0) {
            res.append(minX - m + l.get(0) / k).append(' ').append(minY - m + t.get(0) / k).append(' ')
                    .append(minX - m + r.get(0) / k).append(' ').append(minY - m + b.get(0) / k);
            String s = text.getString(0, "UTF-8");
            TessAPI1.TessDeleteText(text);
            if (!s.isEmpty())
                res.append('\n').append(s.charAt(0)).append(TessAPI1.TessResultIteratorConfidence(ri, ITessAPI.TessPageIteratorLevel.RIL_SYMBOL));
        } else
            res.append(minX).append(' ').append(minY).append(' ').append(maxX).append(' ').append(maxY);
        if (ri != null)
            TessAPI1.TessResultIteratorDelete(ri);
        return res.toString();
    }

    /**
     * Tries the box of a gray image at the thresholds gray, grayMid and grayLow and returns the
     * first answer reaching minConfidence, else the most confident one. The mode is not used.
     */
    public String recognizeOneCharAtConf(byte[] image, int width, int height, int minX, int minY, int maxX, int maxY,
                                         byte gray, byte grayLow, byte grayMid, float minConfidence, int mode) {
        String best = null;
        float bestConf = -1;
        for (byte threshold : new byte[]{gray, grayMid, grayLow}) {
            String res = recognizeOneChar(image, width, height, minX, minY, maxX, maxY, threshold);
            int nl = res.indexOf('\n');
            float conf = nl < 0 ? 0 : Float.parseFloat(res.substring(nl + 2));
            if (conf > bestConf) {
                best = res;
                bestConf = conf;
            }
            if (conf >= minConfidence)
                break;
        }
        return best;
    }
}
