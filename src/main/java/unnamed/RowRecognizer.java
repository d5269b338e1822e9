/*
 * Recognizes every cell of one lattice row that has no symbol yet, as one task per row that
 * OcrEngine.recognizeLattice submits to a pool built with NumberedThreadFactory. Each cell's
 * height relative to the row's reference height picks the character sets for the Tesseract
 * whitelist. findPunctuation narrows that whitelist to period/comma or quotes when a short object
 * sits low or high beside a tall neighbour. The worker thread's index selects its own Tesseract
 * instance, so run must execute on an IndexedThread. Results are written back into this row's
 * lattice cells.
 */
package unnamed;

import android.graphics.Rect;

import com.brarorex.math.ImageObject;
import com.brarorex.math.ImagePreprocessor;
import com.brarorex.math.Lattice;
import com.brarorex.math.Pixel;
import com.brarorex.math.RecognizedSymbol;

/**
 * Класс RowRecognizer
 * Реализация в виде паралелльного по строкам подхода
 */
final class RowRecognizer implements Runnable {
    private final int rowIndex;
    private final Lattice lattice;
    private final Pixel meanCellSpacing;
    /**
     * Shared height for ordinary rows: the caller takes the smallest of up to nine tallest
     * ordinary-row cells, capped at 90% of the mean vertical spacing.
     */
    private final int maxHeight;
    private final PreprocessContext image;
    private final ImagePreprocessor preprocessor;

    RowRecognizer(int rowIndex,
                  Lattice lattice,
                  Pixel meanCellSpacing,
                  int maxHeight,
                  PreprocessContext image,
                  ImagePreprocessor preprocessor) {
        this.rowIndex = rowIndex;
        this.lattice = lattice;
        this.meanCellSpacing = meanCellSpacing;
        this.maxHeight = maxHeight;
        this.image = image;
        this.preprocessor = preprocessor;
    }

    @Override
    public final void run() {
        Object[] s = { rowIndex, lattice.getLineDescription(rowIndex).isLarge };

        // Tallest cell in this row; after the adjustments below only large rows keep this value,
        // and ordinary rows end up using maxHeight.
        int heightMax = 0;
        for (int jj = lattice.minJ; jj <= lattice.maxJ; jj++) {
            Lattice.LatticeCell cell = lattice.getLatticeCell(rowIndex, jj);
            if (cell != null && cell.imageObject.getHeight() > heightMax) {
                heightMax = cell.imageObject.getHeight();
            }
        }
        if (!lattice.getLineDescription(rowIndex).isLarge && heightMax > meanCellSpacing.y && meanCellSpacing.y != 0) {
            heightMax = meanCellSpacing.y;
        } else if (!lattice.getLineDescription(rowIndex).isLarge && heightMax < maxHeight) {
            heightMax = maxHeight;
        }

        // для обычных строк используется общая высота
        if (!lattice.getLineDescription(rowIndex).isLarge) {
            heightMax = maxHeight;
        }
        Object[] rowHeights = { heightMax, maxHeight, meanCellSpacing.y };
        for(int jj = lattice.minJ; jj <= lattice.maxJ; jj++) {
            Lattice.LatticeCell cell = lattice.getLatticeCell(rowIndex, jj);
            if (cell != null && cell.getRecognizedSymbol() == null) {
                if (ImagePreprocessor.isAtProbe(cell.imageObject)) {
                    Object[] probeBounds = { cell.imageObject.minX, cell.imageObject.maxX, cell.imageObject.minY, cell.imageObject.maxY };
                }

                // Height relative to the reference height selects the character sets; for example
                // 0.7 falls in ranges 0, 1, 2, 4, 5 and 7 of OcrEngine's tables, giving fillBits
                // 1+2+4+16+32+128 = 183.
                float heightRatio = (float) cell.imageObject.getHeight() / heightMax;
                // Width relative to the mean horizontal spacing, used by findPunctuation's
                // narrowness test.
                float widthRatio = (float) cell.imageObject.getWidth() / meanCellSpacing.x;
                int fillBits = 0;
                for (int k = 0; k < OcrEngine.charSetBits.length; k++) {
                    if (heightRatio >= OcrEngine.minRatios[k] && heightRatio <= OcrEngine.maxRatios[k]) {
                        fillBits += OcrEngine.charSetBits[k];
                    }
                }
                // buildCharWhitelist caches by the bit sum, so cells with the same set of matching
                // ranges reuse one string.
                String whitelist = OcrEngine.buildCharWhitelist(fillBits);

                Object[] ratioInfo = { heightRatio, ImagePreprocessor.isAtProbe(cell.imageObject) ? "has8" : "" };
                // Stage I. Try find punct by cell image
                String chars = findPunctuation(lattice, rowIndex, heightMax, jj, cell.imageObject, heightRatio, widthRatio);
                if (chars == null) {
                    chars = whitelist;
                }

                Rect r = new Rect();
                // The cast requires a thread from NumberedThreadFactory; its index picks this
                // thread's Tesseract instance, and r receives the box Tesseract reported, or the
                // grayscale pass's box when that pass scored higher.
                RecognizedSymbol symbol = OcrEngine.recognizeChar(image, cell.imageObject, chars, ((IndexedThread) Thread.currentThread()).index, 0, r);

                // Stage II. Try find punct by the rectangle found by Tesseract
                if (chars != ".," && chars != "\"'") {
                    float heightRatio2 = (float) r.height() / heightMax;
                    float widthRatio2 = (float) r.width() / meanCellSpacing.x;
                    ImageObject wideSimbol = new ImageObject();
                    wideSimbol.minY = r.top;
                    wideSimbol.minX = r.left;
                    wideSimbol.maxY = r.bottom;
                    wideSimbol.maxX = r.right;
                    String boxChars = findPunctuation(lattice, rowIndex, heightMax, jj, wideSimbol, heightRatio2, widthRatio2);
                    if (boxChars != null) {
                        chars = boxChars;
                    }
                }

                // маленький объект внизу строки - добавляем вариант точки
                if (chars == ".," && cell.imageObject.getWidth() <= heightMax * 0.23f && cell.imageObject.getHeight() <= heightMax * 0.23f) {
                    boolean isFind = false;
                    if (symbol != null) {
                        for (RecognizedSymbol.SymbolChoice choice : symbol.mChoices) {
                            if (choice.mSymbolChoice == '.') {
                                isFind = true; break;
                            }
                        }
                    }
                    if (!isFind) {
                        if (symbol == null) {
                            symbol = new RecognizedSymbol();
                        }
                        // A '.' choice at 52, the confidence recognizeChar accepts without a
                        // grayscale retry, is built against symbol; a null symbol is replaced by a
                        // fresh one first.
                        new RecognizedSymbol.SymbolChoice(".", 52.0f, symbol);
                    }
                }

                // Cells without positive confidence keep a null recognized symbol, so they still
                // match the loop's filter.
                if (symbol != null && symbol.getConfidence() > 0) {
                    cell.setRecognizedSymbol(symbol);

                    String object = String.format("%c: %.4f <", symbol.getSymbol(), symbol.getConfidence());
                    for (RecognizedSymbol.SymbolChoice choice : symbol.mChoices) {
                        object += choice.mSymbolChoice;
                    }
                    object += String.format(">, h=%d, maxH=%d, выбор из: s\n", cell.imageObject.getHeight(),
                        heightMax, chars);

                } else {
                    Object[] bounds = {
                        cell.imageObject.minX - 3,
                        cell.imageObject.minY - 3,
                        cell.imageObject.minX + cell.imageObject.getWidth() + 3,
                        cell.imageObject.minY + cell.imageObject.getHeight() + 3
                    };
                }
            }
        }
    }

