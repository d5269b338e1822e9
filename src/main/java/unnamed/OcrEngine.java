package unnamed;

import android.content.res.AssetManager;
import android.graphics.Rect;

import com.brarorex.app.BraroRexApp;
import com.brarorex.math.ImageObject;
import com.brarorex.math.ImagePreprocessor;
import com.brarorex.math.Lattice;
import com.brarorex.math.Pixel;
import com.brarorex.math.RecognizedSymbol;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * Класс OcrEngine - wrapper к Tesseract-OCR.
 * Хранит наборы допустимых символов, вычисляет whitelist по битам наборов,
 * управляет ресурсами нативного tesseract и распознает символы решетки в нескольких потоках.
 */
public final class OcrEngine {
    /**
     * Set lazily by getDataPath to the cache directory.
     */
    private static String tessDataDir;

    // Для потоковой безопасности разные потоки используют разные экземпляры
    private static TessBaseAPI[] tessInstances;

    // true после копирования tessdata из assets
    private static boolean tessDataCopied = false;

    /**
     * Наборы символов по битам:
     * 1 = строчные буквы без выносных элементов (русские и английские)
     * 1<<1 = строчные буквы с верхним выносным элементом
     * 1<<2 = строчные буквы с нижним выносным элементом
     * 1<<3 = заглавные буквы (русские и английские)
     * 1<<4, 1<<5, 1<<6 = знаки и символы разной высоты
     * 1<<7 = цифры
     * 1<<8 = точка и запятая
     * 1<<9 = кавычки
     * Для составных ключей сюда же кэшируются объединенные наборы.
     */
    private static Map<Integer, String> charSets = new HashMap<Integer, String>();

    static {
        // Each base key is a single bit. Keys for combinations are added to the same map by
        // buildCharWhitelist.
        charSets.put(1, "абвгдеёжзийклмнопрстуфхцчшщъыьэюяacegijkmnopqrsuvwxyz");
        charSets.put(2, "ёйбвфbdfhklt");
        charSets.put(4, "дзруфцщgjpqy");
        charSets.put(8, "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯABCDEFGHIJKLMNOPQRSTUVWXYZ");
        charSets.put(16, "+=*;:\u2261%#&<>");
        charSets.put(32, "/\\%#!?()&$<>[]{}№");
        charSets.put(64, ".,-_=*+\"^~'");
        charSets.put(128, "1234567890");
        charSets.put(256, ".,");
        charSets.put(512, "\"'");
    }

    /**
     * Биты наборов символов, выбираемых по отношению высоты символа к высоте строки.
     */
     final static int[] charSetBits = { 1, 2, 4, 8, 16, 32, 64, 128};

    /**
     * Минимальные и максимальные отношения высоты символа к высоте строки для каждого набора.
     */
     final static float[] minRatios = { 0.35f, 0.65f, 0.65f, 0.75f, 0.35f, 0.65f, 0f, 0.50f };
     /**
      * The three arrays are parallel by index. A height ratio of 0.7 falls inside the ranges for
      * 1, 2, 4, 16, 32 and 128, giving 183. Bits 256 and 512 are never chosen through these
      * ranges.
      */
     final static float[] maxRatios = { 0.85f, 2.00f, 2.00f, 2.00f, 2.00f, 2.00f, 0.45f, 2.00f };

    private static String cacheDir = BraroRexApp.mContext.getCacheDir().getPath();

    private static AssetManager assets = BraroRexApp.mContext.getAssets();

    /**
     * Строит строку допустимых символов для "tessedit_char_whitelist"
     *
     * @param bits биты наборов, т. е. 1, 2, 4, 8,... и.т. д.
     * @return строка допустимых символов
     */
    public static synchronized String buildCharWhitelist(int... bits) {
        // Synchronized because the shared HashMap cache is read and written from every row thread.
        // Passed bits must be distinct so that their sum equals their union.
        int key = 0;
        // ключ - сумма битов
        for (int i : bits) {
            key += i;
        }

        // Получили строку по ключу и если ее нет, строим ее
        String charString = charSets.get(key);
        if (charString == null) {
            charString = "";
            for (int i : bits) {
                // Splits a combined value into its single bits. << binds tighter than &, and an
                // unset bit gives key 0, which is absent from the map.
                for (int j = 0; j < 32; j++) {
                    String setChars = charSets.get(1 << j & i);
                    if (setChars != null) {
                        for (int k = 0; k < setChars.length(); k++) {
                            // Adds each character only once. All the sets are in the BMP, so
                            // codePointAt and charAt agree.
                            if (charString.indexOf(setChars.codePointAt(k)) == -1) {
                                charString += setChars.charAt(k);
                            }
                        }
                    }
                }
            }
            // кэшируем набор для ключа
            charSets.put(key, charString);
            return charString;
        }
        return charString;
    }

