package unnamed;

import com.brarorex.math.RecognizedSymbol;

/**
 * One recognized character: its choices and the box the OCR found, in image coordinates.
 */
final class OcrResult {
    RecognizedSymbol symbol = new RecognizedSymbol();
    int left, top, right, bottom;

    /**
     * Reads the OCR's answer: tab-separated left, top, right, bottom, then a character and its
     * confidence for each choice.
     */
    static OcrResult parse(String text) {
        OcrResult res = new OcrResult();
        String[] f = text.split("\t", -1);
        res.left = Integer.parseInt(f[0]);
        res.top = Integer.parseInt(f[1]);
        res.right = Integer.parseInt(f[2]);
        res.bottom = Integer.parseInt(f[3]);
        for (int i = 4; i + 1 < f.length; i += 2)
            new RecognizedSymbol.SymbolChoice(f[i], Float.parseFloat(f[i + 1]), res.symbol);
        return res;
    }
}
