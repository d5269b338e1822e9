package unnamed;

import com.brarorex.math.RecognizedSymbol;

/**
 * One recognized character: its choices and the box the OCR found, in image coordinates.
 */
final class OcrResult {
    RecognizedSymbol symbol = new RecognizedSymbol();
    int left, top, right, bottom;

    /**
     * Reads the OCR's answer: "left top right bottom", then one line per choice, the character
     * followed by its confidence ("А87.5").
     */
    static OcrResult parse(String text) {
        OcrResult res = new OcrResult();
        String[] lines = text.split("\n");
        String[] box = lines[0].split(" ");
        res.left = Integer.parseInt(box[0]);
        res.top = Integer.parseInt(box[1]);
        res.right = Integer.parseInt(box[2]);
        res.bottom = Integer.parseInt(box[3]);
        for (int i = 1; i < lines.length; i++)
            new RecognizedSymbol.SymbolChoice(lines[i].substring(0, 1), Float.parseFloat(lines[i].substring(1)), res.symbol);
        return res;
    }
}