    /**
     * Returns ".," or the quote set for a short object whose position beside a tall neighbour
     * marks it as punctuation, otherwise null.
     */
    private static String findPunctuation(Lattice lattice, int rowIndex, int heightMax, int jj, ImageObject imageObject, float heightRatio, float widthRatio) {
        String chars = null;
        // Objects at half the reference height or taller are never treated as punctuation.
        if (heightRatio >= 0.5f) {
            return chars;
        }

        boolean detect = false;
        if (widthRatio < 0.5f) {
            detect = true;
        } else {
            // A wide object qualifies only if rns gives a z value at its bottom centre below the
            // row's d entry; without rns or that entry it does not.
            if (lattice.rns != null) {
                double z = lattice.rns.calcZ(imageObject.getCenterPointX(), imageObject.maxY);
                if (lattice.rns.d != null && lattice.rns.d.get(rowIndex) != null && z < lattice.rns.d.get(rowIndex)) {
                    detect = true;
                }
            }
        }

        if (detect) {
            // ищем рядом высокий символ для сравнения
            ImageObject imageObjectNearBig = null;
            float heightRatioNearBig = 0f;
            // Scans offsets -2, -1, 1, 2 in that order and takes the first neighbour taller than
            // 0.6 of heightMax.
            for (int jj2 = -2; jj2 <= 2; jj2++) {
                if (jj2 != 0) {
                    Lattice.LatticeCell neighbour = lattice.getLatticeCell(rowIndex, jj + jj2);
                    if (neighbour != null) {
                        heightRatioNearBig = (float) neighbour.imageObject.getHeight() / heightMax;
                        if (heightRatioNearBig > 0.6) {
                            imageObjectNearBig = neighbour.imageObject;
                            break;
                        }
                    }
                }
            }
            if (imageObjectNearBig != null) {
                // Example: heightMax 30, object height 6 (ratio 0.2), neighbour height 24 (ratio
                // 0.8) gives hRatio 0.25, below 0.6.
                float hRatio = heightRatio / heightRatioNearBig;
                if (hRatio < 0.6f) {
                    Object[] nearInfo = new Object[] { imageObject.getCenterPointY(), imageObjectNearBig.maxY, imageObjectNearBig.minY, heightRatioNearBig };
                    // Continuing the example: a neighbour spanning y 100..124 puts the
                    // bottom-third limit at 124 - 7.92 = 116.08, so a centre at 120 gives ".,"; a
                    // centre in the middle third leaves chars null.
                    if (imageObject.getCenterPointY() >= imageObjectNearBig.maxY - 0.33f * imageObjectNearBig.getHeight()) {
                        chars = ".,";
                    } else if (imageObject.getCenterPointY() <= imageObjectNearBig.minY + 0.33f * imageObjectNearBig.getHeight()) {
                        chars = "\"'";
                    }
                }
            }
        }
        return chars;
    }
}
