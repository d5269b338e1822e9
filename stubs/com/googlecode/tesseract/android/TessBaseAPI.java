// Stand-in for tess-two's TessBaseAPI (a modified build with recognizeOneChar and
// recognizeOneCharAtConf): reads one character out of a box of an 8-bit image with Tesseract,
// through tess4j and the system's libtesseract. The tessdata come from <path>/tessdata when it
// holds the language, else from the system's tessdata.
//
// Both recognize calls return one line of tab-separated fields:
//   left, top, right, bottom (the box Tesseract found, in image pixels, right and bottom
//   exclusive), then for each choice, best first, its character and its confidence (0..100,
//   written like "87.5"). When nothing is read the box is the given one and the only choice is a
//   space with confidence 0.
package com.googlecode.tesseract.android;

import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI1;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class TessBaseAPI {
    static final String SYSTEM_TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";

    private ITessAPI.TessBaseAPI handle;

    public boolean init(String datapath, String language, int ocrEngineMode) {
        File dir = new File(datapath, "tessdata");
        if (!new File(dir, language + ".traineddata").isFile())
            dir = new File(SYSTEM_TESSDATA);
        handle = TessAPI1.TessBaseAPICreate();
        // The system's traineddata hold only the LSTM model; a mode they cannot serve gives way
        // to the default one.
        boolean ok = TessAPI1.TessBaseAPIInit2(handle, dir.getPath(), language, ocrEngineMode) == 0
                || TessAPI1.TessBaseAPIInit2(handle, dir.getPath(), language, ITessAPI.TessOcrEngineMode.OEM_DEFAULT) == 0;
        // Makes the LSTM engine report the other characters it considered.
        setVariable("lstm_choice_mode", "2");
        return ok;
    }

    public void clear() {
        TessAPI1.TessBaseAPIClear(handle);
    }

    public boolean setVariable(String var, String value) {
        return TessAPI1.TessBaseAPISetVariable(handle, var, value) != 0;
    }

    /**
     * Reads the character in the box minX..maxX, minY..maxY (inclusive) of an image of rowPitch
     * bytes a row; pixels darker than threshold (0..255, as an unsigned byte) are ink.
     */
    public String recognizeOneChar(byte[] image, int rowPitch, int height, int minX, int minY, int maxX, int maxY, byte threshold) {
        return recognize(image, rowPitch, height, minX, minY, maxX, maxY, threshold & 255, ITessAPI.TessPageSegMode.PSM_SINGLE_CHAR);
    }

    /**
     * Reads the box of a gray image at the thresholds low, mid and gray in turn, stopping at the
     * first result whose best confidence reaches minConfidence; else returns the best one. Mode 0
     * reads the box as one character, any other mode as one word (the first character is kept).
     */
    public String recognizeOneCharAtConf(byte[] image, int rowPitch, int height, int minX, int minY, int maxX, int maxY,
            byte gray, byte low, byte mid, float minConfidence, int mode) {
        String best = null;
        float bestConfidence = -1;
        for (byte threshold : new byte[] { low, mid, gray }) {
            String result = recognize(image, rowPitch, height, minX, minY, maxX, maxY, threshold & 255,
                    mode == 0 ? ITessAPI.TessPageSegMode.PSM_SINGLE_CHAR : ITessAPI.TessPageSegMode.PSM_SINGLE_WORD);
            float confidence = Float.parseFloat(result.split("\t")[5]);
            if (confidence > bestConfidence) {
                best = result;
                bestConfidence = confidence;
            }
            if (confidence >= minConfidence)
                break;
        }
        return best;
    }

    private String recognize(byte[] image, int rowPitch, int height, int minX, int minY, int maxX, int maxY, int threshold, int pageSegMode) {
        minX = Math.max(0, minX);
        minY = Math.max(0, minY);
        maxX = Math.min(rowPitch - 1, maxX);
        maxY = Math.min(height - 1, maxY);
        int w = maxX - minX + 1, h = maxY - minY + 1;
        if (w <= 0 || h <= 0)
            return minX + "\t" + minY + "\t" + minX + "\t" + minY + "\t \t0.0";
        // Tesseract reads small glyphs badly: the box is scaled up to about 40 pixels high, with
        // smooth (bilinear) edges, and given a white margin.
        float scale = Math.max(1f, 40f / (float) h);
        int margin = 10, sw = Math.round(w * scale) + 2 * margin, sh = Math.round(h * scale) + 2 * margin;
        ByteBuffer pixels = ByteBuffer.allocateDirect(sw * sh);
        boolean ink = false;
        for (int y = 0; y < sh; y++)
            for (int x = 0; x < sw; x++) {
                float fx = (x - margin + 0.5f) / scale - 0.5f, fy = (y - margin + 0.5f) / scale - 0.5f, v = 0;
                int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy);
                for (int k = 0; k < 4; k++) {
                    int ix = x0 + (k & 1), iy = y0 + (k >> 1);
                    if (ix >= 0 && iy >= 0 && ix < w && iy < h && (image[minX + ix + (minY + iy) * rowPitch] & 255) < threshold)
                        v += ((k & 1) == 0 ? 1 - fx + x0 : fx - x0) * ((k >> 1) == 0 ? 1 - fy + y0 : fy - y0);
                }
                ink |= v > 0;
                pixels.put((byte) (255 - Math.round(255 * v)));
            }
        pixels.flip();
        StringBuilder choices = new StringBuilder();
        String box = minX + "\t" + minY + "\t" + (maxX + 1) + "\t" + (maxY + 1);
        ITessAPI.TessResultIterator it = null;
        if (ink) {
            TessAPI1.TessBaseAPISetPageSegMode(handle, pageSegMode);
            TessAPI1.TessBaseAPISetImage(handle, pixels, sw, sh, 1, sw);
            it = TessAPI1.TessBaseAPIRecognize(handle, null) == 0 ? TessAPI1.TessBaseAPIGetIterator(handle) : null;
        }
        // A result without a word (nothing read) has no choices to ask for.
        Pointer symbol = it == null ? null : TessAPI1.TessResultIteratorGetUTF8Text(it, ITessAPI.TessPageIteratorLevel.RIL_SYMBOL);
        if (symbol != null) {
            TessAPI1.TessDeleteText(symbol);
            IntBuffer l = IntBuffer.allocate(1), t = IntBuffer.allocate(1), r = IntBuffer.allocate(1), b = IntBuffer.allocate(1);
            if (TessAPI1.TessPageIteratorBoundingBox(TessAPI1.TessResultIteratorGetPageIterator(it), ITessAPI.TessPageIteratorLevel.RIL_SYMBOL, l, t, r, b) != 0)
                box = (minX + (int) (Math.max(0, l.get(0) - margin) / scale)) + "\t" + (minY + (int) (Math.max(0, t.get(0) - margin) / scale)) + "\t"
                        + (minX + Math.min(w, (int) Math.ceil((r.get(0) - margin) / scale))) + "\t" + (minY + Math.min(h, (int) Math.ceil((b.get(0) - margin) / scale)));
            ITessAPI.TessChoiceIterator ci = TessAPI1.TessResultIteratorGetChoiceIterator(it);
            if (ci != null) {
                do {
                    String text = TessAPI1.TessChoiceIteratorGetUTF8Text(ci);
                    if (text != null && !text.isEmpty() && !Character.isWhitespace(text.charAt(0)))
                        choices.append('\t').append(text.charAt(0)).append('\t').append(TessAPI1.TessChoiceIteratorConfidence(ci));
                } while (TessAPI1.TessChoiceIteratorNext(ci) != 0);
                TessAPI1.TessChoiceIteratorDelete(ci);
            }
        }
        if (it != null)
            TessAPI1.TessResultIteratorDelete(it);
        return box + (choices.length() > 0 ? choices : "\t \t0.0");
    }
}