    /**
     * Инициализация и запуск Tesseract в первый раз/загрузка ресурсов
     */
    private static void initTesseract() {
        // recognizeLattice calls this before starting worker threads, so the workers find the
        // instances already created.
        if (tessInstances == null) {
            if (!tessDataCopied) {
                String[] fileList = null;
                try {
                    fileList = assets.list("tessdata"); // файлы tessdata в assets
                } catch (IOException e) {
                    String debugLog = e.getMessage();
                }
                for (int i = 0; i < fileList.length; i++) {
                    InputStream assetIn = null;
                    OutputStream outputStream = null;
                    try {
                        assetIn = assets.open("tessdata/" + fileList[i]);
                        String directoryName = getDataPath() + "/tessdata/";
                        File tessdataFolder = new File(directoryName);
                        if(!tessdataFolder.exists()) {
                            tessdataFolder.mkdir();
                        }
                        outputStream = new FileOutputStream(directoryName + fileList[i]);
                        copyStream(assetIn, outputStream);
                        assetIn.close();
                        outputStream.flush();
                        outputStream.close();
                        // Set after any single file is copied successfully.
                        tessDataCopied = true;
                    } catch (Exception e) {
                        String daStr = e.getMessage();
                    } finally {
                        IOUtils.closeQuietly(assetIn);
                        IOUtils.closeQuietly(outputStream);
                    }
                }
            }
            // One instance per processor, the same count as the pool in recognizeLattice. Each
            // pool thread index therefore selects its own instance.
            int threadNum = Runtime.getRuntime().availableProcessors();
            Object[] s = {threadNum};
            tessInstances = new TessBaseAPI[threadNum];
            for (int i = 0; i < tessInstances.length; i++) {
                tessInstances[i] = new TessBaseAPI();
                tessInstances[i].init(getDataPath(), "rus", 0);
                tessInstances[i].clear();

                // параметры распознавания Tesseract
                tessInstances[i].setVariable("textord_noise_area_ratio", "1.0");
                tessInstances[i].setVariable("edges_max_children_per_outline", "40");
                tessInstances[i].setVariable("classify_enable_learning", "0");
                tessInstances[i].setVariable("classify_enable_adaptive_matcher", "0");
                tessInstances[i].setVariable("load_system_dawg", "0");
                tessInstances[i].setVariable("load_freq_dawg", "0");
                tessInstances[i].setVariable("textord_straight_baselines", "1");

                tessInstances[i].setVariable("textord_parallel_baselines", "0");
                tessInstances[i].setVariable("textord_spline_minblobs", "40");
                tessInstances[i].setVariable("textord_spline_medianwin", "40");

                tessInstances[i].setVariable("textord_tabfind_find_tables", "0");
                tessInstances[i].setVariable("textord_no_rejects", "1");
                tessInstances[i].setVariable("tess_cn_matching", "1");
                tessInstances[i].setVariable("classify_class_pruner_threshold", "50");
                tessInstances[i].setVariable("edges_children_count_limit", "100");
            }
        }
    }

    public static RecognizedSymbol recognizeChar(PreprocessContext ctx, ImageObject imageObject,
                                                 String possibleCharsWhitelist, int threadIndex,
                                                 int mode, Rect r2x) {
        initTesseract();
        if (possibleCharsWhitelist == null) {
            possibleCharsWhitelist = "";
        }
        // The whitelist is set on this thread's own instance, so concurrent rows do not overwrite
        // each other's.
        tessInstances[threadIndex].setVariable("tessedit_char_whitelist", possibleCharsWhitelist);

        OcrResult ocrRes = OcrResult.parse(tessInstances[threadIndex].recognizeOneChar(ctx.binaryPixels,
                ctx.width, ctx.height, imageObject.minX, imageObject.minY, imageObject.maxX,
                imageObject.maxY, (byte) -128));
        Object[] log = {Character.toString(ocrRes.symbol.getSymbol()), ocrRes.symbol.getConfidence(), threadIndex};
        if (ImagePreprocessor.isAtProbe(imageObject)) {
            Object[] probeInfo = {possibleCharsWhitelist};
        }

        if (r2x != null) {
            r2x.left = ocrRes.left;
            r2x.top = ocrRes.top;
            r2x.right = ocrRes.right;
            r2x.bottom = ocrRes.bottom;
        }

        RecognizedSymbol symbol = null;
        // At 52 or more, the black-and-white result is accepted. Below that, a second pass runs on
        // the gray image.
        if (ocrRes.symbol.getConfidence() >= 52.0F) {
            symbol = ocrRes.symbol;
        } else {
            // повторное распознавание по полутоновому изображению с порогами области
            byte region = ctx.labelPixels[imageObject.getCenterPointX() + ctx.width * imageObject.getCenterPointY()];
            // & 255 turns the signed region byte into a 0..255 key.
            int gray = ctx.cache.get(region & 255);
            // The thresholds are 70% and 85% of the region gray level: gray 200 gives 140 and 170.
            // Casting to byte keeps the low 8 bits, so values above 127 become negative.
            int grayLow = gray * 70 / 100;
            int grayMid = gray * 85 / 100;
            OcrResult grayResult = OcrResult.parse(tessInstances[threadIndex].recognizeOneCharAtConf(ctx.grayPixels,
                    ctx.width, ctx.height, imageObject.minX, imageObject.minY, imageObject.maxX,
                    imageObject.maxY, (byte) gray, (byte) grayLow, (byte) grayMid, 52.0F, mode));
            if (ImagePreprocessor.isAtProbe(imageObject)) {
                Object[] probeInfo = {possibleCharsWhitelist};
            }
            // The rectangle is replaced only when the gray pass is strictly better. On equal
            // confidence, the symbol below still comes from the gray pass.
            if (grayResult.symbol.getConfidence() > ocrRes.symbol.getConfidence() && r2x != null) {
                r2x.left = grayResult.left;
                r2x.top = grayResult.top;
                r2x.right = grayResult.right;
                r2x.bottom = grayResult.bottom;
            }
            symbol = ocrRes.symbol.getConfidence() > grayResult.symbol.getConfidence()
                    ? ocrRes.symbol
                    : grayResult.symbol;
        }
        return symbol;
    }

    private static String getDataPath() {
        if (tessDataDir == null) {
            tessDataDir = cacheDir;
        }
        return tessDataDir;
    }


    /**
     * Copy data from a stream to the destination.
     *
     * @param in        InputStream with the data to be copied
     * @param outputStream OutputStream destination for copying
     * @throws IOException on read or write error
     */
    private static void copyStream(InputStream in, OutputStream outputStream) throws IOException {
        final int BUFFER_SIZE = 1024;
        byte[] buf = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(buf)) != -1) {
            outputStream.write(buf, 0, len);
        }
    }

    public static final void recognizeLattice(Lattice lattice,
                                              PreprocessContext ctx,
                                              ImagePreprocessor imgPreproc) throws InterruptedException,
                                                                                   ExecutionException {
        Object[] s = { lattice.maxI - lattice.minI + 1, lattice.maxJ - lattice.minJ + 1, ctx.width, ctx.height };

        initTesseract();

        // одна высота для всех обычных строк
        Pixel meanCellSpacing = lattice.getMeanImageDist();
        // Keeps the 9 largest heights of ordinary rows, sorted ascending, so index 0 is the
        // smallest kept and is replaced by any taller cell. heightMax thus becomes the 9th largest
        // height. If no ordinary cell exists, the 90% cap below is used.
        List<Integer> heights = new ArrayList<Integer>();
        for (Map.Entry<Lattice.LatticeCoord, Lattice.LatticeCell> p : lattice.points.entrySet()) {
            if (!lattice.getLineDescription(p.getKey().i).isLarge) {
                // хранятся не более 9 наибольших высот
                if (heights.size() <= 8) {
                    heights.add(p.getValue().imageObject.getHeight());
                } else {
                    if (p.getValue().imageObject.getHeight() > heights.get(0)) {
                        heights.set(0, p.getValue().imageObject.getHeight());
                    }
                }
                Collections.sort(heights);
            }
        }
        int heightMax = heights.isEmpty() ? meanCellSpacing.y * 90 / 100 : heights.get(0);
        // Capped at 90% of the mean spacing: for y = 40 the cap is 36.
        if (meanCellSpacing.y != 0 && heightMax > meanCellSpacing.y * 90 / 100) {
            heightMax = meanCellSpacing.y * 90 / 100;
        }

        // A new factory numbers threads from 0, and pool size equals the instance count, so every
        // thread index is a valid tessInstances slot.
        ExecutorService executor = Executors.newFixedThreadPool(tessInstances.length, new NumberedThreadFactory());
        List<Future<?>> futures = new ArrayList<Future<?>>();
        for (int ii = lattice.minI; ii <= lattice.maxI; ii++) {
            futures.add(executor.submit(new RowRecognizer(ii, lattice, meanCellSpacing, heightMax, ctx, imgPreproc)));
        }
        executor.shutdown();
        // Waits up to one hour. The get calls below rethrow any row task failure as an
        // ExecutionException.
        executor.awaitTermination(1, TimeUnit.HOURS);
        for (Future<?> f : futures) {
            f.get();
        }
        System.gc();
    }
}
