/*
 * Binarizes a photo of printed text and arranges its dark blobs into a grid of character cells for
 * recognition. preprocess turns the bitmap into gray bytes and estimates a local background with a
 * ball-probe RenderScript filter on a reduced image. It then groups pixels into brightness bands
 * of that background and thresholds each band on its own, filling a shared PreprocessContext.
 * buildLattice finds connected dark objects and pairs neighbours to measure the character pitch.
 * It rotates every buffer when text runs vertically, then builds one lattice that OcrEngine
 * recognizes in three passes, assigning or splitting leftover objects between them.
 */
package com.brarorex.math;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Script;
import android.support.v8.renderscript.Type;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.brarorex.app.Invokable;
import com.brarorex.app.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import ru.brarorex.math.ScriptC_bpFilter;
import ru.brarorex.math.ScriptC_grayScaleBmCodec;

import unnamed.BandPassFilterHolder;
import unnamed.ObjectBounds;
import unnamed.OcrEngine;
import unnamed.PreprocessContext;
import unnamed.RecognitionState;
import unnamed.SkeletonPixel;

public final class ImagePreprocessor {
    /**
     * Shared by every instance and created on first use by preprocess or renderGrayToBitmap. The
     * band-pass step uses its own context instead, which preprocess destroys when that step ends.
     */
    private static RenderScript renderScript;
    /**
     * Kernel holder bound to renderScript; it provides both the bitmap-to-gray and gray-to-bitmap
     * kernels, so it must be created after renderScript and reused with it.
     */
    private static ScriptC_grayScaleBmCodec grayScaleScript;
    /**
     * Point tested by isAtProbe; when an object's box contains it, splitLargeObjects asks
     * segmentByThreshold to write its threshold and mask images to files. With both values at -1,
     * only a box reaching coordinate -1 can match.
     */
    static int probeX = -1;
    static int probeY = -1;
    /**
     * Copied into RecognitionState.index at the end of preprocess; nothing in this class assigns
     * it.
     */
    private int mode;
    /**
     * Needed to create the shared RenderScript and the separate band-pass context.
     */
    private Context context;

    public ImagePreprocessor(Context context) {
        this.context = context;
    }

    /**
     * Thrown when too few objects are found or no text structure can be built; the message carries
     * the reason shown to the user.
     */
    public static class ImageProcessingException extends RecognizeException{
        public ImageProcessingException (String desc){
            super(desc);
        }
    }

    /**
     * Runs the whole pipeline on one image and reports progress 7 and 12 itself; buildLattice
     * reports 17 to 95. The caller's bitmap is recycled early, so it must not be used after this
     * call. Pixel buffers flow through pctx: gray bytes, background labels, edge and binary
     * pixels, all width times height in row-major order. The result holds a preview bitmap of the
     * binary image, the lattice and pctx with its buffers cleared.
     */
    public final RecognitionState preprocess(Bitmap orig, boolean ignoreRefLines, boolean ignoreRefColumns,
                                             Invokable progressInvokator) throws ImageProcessingException, IOException, InterruptedException, ExecutionException {
        Bitmap bitmap = orig;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        PreprocessContext pctx = new PreprocessContext(this);

        // width and height hold the image size for the rest of the pipeline.
        // buildLattice swaps them when it rotates the buffers.
        pctx.width = width;
        pctx.height = height;

        //grayPixels
        byte[] grayPixels = new byte[bitmap.getWidth() * bitmap.getHeight()];
        // The shared script objects are created lazily and kept across calls, so only the first
        // image pays for their setup.
        if (renderScript == null){
            renderScript = RenderScript.create(context);
        }
        if (grayScaleScript == null){
            grayScaleScript = new ScriptC_grayScaleBmCodec(renderScript);
        }
        // The bitmap is the script input and a U8 allocation of the same size the output. The
        // kernel writes one gray byte per pixel, and copyTo lays them out row by row into
        // grayPixels.
        Allocation in = Allocation.createFromBitmap(renderScript, bitmap);
        Type.Builder tb = new Type.Builder(renderScript, Element.U8(renderScript));
        tb.setX(bitmap.getWidth());
        tb.setY(bitmap.getHeight());

        Allocation dst = Allocation.createTyped(renderScript, tb.create(), Allocation.USAGE_SCRIPT);
        grayScaleScript.forEach_bmpToGrayScale(in, dst);
        dst.copyTo(grayPixels);
        pctx.grayPixels = grayPixels;

        // The source bitmap is freed here, after its gray copy exists; later previews are built
        // from the byte buffers, not from it.
        bitmap.recycle();

        BandPassFilterHolder bp = new BandPassFilterHolder();
        byte[] gray = pctx.grayPixels;
        // A separate debug-type context holds the band-pass script. It is destroyed after the
        // second kernel runs, so none of its allocations may be used past that point.
        bp.renderScript = RenderScript.create(context, RenderScript.ContextType.DEBUG);
        bp.filterScript = new ScriptC_bpFilter(bp.renderScript);
        System.gc();

        // radius of the ball probe and the downscale that keeps the filter work bounded
        int probeRadius = Math.min(width, height) / 60 / 2 * 3 / 2;
        // For a 1200 x 1600 image probeRadius is 1200 / 60 = 20, then / 2 = 10, * 3 = 30, / 2 =
        // 15.
        int scale = 0;
        // Finds the smallest scale whose cost estimate, width times height times probe area each
        // divided by the scale, stays at or below 200,000,000. Traced for 1200 x 1600 with radius
        // 15: scale 1 gives 1,845,120,000 and scale 2 gives 115,320,000, so the loop stops at 2.
        do {
            scale++;
        } while ((long) width / scale * height / scale * (probeRadius * 2 + 1) / scale * (probeRadius * 2 + 1) / scale > 200000000L);
        // Block side is a fifth of the probe radius but never below the scale. With radius 15 and
        // scale 2 it is 3; with radius 5 it would be 1, raised to the scale.
        int blockSize = probeRadius / 5;
        if (blockSize <= scale) {
            blockSize = scale;
        }
        // Blocks at the right and bottom edges may be partial, hence the ceiling: 1200 / 3 gives
        // 400 columns and 1600 / 3 gives 534 rows.
        int gridWidth = (int) Math.ceil((float) width / blockSize);
        int gridHeight = (int) Math.ceil((float) height / blockSize);
        byte[] reduced;
        // With one-pixel blocks no reduction is needed and the gray array itself serves as the
        // filter input.
        if (blockSize == 1) {
            reduced = gray;
        } else {
            // each block is replaced by the middle of its min and max brightness
            reduced = new byte[gridWidth * gridHeight];
            for (int gx = 0; gx < gridWidth; gx++) {
                for (int gy = 0; gy < gridHeight; gy++) {
                    // The last block column or row is clamped to the image edge, so a partial
                    // block only reads pixels that exist.
                    int lastX = gx * blockSize + blockSize - 1 > width - 1 ? width - 1 : gx * blockSize + blockSize - 1;
                    int lastY = gy * blockSize + blockSize - 1 > height - 1 ? height - 1 : gy * blockSize + blockSize - 1;
                    int maxValue = 0;
                    int minValue = 255;
                    for (int x = gx * blockSize; x <= lastX; x++) {
                        for (int y = gy * blockSize; y <= lastY; y++) {
                            int value = gray[y * width + x] & 0xff;
                            if (value > maxValue) {
                                maxValue = value;
                            }
                            if (value < minValue) {
                                minValue = value;
                            }
                        }
                    }
                    // A block holding values from 40 to 200 becomes 120, so a thin dark stroke
                    // still pulls its block down.
                    reduced[gy * gridWidth + gx] = (byte) ((maxValue + minValue) / 2);
                }
            }
        }
        // Probe radius in grid units, rounded up: radius 15 with 3-pixel blocks gives 5.
        int ballRadius = (int) Math.ceil((float) probeRadius / blockSize);
        byte[] background = new byte[gridWidth * gridHeight];
        // Every background byte starts at 255 before it is copied into the target allocation the
        // first kernel fills.
        Arrays.fill(background, (byte) -1);
        // A square table of side 2R+1 describes a hemisphere. Cells outside the circle hold 255;
        // inside, a cell holds R minus the rounded-down height of the sphere above it. With R = 5
        // the centre gets 0, dx = 3, dy = 0 gets 5 - 4 = 1, and dx = 4, dy = 3 sits on the rim and
        // gets 5.
        int[] ballProbe = new int[(ballRadius * 2 + 1) * (ballRadius * 2 + 1)];
        for (int dx = -ballRadius; dx <= ballRadius; dx++) {
            for (int dy = -ballRadius; dy <= ballRadius; dy++) {
                int px = ballRadius + dx;
                int py = ballRadius + dy;
                if (dx * dx + dy * dy > ballRadius * ballRadius) {
                    ballProbe[px + py * (ballRadius * 2 + 1)] = 255;
                } else {
                    ballProbe[px + py * (ballRadius * 2 + 1)] = ballRadius - (int) Math.sqrt(ballRadius * ballRadius - dx * dx - dy * dy);
                }
            }
        }
        Type.Builder bpType = new Type.Builder(bp.renderScript, Element.U8(bp.renderScript));
        bpType.setX(gridWidth);
        bpType.setY(gridHeight);
        // The reduced image goes into source and the 255-filled background into target; both use
        // the grid size set on bpType.
        Allocation source = Allocation.createTyped(bp.renderScript, bpType.create(), Allocation.USAGE_SCRIPT);
        source.copy2DRangeFrom(0, 0, gridWidth, gridHeight, reduced);
        Allocation target = Allocation.createTyped(bp.renderScript, bpType.create(), Allocation.USAGE_SCRIPT);
        target.copy2DRangeFrom(0, 0, gridWidth, gridHeight, background);
        // The probe table is passed as a flat array of 32-bit ints indexed px + py * (2R+1),
        // matching how ballProbe was filled.
        Allocation probe = Allocation.createSized(bp.renderScript, Element.I32(bp.renderScript), (ballRadius * 2 + 1) * (ballRadius * 2 + 1), Allocation.USAGE_SCRIPT);
        probe.copy1DRangeFrom(0, (ballRadius * 2 + 1) * (ballRadius * 2 + 1), ballProbe);
        // The kernel globals must be set and the probe bound before forEach_calc, since the kernel
        // reads them on every cell.
        bp.filterScript.set_gBallProbeRadius(ballRadius);
        bp.filterScript.set_gWidth(gridWidth);
        bp.filterScript.set_gHeight(gridHeight);
        bp.filterScript.bind_gBallProbe(probe);
        Script.LaunchOptions options = new Script.LaunchOptions();
        options.setX(100, 1000);
        options.setY(100, 1000);
        // First pass at grid resolution: the kernel reads the reduced image and writes its result
        // into target, which is then copied back into background.
        bp.filterScript.forEach_calc(source, target);
        target.copyTo(background);
        // When blocks were used, each grid value is copied to every pixel of its block, giving a
        // full-size background. Both allocations are then recreated at full size, target with the
        // expanded background and source with the gray image.
        if (blockSize != 1) {
            byte[] expanded = new byte[width * height];
            for (int gx = 0; gx < gridWidth; gx++) {
                for (int gy = 0; gy < gridHeight; gy++) {
                    int lastX = gx * blockSize + blockSize - 1 > width - 1 ? width - 1 : gx * blockSize + blockSize - 1;
                    int lastY = gy * blockSize + blockSize - 1 > height - 1 ? height - 1 : gy * blockSize + blockSize - 1;
                    for (int x = gx * blockSize; x <= lastX; x++) {
                        for (int y = gy * blockSize; y <= lastY; y++) {
                            expanded[y * width + x] = background[gy * gridWidth + gx];
                        }
                    }
                }
            }
            bpType.setX(width);
            bpType.setY(height);
            target = Allocation.createTyped(bp.renderScript, bpType.create(), Allocation.USAGE_SCRIPT);
            target.copy2DRangeFrom(0, 0, width, height, expanded);
            source = Allocation.createTyped(bp.renderScript, bpType.create(), Allocation.USAGE_SCRIPT);
            source.copy2DRangeFrom(0, 0, width, height, gray);
            background = expanded;
        }
        // The launch options are rescaled to the block size, but forEach_calc2 below is called
        // without them.
        options.setX(blockSize * 100, blockSize * 1000);
        options.setY(blockSize * 100, blockSize * 1000);
        // Second pass at full resolution reads the background from target and writes into source.
        // Its contents are copied over gray, which is pctx.grayPixels, so the context's gray image
        // is replaced by this output.
        bp.filterScript.forEach_calc2(target, source);
        source.copyTo(gray);
        bp.renderScript.destroy();
        //labelPixels
        pctx.labelPixels = background;
        progressInvokator.invoke(7);

        // Filled by binarizeRefinement with the softer threshold; findDarkObjects later uses it to
        // tell noise specks from real strokes.
        pctx.edgePixels = new byte[pctx.grayPixels.length];
        byte[] preprocessed = pctx.grayPixels;
        byte[] labelPixels = pctx.labelPixels;
        byte[] edgePixels = pctx.edgePixels;
        // The threshold of each label value ends up in this map, one entry per label value in each
        // processed range.
        Map<Integer, Integer> binarizeMold = pctx.cache;
        int[] grayAssocs = new int[9];

        // Counts pixels per 30-wide label band: labels 0 to 29 go to band 0 and 240 to 255 to band
        // 8, so nine counters suffice.
        for (int i = 0 ; i < width * height ; i++){
            grayAssocs[(labelPixels[i] & 255)/30]++;
        }

        List<Pair<Integer, Integer>> latticeBounds = new ArrayList<Pair<Integer, Integer>>();
        boolean ignoreInvisible = true;
        // Bands are visited from brightest to darkest. The sparse limit is 4% of the image, 76,800
        // pixels for 1200 x 1600. A sparse band is skipped, and ignoreInvisible turns false if it
        // held any pixel.
        for (int r =  grayAssocs.length - 1 ; r >= 0 ; r--){
            Pair<Integer, Integer> stretchedScheme = new Pair<Integer, Integer>(30*r, 30*(1+r)-1);
            if (grayAssocs[r] <= width*4*height/100 && ignoreInvisible){
                ignoreInvisible = grayAssocs[r] == 0;
                continue;
            }
            // a sparse range is joined with the one above it
            if (!ignoreInvisible){
                // The band below a non-empty sparse band widens to cover it too: if band 8 is
                // sparse, band 7 becomes 210 to 269 instead of 210 to 239.
                stretchedScheme = new Pair<Integer, Integer>(30*r, 30*(2+r)-1);
            }
            ignoreInvisible = true;
            latticeBounds.add(stretchedScheme);
        }
        // If the darkest band was sparse but not empty, nothing below can absorb it, so it gets
        // its own range 0 to 29.
        if (!ignoreInvisible){
            latticeBounds.add(new Pair<Integer, Integer>(0, 29));
        }

        // All ranges write into one full-size buffer. Each call covers the whole image but only
        // touches pixels whose label lies in its range, and the ranges in latticeBounds do not
        // overlap.
        byte[] binPixels = new byte[preprocessed.length];
        for (Pair<Integer, Integer> entry : latticeBounds){
            ObjectBounds bounds = new ObjectBounds(0, width-1, 0, height-1);
            binarizeRefinement(preprocessed, labelPixels, width, entry.first, entry.second, binPixels, edgePixels, bounds,
                    binarizeMold);
        }
        pctx.binaryPixels = binPixels;
        progressInvokator.invoke(12);

        // The flags are negated here and negated again where buildLattice passes them to
        // clearBadRecognizedObjectsAtEdges, so that call sees the caller's original values.
        Lattice table = buildLattice(pctx, !ignoreRefLines, !ignoreRefColumns, progressInvokator);

        Bitmap onTheFlyPreview = null;
        // thinnedPixels is saved as a quality-100 JPEG. renderGrayToBitmap then reuses the same
        // bitmap for the binary image, so both are width x height.
        if (pctx.thinnedPixels != null){
            onTheFlyPreview = renderGrayToBitmap(pctx.thinnedPixels, pctx.width, pctx.height, null, true);
            File dst1 = Util.createImageFile(null, null);
            FileOutputStream out1 = new FileOutputStream(dst1);
            onTheFlyPreview.compress(Bitmap.CompressFormat.JPEG, 100, out1);
            out1.close();
        }

        // pctx.width and pctx.height are read after buildLattice, so after a rotation the preview
        // is in the rotated orientation.
        onTheFlyPreview = renderGrayToBitmap(pctx.binaryPixels, pctx.width, pctx.height, onTheFlyPreview, false);
        // The large arrays are dropped while pctx itself is kept in the result, so later users of
        // out.buffers find these fields null.
        pctx.binaryPixels=null;pctx.thinnedPixels=null;pctx.grayPixels=null;pctx.edgePixels=null;pctx.labelPixels=null;

        RecognitionState out = new RecognitionState();
        out.bitmap = onTheFlyPreview;
        out.index = this.mode;
        out.lattice = table;
        out.buffers = pctx;
        out.imageInfo = new RecognitionState.ImageInfo(pctx);

        return out;
    }

    public static boolean isAtProbe(ImageObject obj){
        // Bounds are inclusive on both axes, so an object touching the probe point on its edge
        // still matches.
        return  obj.minX<= probeX && obj.maxX>= probeX && obj.minY<= probeY && obj.maxY>= probeY ;
    }

    /**
     * Builds the text grid from ctx.binaryPixels and runs the recognition passes, reporting
     * progress from 17 to 95. When text runs vertically it rotates the binary, gray and label
     * buffers in ctx and swaps ctx.width and ctx.height, so every step after the rotation works in
     * the new orientation. Fails with ImageProcessingException when fewer than 20 objects exist or
     * no structure is found.
     */
    private Lattice buildLattice(PreprocessContext ctx, boolean ignoreRefLines, boolean ignoreRefColumns, Invokable progressInvokator) throws ImageProcessingException, InterruptedException, ExecutionException {
        // With a context the search reads ctx.binaryPixels at ctx size, and small specks with no
        // soft-dark pixel are erased from that buffer before the list is returned.
        List<DarkObject> objects = findDarkObjects(null, 0, 0, ctx, false);

        progressInvokator.invoke(17);
        if (objects.isEmpty())
            throw new ImageProcessingException("На изображении не найдено ни одного символа");

        if (objects.size() < 20){
            throw new ImageProcessingException("Не удалось распознать изображение как кассовый чек");
        }

        //поиск структуры текста
        //структура графа, который хранит пары черных объектов, расположенных друг напротив друга по сторонам света
        List<Map<ImageObject, ImageObject>> sides = new ArrayList<Map<ImageObject, ImageObject>>(4);
        List<DarkObject> insideObjects = new ArrayList<DarkObject>();

        // Fills sides with four pair maps indexed 0 up, 1 right, 2 down, 3 left, and puts into
        // insideObjects each object not used by an up or right pair. Returns the horizontal pitch
        // as x and the vertical pitch as y.
        Pixel textRNS =
                pairObjectsAndMeasure(objects, sides, insideObjects, ctx);

        progressInvokator.invoke(20);
        // At least five up pairs and five right pairs, plus both pitches above zero, are needed to
        // trust the measured structure.
        if (sides.get(0).size() < 5 || sides.get(1).size() < 5 ||
                 textRNS.x == 0 || textRNS.y == 0)
            throw new ImageProcessingException("Не удалось выделить структуру текста");

        if (textRNS.x > textRNS.y){//Нужно повернуть на 90 градусов, текст ориентирован вертикально
            ctx.rotation = 1;

            // Pixel (x=i, y=j) moves to (height-1-j, i) in an image height wide. In a 4 x 3
            // image, the top-left pixel (0,0) ends at (2,0), the new top-right corner.
            byte[] rotated = new byte[ctx.width * ctx.height];
            // Pixel (x=i, y=j) is written to index (height-1-j) + height*i, the clockwise
            // 90-degree position in an image height pixels wide.
            for (int i = 0; i < ctx.width; i++)
                for (int j = 0 ; j < ctx.height; j++)
                    rotated[(ctx.height - j - 1) + ctx.height * i] = ctx.binaryPixels[j * ctx.width + i];
            ctx.binaryPixels = rotated;

            //теперь тоже самое для grayPixels
            rotated = new byte[ctx.width * ctx.height];
            for (int i = 0; i < ctx.width; i++)
                for (int j = 0 ; j < ctx.height; j++)
                    rotated[(ctx.height - j - 1) + ctx.height * i] = ctx.grayPixels[j * ctx.width + i];
            ctx.grayPixels = rotated;
            rotated = new byte[ctx.width * ctx.height];
            for (int i = 0; i < ctx.width; i++)
                for (int j = 0 ; j < ctx.height; j++)
                    rotated[(ctx.height - j - 1) + ctx.height * i] = ctx.labelPixels[j * ctx.width + i];
            ctx.labelPixels = rotated;

            // tmp keeps the old height, which is the new width passed to rotate90CW below.
            int tmp = ctx.height;
            ctx.height = ctx.width;
            ctx.width = tmp;

            // A set holds every object once, unpaired and paired, so no object is rotated twice
            // even when it sits in several maps.
            Set<ImageObject> rotatedFigures = new HashSet<ImageObject>();
            rotatedFigures.addAll(insideObjects);

            List<Map<ImageObject, ImageObject>> rotSides = new ArrayList<Map<ImageObject, ImageObject>>(4);
            // After a clockwise turn, what was to the left is now above, what was above is to the
            // right, and so on. The new up map is the old left map (3), right is the old up (0),
            // down is the old right (1), left is the old down (2).
            for (int i = 0 ; i < 4 ; i++){
                int j;
                if (i == 0)
                    j = 3;
                else if (i == 1)
                    j = 0;
                else if (i == 2)
                    j = 1;
                else
                    j = 2;
                rotSides.add(sides.get(j));
                for (Map.Entry<ImageObject, ImageObject> en : sides.get(j).entrySet()){
                    rotatedFigures.add(en.getKey());
                    rotatedFigures.add(en.getValue());
                }
            }
            sides = rotSides;

            for (ImageObject obj : rotatedFigures)
                obj.rotate90CW(tmp);

            // The pitch components swap along with the axes.
            textRNS = new Pixel(textRNS.y, textRNS.x);
        }

        // width and height now hold the rotated size.
        Lattice table = buildLattices(sides, textRNS, ctx.width, ctx.height, insideObjects, ctx);
        if (table == null)
            throw new ImageProcessingException("Не удалось выделить структуру текста");
        {
            progressInvokator.invoke(30);

            // First recognition pass on the freshly built lattice; the edge cleanup afterwards is
            // called with both flags false.
            OcrEngine.recognizeLattice(table, ctx, this);
            table.clearBadRecognizedObjectsAtEdges(false, false);
            progressInvokator.invoke(45);
        }
        {
            // Objects whose centre lies more than three horizontal pitches outside the lattice
            // box, on either axis, are removed from insideObjects. The returned list is not kept,
            // so they take no further part.
            extractOutsideObjects(insideObjects, table, textRNS.x * 3);

            // First assignment: no margin around the lattice, and tiny objects are dropped rather
            // than deferred (aggressiveMerge is true).
            assignObjectsToRows(table, insideObjects, textRNS, ctx.width, ctx.height, ctx, false, true);
            progressInvokator.invoke(55);

            OcrEngine.recognizeLattice(table, ctx, this);
            progressInvokator.invoke(65);

            // Pieces produced by splitting are added back into insideObjects, so the next
            // assignment can place them.
            splitLargeObjects(insideObjects, table, ctx.width, ctx.height, ctx, textRNS);
            progressInvokator.invoke(75);

            // Second assignment: a margin of three pitches around the lattice and deferred
            // placement of tiny objects.
            assignObjectsToRows(table, insideObjects, textRNS, ctx.width, ctx.height, ctx, true, false);
            progressInvokator.invoke(85);

            OcrEngine.recognizeLattice(table, ctx, this);
            // Final edge cleanup uses the caller's flags, after the third recognition pass.
            table.clearBadRecognizedObjectsAtEdges(!ignoreRefLines, !ignoreRefColumns);
            progressInvokator.invoke(95);
        }

        return table;
    }

    /**
     * Walks the list backwards so remove(i) never shifts an element that is still to be visited.
     * The same margin is applied on both axes.
     */
    private static List<DarkObject> extractOutsideObjects(List<DarkObject> obj, Lattice table, int leftOffset){
        List<DarkObject> outsiders = new ArrayList<DarkObject>();
        if (obj.size() == 0)
            return outsiders;
        int minX = table.minX - leftOffset;
        int maxX = table.maxX + leftOffset;
        int minY = table.minY - leftOffset;
        int maxY = table.maxY + leftOffset;
        for (int i = obj.size() - 1 ; i >= 0 ; i--){
            DarkObject cur = obj.get(i);
            if (cur.getCenterPointX() < minX || cur.getCenterPointX() > maxX || cur.getCenterPointY() < minY || cur.getCenterPointY() > maxY){
                outsiders.add(cur);
                obj.remove(i);
            }
        }
        return outsiders;
    }

    /**
     * Pairs each object with its nearest similar neighbour in each direction and derives the text
     * pitch from those pairs. It then prunes pairs that are too close and bridges pairs that are
     * too far with spacer objects. Results go to sidesOut and insideObjectsOut, both expected
     * empty on entry.
     */
    private Pixel pairObjectsAndMeasure(List<DarkObject> objectsIn, List<Map<ImageObject, ImageObject>> sidesOut, List<DarkObject> insideObjectsOut, PreprocessContext ctx) throws ImageProcessingException {
        List<DarkObject> objects = new ArrayList<DarkObject>();
        for (DarkObject obj : objectsIn){
            // Objects no larger than 5 x 5 are left out of pairing. They still go to
            // insideObjectsOut, because that list starts from every input object.
            if (obj.getWidth() <= 5 && obj.getHeight() <= 5)
                continue;
            objects.add(obj);
        }
        insideObjectsOut.addAll(objectsIn);

        // Ordering by centre Y, then X, is what makes the binary search on Y below valid.
        Collections.sort(objects, new Comparator<DarkObject>() {
            @Override
            public int compare(DarkObject e1, DarkObject e2) {
                int diff = e1.getCenterPointY() - e2.getCenterPointY();
                if (diff == 0)
                    diff = e1.getCenterPointX() - e2.getCenterPointX();
                return diff;
            }
        });

        //структура графа, который хранит пары черных объектов, расположенных друг напротив друга по сторонам света
        sidesOut.add(new HashMap<ImageObject, ImageObject>());
        sidesOut.add(new HashMap<ImageObject, ImageObject>());
        sidesOut.add(new HashMap<ImageObject, ImageObject>());
        sidesOut.add(new HashMap<ImageObject, ImageObject>());
        List<List<DarkObject>> notPairedObjects = new ArrayList<>(4);
        notPairedObjects.add(new ArrayList<DarkObject>());
        notPairedObjects.add(new ArrayList<DarkObject>());
        notPairedObjects.add(new ArrayList<DarkObject>());
        notPairedObjects.add(new ArrayList<DarkObject>());

        // A reusable probe object whose box is set to a single row, so its centre Y is the value
        // searched for.
        DarkObject fakeSearchKey = new DarkObject();
        for (final DarkObject obj : objects){
            if (obj.getWidth() <= 5 && obj.getHeight() <= 5)
                continue;
            notPairedObjects.get(0).clear();
            notPairedObjects.get(1).clear();
            notPairedObjects.get(2).clear();
            notPairedObjects.get(3).clear();

            // For up and down (0, 2) the reference along the pairing axis is the height and across
            // it the width; for right and left (1, 3) the two swap.
            int[] refsY = {obj.getHeight(),obj.getWidth(),obj.getHeight(),obj.getWidth()};
            int[] refsX = {obj.getWidth(),obj.getHeight(),obj.getWidth(),obj.getHeight()};
            float[] range = new float[4];

            for (int dir = 0 ; dir < 4 ; dir++){
                // Search reach is a multiple of the along-axis size that shrinks as that size
                // grows relative to the cross size. For a 20-high, 10-wide object, upward gives
                // 2.17 - 0.34 = 1.83 times 20 = 36.6, and rightward 2.085 times 10 = 20.85. A
                // square object gets exactly twice its side.
                float multiplier = 2.17f - 0.17f * (float)refsY[dir] / (float)refsX[dir];
                range[dir] = multiplier * ((float)refsY[dir]);
            }

            // The key row sits range[0] + 2 pixels above obj's centre, so the scan starts at the
            // first object whose centre is at least that high.
            fakeSearchKey.maxY = obj.getCenterPointY() - (int)range[0] - 2;
            fakeSearchKey.minY = fakeSearchKey.maxY;
            // When no center matches exactly, binarySearch's -(insertion point)-1 is turned back
            // into the insertion point.
            int searchStart = Collections.binarySearch(objects, fakeSearchKey, new Comparator<DarkObject>() {
                @Override
                public int compare(DarkObject e1, DarkObject e2) {
                    return e1.getCenterPointY() - e2.getCenterPointY();
                }
            });
            if (searchStart < 0)
                searchStart = -searchStart - 1;
            // The scan covers only centres within range[0] above or below obj, so left and right
            // candidates must also lie in that vertical band.
            for (int i = searchStart ; i < objects.size() ; i++) {
                DarkObject conv = objects.get(i);
                if (conv.getWidth() <= 5 && conv.getHeight() <= 5)
                    continue;
                if (conv.getCenterPointY() > obj.getCenterPointY() + (int) range[0])
                    break;//Пора заканчивать, превышен разрешенный диапазон разницы по оси Y
                if (conv == obj)
                    continue;
                boolean alreadyPaired = false;

                // An object already recorded as obj's partner in some direction is not considered
                // again.
                for (int dir = 0 ; dir < 4 ; dir++){
                    if (sidesOut.get(dir).get(obj) == conv){
                        alreadyPaired = true;
                        break;
                    }
                }

                if (alreadyPaired)
                    continue;
                int dir = -1;

                // Direction follows the dominant axis of the centre offset, and one axis must
                // strictly exceed the other. For obj at (100,100) and conv at (130,110), 30 > 10
                // gives right (1). An exact diagonal leaves dir at -1 and is ignored.
                if (conv.getCenterPointX() - obj.getCenterPointX() > Math.abs(conv.getCenterPointY() - obj.getCenterPointY()))
                    dir = 1; // справа
                else if (obj.getCenterPointX() - conv.getCenterPointX() > Math.abs(conv.getCenterPointY() - obj.getCenterPointY()))
                    dir = 3; //слева
                else if (obj.getCenterPointY() - conv.getCenterPointY() > Math.abs(conv.getCenterPointX() - obj.getCenterPointX()))
                    dir = 0; // сверху
                else if (conv.getCenterPointY() - obj.getCenterPointY() > Math.abs(conv.getCenterPointX() - obj.getCenterPointX()))
                    dir = 2; //снизу
                // Skipped when obj already has a partner in that direction, or when conv already
                // has one in the opposite direction, so each link can be recorded both ways.
                if (dir != -1 && !sidesOut.get(dir).containsKey(obj)){
                    int candidatePairOposite = 0;
                    if (dir == 0)
                        candidatePairOposite = 2;
                    else if (dir == 1)
                        candidatePairOposite = 3;
                    else if (dir == 2)
                        candidatePairOposite = 0;
                    else
                        candidatePairOposite = 1;
                    if (sidesOut.get(candidatePairOposite).containsKey(conv))
                        continue;
                    //проверяем меру соответствия размеров пары
                    int diffX = Math.abs(obj.getWidth() - conv.getWidth());
                    int diffY = Math.abs(obj.getHeight() - conv.getHeight());
                    boolean horizontal = false;
                    if (dir == 0 || dir == 2)
                        horizontal = true;
                    // In every direction, the width difference is measured against the width and
                    // the height difference against the height; either above 30% rejects the pair.
                    // Widths 10 and 14 give 4 * 100 / 10 = 40, so that pair is rejected.
                    if ((horizontal?diffX:diffY) * 100 / refsX[dir] > 30 || (horizontal?diffY:diffX) * 100 / refsY[dir] > 30)
                        continue;

                    // Distance along the pairing axis, vertical for up and down; it must not
                    // exceed the reach computed for that direction.
                    int deltaIJ = horizontal?Math.abs(conv.getCenterPointY() - obj.getCenterPointY()):Math.abs(conv.getCenterPointX() - obj.getCenterPointX());
                    if (deltaIJ > range[dir])
                        continue;
                    //Проверяем покрытие, пары, не имеющие пересечения по горизонтали / вертикали (в зависимости от текущего направления) использоваться не могут
                    float requiredCoverage = 90.0f;
                    // obj's span across the axis is widened by 10% of the distance on each side.
                    // The part of conv's span inside it, measured against conv's size, must reach
                    // 90%, so pairs lying beside each other across the axis are left out.
                    if (horizontal){
                        float minI = obj.minX - deltaIJ * 0.1f;
                        float maxI = deltaIJ * 0.1f + obj.maxX;

                        float intersect = Math.min(maxI, conv.maxX) - Math.max(minI, conv.minX);
                        float coverage = intersect / conv.getWidth() * 100;
                        if (coverage < requiredCoverage)
                            continue;
                    }
                    else{
                        float minI = obj.minY - deltaIJ * 0.1f;
                        float maxI = deltaIJ * 0.1f + obj.maxY;
                        float intersect = Math.min(maxI, conv.maxY) - Math.max(minI, conv.minY);
                        float coverage = intersect / conv.getHeight() * 100;
                        if (coverage < requiredCoverage)
                            continue;
                    }
                    notPairedObjects.get(dir).add(conv);
                }
            }
            // Candidates are sorted by Manhattan distance from obj's centre, so the nearest
            // acceptable one is taken first.
            for (int dir = 0 ; dir < 4 ; dir++){
                Collections.sort(notPairedObjects.get(dir),
                        new Comparator<DarkObject>(){
                            public int compare(DarkObject o1, DarkObject o2){
                                int diff1 = Math.abs(obj.getCenterPointY() - o1.getCenterPointY()) + Math.abs(obj.getCenterPointX() - o1.getCenterPointX());
                                int diff2 = Math.abs(obj.getCenterPointY() - o2.getCenterPointY()) + Math.abs(obj.getCenterPointX() - o2.getCenterPointX());
                                return diff1 - diff2;
                            }
                        });
            }
            // For each direction still free, the nearest candidate whose axis distance lies
            // between 0.8 and 3.5 times obj's along-axis size is paired in both maps. For a
            // 20-high object, an upper candidate 30 pixels away fits (16 to 70).
            for (int dir = 0 ; dir < 4 ; dir++){
                boolean horizontal = false;
                if (dir == 0 || dir == 2)
                    horizontal = true;
                if (sidesOut.get(dir).containsKey(obj))//Уже назначено
                    continue;
                for (DarkObject conv : notPairedObjects.get(dir)){
                    int deltaIJ = horizontal?Math.abs(conv.getCenterPointY() - obj.getCenterPointY()):Math.abs(conv.getCenterPointX() - obj.getCenterPointX());
                    if (deltaIJ >= 0.8f * refsY[dir] && deltaIJ <= 3.5f * refsY[dir]){
                        sidesOut.get(dir).put(obj, conv);
                        int contraDir = 0;
                        if (dir == 0)
                            contraDir = 2;
                        else if (dir == 1)
                            contraDir = 3;
                        else if (dir == 2)
                            contraDir = 0;
                        else
                            contraDir = 1;
                        sidesOut.get(contraDir).put(conv, obj);
                        if (conv == obj)
                            throw new ImageProcessingException("Не удалось выделить структуру текста. Ошибка 1");
                        // Emptying the list after a pairing stops the loop from pairing this
                        // direction again.
                        notPairedObjects.get(dir).clear();
                        break;
                    }
                }
            }
        }

        // Besides measuring the pitch, this call may remove pairs whose objects recognize poorly,
        // so the maps change before the cleanup below.
        Pixel textPixel = estimatePixelStep(sidesOut, ctx);

        List<ImageObject> noLabels = new ArrayList<ImageObject>();
        // Pairs closer than 0.75 pitch are overlapping pieces of one character. Both objects lose
        // their key entries in all four maps. With a vertical pitch of 40 the limit is 30, so a
        // pair 25 apart is dropped.
        for (int dir = 0 ; dir < 2 ; dir++){
            int maxRange = (int)Math.floor((dir == 0?textPixel.y:textPixel.x)* 0.75f);
            for (Map.Entry<ImageObject, ImageObject> pair : sidesOut.get(dir).entrySet()){
                int range = (dir == 0)?pair.getKey().getCenterPointY() - pair.getValue().getCenterPointY():pair.getValue().getCenterPointX() - pair.getKey().getCenterPointX();
                if (range > maxRange){
                    continue;
                }
                noLabels.add(pair.getKey());
                noLabels.add(pair.getValue());
            }
        }
        for (ImageObject rem : noLabels){
            for (int dir = 0 ; dir < 4 ; dir++){
                sidesOut.get(dir).remove(rem);
            }
        }

        // Pairs at least 1.5 pitches apart become suspects: 60 pixels when the pitch is 40.
        for (int dir = 0 ; dir < 2 ; dir++){
            int maxRange = Math.round((dir == 0?textPixel.y:textPixel.x)* 1.5f);
            List<Map.Entry<ImageObject, ImageObject>> suspectPairs = new ArrayList<Map.Entry<ImageObject, ImageObject>>();
            for (Map.Entry<ImageObject, ImageObject> pair : sidesOut.get(dir).entrySet()){
                int range = (dir == 0)?pair.getKey().getCenterPointY() - pair.getValue().getCenterPointY():pair.getValue().getCenterPointX() - pair.getKey().getCenterPointX();
                if (range < maxRange){
                    continue;
                }
                suspectPairs.add(pair);
            }
            for (Map.Entry<ImageObject, ImageObject> pair : suspectPairs){
                boolean splitted = true;

                // range becomes the mean size of the two objects along the axis, and realGap the
                // centre distance minus that size. Heights 20 and 20 give range 20 and minGap 14;
                // centres 70 apart give realGap 50, so a spacer is inserted.
                int range = (dir == 0)?pair.getKey().getHeight() + pair.getValue().getHeight():pair.getKey().getWidth() + pair.getValue().getWidth();
                range /= 2;
                int minGap = Math.round(0.7f * range);
                int realGap = (dir == 0)?pair.getKey().getCenterPointY() - pair.getValue().getCenterPointY() - range:pair.getValue().getCenterPointX() - pair.getKey().getCenterPointX() - range;

                ImageObject startPoint = pair.getKey();
                ImageObject endPoint = pair.getValue();
                if (realGap > minGap){
                    // a spacer is put in the middle of a pair that is too far apart
                    float cx = (pair.getValue().getCenterPointX() + pair.getKey().getCenterPointX()) / 2;
                    float cy = (pair.getValue().getCenterPointY() + pair.getKey().getCenterPointY()) / 2;
                    float mWidth = (pair.getValue().getWidth() + pair.getKey().getWidth()) / 2;
                    float mHeight = (pair.getValue().getHeight() + pair.getKey().getHeight()) / 2;
                    int minX = Math.max(Math.round(cx - mWidth / 2.0f), 0);
                    int maxX = Math.min(Math.round(cx + mWidth / 2.0f), ctx.width - 1);
                    int minY = Math.max(Math.round(cy - mHeight / 2.0f), 0);
                    int maxY = Math.min(Math.round(mHeight / 2.0f + cy), ctx.height - 1);

                    ImageObject insertedBlock = new SpacerObject();

                    insertedBlock.minX = minX;
                    insertedBlock.maxX = maxX;
                    insertedBlock.minY = minY;
                    insertedBlock.maxY = maxY;

                    if (startPoint == insertedBlock)
                        throw new ImageProcessingException("Не удалось выделить структуру текста. Ошибка 3");
                    if (endPoint == insertedBlock)
                        throw new ImageProcessingException("Не удалось выделить структуру текста. Ошибка 4");
                    // The direct link is replaced by start to spacer to end in this direction and
                    // the reverse in the opposite map; dir is 0 or 1 here, so dir + 2 is its
                    // opposite.
                    sidesOut.get(dir).put(startPoint, insertedBlock);
                    sidesOut.get(dir).put(insertedBlock, endPoint);
                    int contraDir = dir + 2;
                    sidesOut.get(contraDir).put(endPoint, insertedBlock);
                    sidesOut.get(contraDir).put(insertedBlock, startPoint);

                    // If the spacer is still at least one suspect distance from the start, the
                    // spacer is marked large and so are both ends. Otherwise the ends stay
                    // unmarked. With a limit of 60, a start centred at 200 and a spacer at 130
                    // give 70, so everything is marked large.
                    if (dir == 0){
                        if (startPoint.getCenterPointY() - insertedBlock.getCenterPointY() < maxRange)
                            splitted = false;
                        else
                            insertedBlock.setLargeObject(true);
                    }
                    else{
                        if (insertedBlock.getCenterPointX() - startPoint.getCenterPointX() < maxRange)
                            splitted = false;
                        else
                            insertedBlock.setLargeObject(true);
                    }
                }
                // Also reached without a spacer, when the pair is far apart but its gap is small
                // compared with the objects' size; then both objects are simply large.
                if (splitted){
                    startPoint.setLargeObject(true);
                    endPoint.setLargeObject(true);
                }
            }
        }

        // Objects used by an up or right pair are taken out of the unpaired list. The down and
        // left maps hold the same links reversed, so reading two maps is enough.
        Set<ImageObject> usedObjects = new HashSet<ImageObject>();
        for (int dir = 0 ; dir < 2 ; dir++){
            for (Map.Entry<ImageObject, ImageObject> pair : sidesOut.get(dir).entrySet()){
                usedObjects.add(pair.getKey());
                usedObjects.add(pair.getValue());
            }
        }
        insideObjectsOut.removeAll(usedObjects);
        return textPixel;
    }

    /**
     * Turns the pair graph into one lattice of row and column cells. It flood-fills connected
     * components, drops spacers and poor lattices, and keeps well-recognized oversized ones apart.
     * It then stacks rows, joins the remaining lattices into the first one with row offsets from a
     * shared row model, and strips overtall objects from large rows. Objects that leave a lattice
     * are added to insideObjects. Returns null when no lattice survives.
     */
    private Lattice buildLattices(List<Map<ImageObject, ImageObject>> sides, final Pixel textPixel, int maxX, int maxY,
                                  List<DarkObject> insideObjects, PreprocessContext ctx) throws InterruptedException, ExecutionException {
        List<Lattice> lattices = new ArrayList<Lattice>();
        int countObjectsInLattice = sides.get(0).size() + sides.get(1).size();
        Set<ImageObject> figures = new HashSet<ImageObject>(countObjectsInLattice);
        for (int dir = 0 ; dir < 2 ; dir++){
            for (Map.Entry<ImageObject, ImageObject> en : sides.get(dir).entrySet()){
                figures.add(en.getKey());
                figures.add(en.getValue());
            }
        }

        // Each flood fill consumes one connected component from figures. A component of a single
        // cell is not a lattice, and its dark object goes back to the unassigned list.
        while (!figures.isEmpty()){
            Lattice lattice = new Lattice();
            floodFillLattice(sides, figures, lattice, figures.iterator().next(), insideObjects);

            if (lattice.points.size() > 1){
                lattices.add(lattice);
                continue;
            }
            for (Map.Entry<Lattice.LatticeCoord, Lattice.LatticeCell> en : lattice.points.entrySet()){
                ImageObject obj = en.getValue().imageObject;
                if (obj instanceof DarkObject){
                    insideObjects.add((DarkObject)obj);
                }
            }
        }
        // Spacers only served to link cells across wide gaps; once the coordinates are fixed they
        // are removed so no spacer is recognized.
        for (Lattice lt : lattices){
            List<Lattice.LatticeCoord> toRemove = new ArrayList<Lattice.LatticeCoord>();
            for (Map.Entry<Lattice.LatticeCoord, Lattice.LatticeCell> en : lt.points.entrySet()){
                if (en.getValue().imageObject instanceof SpacerObject){
                    toRemove.add(en.getKey());
                }
            }
            for (Lattice.LatticeCoord rem : toRemove){
                lt.points.remove(rem);
            }
        }

        dropSparseLattices(lattices, textPixel, insideObjects);

        // filterLattices takes its accepted lattices out of the list and returns them;
        // mergeLatticeRows then uses them as barriers between the remaining ones before all are
        // put back together.
        List<Lattice> fittedLatices = filterLattices(lattices, maxX, maxY, textPixel, insideObjects, ctx);

        mergeLatticeRows(lattices,textPixel, fittedLatices);

        lattices.addAll(fittedLatices);
        // Lattices are ordered by top edge in whole pitches, then left to right. With a pitch of
        // 40, tops at 100 and 130 differ by 0 pitches, so the left one comes first.
        Collections.sort(lattices, new Comparator<Lattice>(){
            @Override
            public int compare(final Lattice l1, final Lattice l2) {
                int diff = (l1.minY - l2.minY) / textPixel.y;
                if (diff == 0)
                    diff = l1.minX - l2.minX;
                return diff;
            }
        });

        if (lattices.isEmpty())
            return null;
        // The row model maps an image point to a continuous row value (calcZ) and to a row number
        // (calcRN); it is what aligns other lattices' rows with the first one.
        Lattice.RNS rns = Lattice.calcRNSYM(lattices, maxX, maxY, textPixel);
        Lattice resLattice = lattices.get(0);
        int resMaxZ = resLattice.minI;

        for (int i = 1 ; i < lattices.size() ; i++){
            Lattice conv = lattices.get(i);

            // A lattice whose mean spacing exceeds 1.3 horizontal or 1.5 vertical pitches, or
            // whose tallest object exceeds 1.3 pitches, has the rows it fills marked large.
            boolean first = (conv.getMeanImageDist().x > 1.3f * textPixel.x)
                    || (conv.getMeanImageDist().y > 1.5f * textPixel.y) || (conv.getMaxObjSize().y > textPixel.y * 1.3f);

            // Rows added since the last update get their row values recalculated before the next
            // lattice is aligned against them.
            if (resLattice.maxI >= resMaxZ){
                resLattice.recalcZforLatticeRows(rns, resMaxZ, resLattice.maxI);
                resMaxZ = resLattice.maxI + 1;
            }
            // The mean gap between each cell's row value from the model and its own row index,
            // rounded to a row number, is the row offset for this lattice. Columns start two past
            // resLattice.maxJ, leaving one empty column between the blocks.
            double sumZShift = 0;
            for (Map.Entry<Lattice.LatticeCoord, Lattice.LatticeCell> entry : conv.points.entrySet()) {
                sumZShift += rns.calcZ(entry.getValue().imageObject.getCenterPointX(), entry.getValue().imageObject.getCenterPointY()) - entry.getKey().i;
            }
            int meanShift = rns.calcRN(sumZShift / conv.points.size());
            Lattice.LatticeCoord label = new Lattice.LatticeCoord(meanShift, resLattice.maxJ - conv.minJ+1+1);

            for (Map.Entry<Lattice.LatticeCoord, Lattice.LatticeCell> entry : conv.points.entrySet()) {
                resLattice.newLatticePoint(label.i + entry.getKey().i, entry.getKey().j + label.j).setImageObject(entry.getValue().imageObject);

                // resMaxZ follows the lowest row touched, so the next recalculation covers every
                // row this lattice added.
                resMaxZ = (entry.getKey().i + label.i) < resMaxZ ? entry.getKey().i + label.i : resMaxZ;
                if (first){
                    resLattice.getLineDescription(entry.getKey().i + label.i).isLarge = true;
                }
            }
        }

        resLattice.adjustColumnPositions();

        // In a large row, cells far taller than the smallest letter or digit are removed and their
        // dark objects freed. Smallest 20 and tallest 30 give 1.5, so every cell 26 or taller
        // goes. With no letter or digit, smallestObj stays at Integer.MAX_VALUE and the ratio
        // never reaches 1.3.
        for (int i = resLattice.minI ; i <= resLattice.maxI ; i++){
            if (resLattice.getLineDescription(i).isLarge){

                int largestObj = Integer.MIN_VALUE, smallestObj = Integer.MAX_VALUE;
                int countLabeledObj = 0;
                for (int j = resLattice.minJ ; j <= resLattice.maxJ ; j++){
                    Lattice.LatticeCell cell = resLattice.getLatticeCell(i, j);
                    if (cell == null)
                        continue;
                    RecognizedSymbol sym = cell.getRecognizedSymbol();
                    if (sym == null)
                        continue;
                    boolean hasDigitOrChar = Character.isDigit(sym.getSymbol()) || Character.isLetter(sym.getSymbol());
                    int objHeight = cell.imageObject.getHeight();
                    if (objHeight > largestObj)
                        largestObj = objHeight;
                    if (objHeight < smallestObj && hasDigitOrChar){
                        smallestObj = objHeight;
                    }
                    countLabeledObj++;
                }

                // objects much higher than the smallest letter of the row are taken out of the lattice
                if (countLabeledObj > 1 && smallestObj >= 0 && (float)largestObj / smallestObj >= 1.3f){
                    for (int j = resLattice.minJ ; j <= resLattice.maxJ ; j++) {
                        Lattice.LatticeCell cell = resLattice.getLatticeCell(i, j);
                        if (cell != null && cell.imageObject.getHeight() >= 1.3f * smallestObj) {
                            // The exact class test leaves out DarkObject subclasses, such as the
                            // objects produced by other steps.
                            if (cell.imageObject.getClass() == DarkObject.class)
                                insideObjects.add((DarkObject)cell.imageObject);
                            cell.setRecognizedSymbol(null);
                            resLattice.points.remove(new Lattice.LatticeCoord(i, j));
                        }
                    }
                    resLattice.recalcZforLatticeRows(rns, i, i);
                }
            }
        }

        // The row model is rebuilt from the merged lattice alone and row numbers are recalculated
        // with it, replacing the model fitted over all the separate lattices.
        List<Lattice> finalList = new ArrayList<Lattice>();
        finalList.add(resLattice);
        Lattice.RNS better = Lattice.calcRNSYM(finalList, maxX, maxY, textPixel);
        Lattice.calcRNforZ(resLattice, better);
        resLattice.rns = better;

        return resLattice;
    }

    /**
     * Stacks lattices that lie one above the other with aligned columns. The row offset comes from
     * the vertical spacing of cells in first's bottom row and second's top row. Merged lattices
     * are removed from origLattices.
     */
    private void mergeLatticeRows(List<Lattice> origLattices, Pixel textPixel, List<Lattice> fittedLatices) {
        Collections.sort(origLattices, new Comparator<Lattice>(){
            @Override
            public int compare(Lattice l1, Lattice l2) {
                int diff = l1.minY - l2.minY;
                if (diff == 0)
                    diff = l1.minX - l2.minX;
                return diff;
            }
        });
        // If a fitted lattice lies between first's top and second's bottom, j is set past the end,
        // so first is not paired with any later lattice. Later ones start no higher, so they would
        // straddle it too.
        for (int i = 0 ; i < origLattices.size() - 1 ; i++){
            for (int j = i + 1 ; j < origLattices.size() ; j++){
                Lattice first = origLattices.get(i);
                Lattice second = origLattices.get(j);
                boolean crossFitted = false;
                for (Lattice ft : fittedLatices){
                    if (first.minY < ft.minY && second.maxY > ft.maxY){
                        crossFitted = true;
                        j = origLattices.size();
                        break;
                    }
                }
                if (crossFitted)
                    continue;
                // The two lattices must overlap horizontally and be separated vertically by no
                // more than three pitches; overlapping rows are left alone.
                int xOverlap = Math.min(origLattices.get(i).maxX, origLattices.get(j).maxX) - Math.max(origLattices.get(i).minX, origLattices.get(j).minX);
                if (xOverlap <= 0)
                    continue;
                int yOverlap = Math.min(origLattices.get(i).maxY, origLattices.get(j).maxY) - Math.max(origLattices.get(i).minY, origLattices.get(j).minY);
                if (yOverlap > 0 || yOverlap < textPixel.y * -3)
                    continue;
                Integer multiplier = null;
                boolean conflictedMultiplier = false;
                // Cells of first's bottom row are compared with cells of second's top row. Pairs
                // must lie within two pitches horizontally and within 10% in height. The centre
                // distance in pitches must round to the same whole number for every such pair, and
                // at least one pair within 0.25 of it sets that number. With a pitch of 40,
                // centres 82 apart give 2.05 and a multiplier of 2.
                for (int ln1 = first.minJ ; ln1 <= first.maxJ ; ln1++){
                    Lattice.LatticeCell cell1 = first.getLatticeCell(first.maxI, ln1);
                    if (cell1 == null)
                        continue;
                    for (int ln2 = second.minJ ; ln2 <= second.maxJ ; ln2++){
                        Lattice.LatticeCell cell2 = second.getLatticeCell(second.minI, ln2);
                        if (cell2 == null)
                            continue;
                        int xLabelOverlap = Math.min(cell1.imageObject.maxX, cell2.imageObject.maxX) - Math.max(cell1.imageObject.minX, cell2.imageObject.minX);
                        if (xLabelOverlap < textPixel.x * -2)
                            continue;
                        if ((float)Math.abs(cell1.imageObject.getHeight() - cell2.imageObject.getHeight()) / Math.max(cell1.imageObject.getHeight(), cell2.imageObject.getHeight()) > 0.10f)
                            continue;
                        float dataFloat = ((float) cell2.imageObject.getCenterPointY() - cell1.imageObject.getCenterPointY()) / textPixel.y;
                        float dataMult = (float) Math.round(dataFloat);
                        if (multiplier != null && dataMult != multiplier){
                            conflictedMultiplier = true;
                            break;
                        }
                        if (Math.abs(dataFloat - dataMult) < 0.25f){
                            multiplier = (int)dataMult;
                        }
                    }
                    if (conflictedMultiplier){
                        break;
                    }
                }
                if (multiplier != null && !conflictedMultiplier){
                    // second's top row lands multiplier rows below first's bottom row, and its
                    // columns start two past first.maxJ. After removal j is decremented so the
                    // lattice that moved into slot j is checked too.
                    Lattice.LatticeCoord label = new Lattice.LatticeCoord(first.maxI + multiplier - second.minI, first.maxJ - second.minJ+1+1);

                    for (Map.Entry<Lattice.LatticeCoord, Lattice.LatticeCell> entry : second.points.entrySet()) {
                        first.newLatticePoint(label.i + entry.getKey().i, entry.getKey().j + label.j).setImageObject(entry.getValue().imageObject);
                    }
                    origLattices.remove(j);
                    first.recalcMinMaxXYusingIJ();
                    j--;
                }
            }
        }
    }

    /**
     * A lattice whose nonzero mean spacing on either axis falls below 0.6 pitch is dropped, and
     * its plain dark objects are returned to the malformed list. With a horizontal pitch of 30, a
     * mean spacing of 15 is below 18 and drops it. The list is walked backwards so removal keeps
     * indexes valid.
     */
    private static void dropSparseLattices(List<Lattice> lattices, Pixel textPixel, List<DarkObject> malformedObjects){
        for (int i = lattices.size()-1 ; i >= 0 ; i--){
            Lattice table = lattices.get(i);
            boolean dropLattice = ((table.getMeanImageDist().x != 0) && table.getMeanImageDist().x < textPixel.x * 0.6f) || ((table.getMeanImageDist().y != 0) && table.getMeanImageDist().y < textPixel.y * 0.6f);
            if (dropLattice){
                for (Map.Entry<Lattice.LatticeCoord, Lattice.LatticeCell> entry : table.points.entrySet()) {
                    if (entry.getValue().imageObject.getClass() == DarkObject.class){
                        malformedObjects.add((DarkObject) entry.getValue().imageObject);
                    }
                }
                lattices.remove(i);
            }
        }
    }

    /**
     * Picks a reference size from the best lattice and sorts lattices by how their cells compare
     * with it. Lattices much larger than the reference are thrown away, and candidates between 1.5
     * and 3 times the reference are merged side by side. Each candidate is then recognized: one
     * that reads well as it is is returned and removed from lattices, and one that reads poorly,
     * or better when cut into symbols, is discarded with its objects freed.
     */
    private List<Lattice> filterLattices(List<Lattice> lattices, int maxX, int maxY, Pixel textPixel, List<DarkObject> malformedObjects, PreprocessContext ctx) throws InterruptedException, ExecutionException {
        if (lattices.isEmpty())
            return new ArrayList<Lattice>();
        Pixel optimalPixel = null;
        int countObjectsOptimal = 0, maxRowCount = 0;

        // rowCount is the lattice's number of rows, and countObjectsCurrent is the rows x columns
        // box, not the filled cells. Multi-row lattices take precedence. A single-row lattice is
        // picked only while nothing with more rows has been.
        for (Lattice table : lattices){
            int rowCount = table.maxI - table.minI + 1;
            int countObjectsCurrent = (table.maxJ - table.minJ + 1) * rowCount;
            boolean pickCurrent = false;
            if (table.maxI - table.minI + 1 == 1 && maxRowCount <= 1 && countObjectsCurrent > countObjectsOptimal)
                pickCurrent = true;
            if (table.maxI - table.minI + 1 > 1 && maxRowCount <= 1)
                pickCurrent = true;
            if (table.maxI - table.minI + 1 > 1 && countObjectsCurrent > countObjectsOptimal)
                pickCurrent = true;
            if (pickCurrent){
                optimalPixel = table.getMaxObjSize();
                maxRowCount = rowCount;
                countObjectsOptimal = countObjectsCurrent;
            }
        }
        // The reference is capped by the measured pitch on both axes, and its height is raised to
        // at least 90% of the vertical pitch.
        if (optimalPixel.x > textPixel.x)
            optimalPixel = new Pixel(textPixel.x, optimalPixel.y);
        if (optimalPixel.y > textPixel.y)
            optimalPixel = new Pixel(optimalPixel.x, textPixel.y);
        if (optimalPixel.y < 0.90f * textPixel.y)
            optimalPixel = new Pixel(optimalPixel.x, (int)(textPixel.y * 0.90f));
        List<Lattice> fitCandidates = new ArrayList<Lattice>();
        List<Lattice> verticalLRCandidates = new ArrayList<Lattice>();
        List<Lattice> garbageMax = new ArrayList<Lattice>();

        // With a reference of 20 x 40, an axis counts as small up to 30 and 60, and as optimal
        // between 30 and 60 or 60 and 120; small and optimal share their boundary.
        int smallPixMultiplier = 150, largePixMultiplier = 300;
        int minX, maxXx, minY, maxYy;
        int largex = optimalPixel.x*smallPixMultiplier/100;
        int largey = optimalPixel.y*smallPixMultiplier/100;
        minX = optimalPixel.x*smallPixMultiplier/100; maxXx = optimalPixel.x*largePixMultiplier/100;
        minY = optimalPixel.y*smallPixMultiplier/100; maxYy = optimalPixel.y*largePixMultiplier/100;
        for (int i = 0 ; i < lattices.size() ; i++) {
            Lattice table = lattices.get(i);

            // A lattice's measure on each axis is the smaller of its mean spacing and its largest
            // object, or the largest object when the spacing is zero.
            int meanPixX = (table.getMeanImageDist().x != 0)?Math.min(table.getMeanImageDist().x, table.getMaxObjSize().x):table.getMaxObjSize().x;
            int meanPixY = (table.getMeanImageDist().y != 0)?Math.min(table.getMeanImageDist().y, table.getMaxObjSize().y):table.getMaxObjSize().y;

            boolean xIsSmall = meanPixX <= largex;
            boolean yIsSmall = meanPixY <= largey;
            boolean xIsOptimal  = (meanPixX >= minX && meanPixX <= maxXx);
            boolean yIsOptimal  = (meanPixY >= minY && meanPixY <= maxYy);

            // A candidate needs at least one axis in the 1.5 to 3 times band and the other no
            // larger than that. Lattices small on both axes are left in lattices as they are.
            if ((xIsSmall && yIsOptimal) || (xIsOptimal && yIsSmall) || (xIsOptimal && yIsOptimal)){
                fitCandidates.add(table);
                table.lineBuildMode = Lattice.LineBuildMode.useNeighboursStraight;
                table.calcFitCurves(optimalPixel, true, true, false, maxX, maxY);
            }
            else if (xIsSmall && yIsSmall){
                verticalLRCandidates.add(table);
            }
            else{
                garbageMax.add(table);
            }
        }
        // Lattices above three times the reference on an axis are removed, and their plain dark
        // objects become unassigned.
        for (Lattice t : garbageMax){
            lattices.remove(t);
            for (Map.Entry<Lattice.LatticeCoord, Lattice.LatticeCell> entry : t.points.entrySet()) {
                ImageObject figure = entry.getValue().imageObject;
                if (figure.getClass().equals(DarkObject.class)){
                    malformedObjects.add((DarkObject) figure);
                }
            }
        }

        // Each pair of candidates is compared both ways and the reverse positions are negated into
        // the same frame. All positions must agree on a single row offset, and the merged result
        // must pass canMergeLattices. After a merge i is set to -1, so the scan restarts from the
        // first candidate with the shorter list.
        for (int i = 0 ; i < fitCandidates.size() - 1 ; i++){
            Lattice table1 = fitCandidates.get(i);
            for (int j = i+1 ; j < fitCandidates.size() ; j++){

                Lattice table2 = fitCandidates.get(j);
                Map<Lattice.LatticeCoord, Float> multipliers = Lattice.calcLt2PositionsFromLt1(table1, table2, null);
                Map<Lattice.LatticeCoord, Float> asSymetricMultipliers = Lattice.calcLt2PositionsFromLt1(table2, table1, null);
                if (asSymetricMultipliers != null){
                    Map<Lattice.LatticeCoord, Float> asSymetricMultipliers2 = new HashMap<Lattice.LatticeCoord, Float>();
                    for (Map.Entry<Lattice.LatticeCoord, Float> en : asSymetricMultipliers.entrySet())
                        asSymetricMultipliers2.put(new Lattice.LatticeCoord(-en.getKey().i, -en.getKey().j), en.getValue());
                    asSymetricMultipliers = asSymetricMultipliers2;
                }
                if (multipliers == null){
                    multipliers = asSymetricMultipliers;
                }
                else if (asSymetricMultipliers != null){
                    for (Map.Entry<Lattice.LatticeCoord, Float> en : asSymetricMultipliers.entrySet()){
                        multipliers.put(en.getKey(), en.getValue());
                    }
                }
                if (multipliers != null){
                    Set<Integer> numOfRows = new HashSet<Integer>();
                    for (Map.Entry<Lattice.LatticeCoord,Float> ent : multipliers.entrySet()){
                        numOfRows.add((int)ent.getKey().i);
                    }
                    if (numOfRows.size() != 1){
                        continue;
                    }
                    // table2's columns start two past table1.maxJ, leaving one empty column
                    // between them.
                    Lattice.LatticeCoord label = new Lattice.LatticeCoord(numOfRows.iterator().next(), table1.maxJ - table2.minJ+1+1);

                    if (!canMergeLattices(table1, table2, label, optimalPixel, maxX, maxY)){
                        continue;
                    }

                    for (Map.Entry<Lattice.LatticeCoord, Lattice.LatticeCell> entry : table2.points.entrySet()) {
                        table1.newLatticePoint(label.i + entry.getKey().i, entry.getKey().j + label.j).setImageObject(entry.getValue().imageObject);
                    }

                    fitCandidates.remove(j);
                    lattices.remove(table2);
                    table1.calcFitCurves(optimalPixel, true, true, false, maxX, maxY);
                    i = -1;
                    break;
                }
            }
        }
        // Every remaining candidate is aligned and recognized, then scored. accuracy counts
        // symbols with confidence of 52 or more, and meanAccuracy divides the total confidence by
        // all cells, so unrecognized cells count as zero.
        for (int i = 0 ; i < fitCandidates.size() ; i++){
            Lattice table = fitCandidates.get(i);

            table.adjustColumnPositions();

            List<RecognizedSymbol> symbols = new ArrayList<RecognizedSymbol>();

            OcrEngine.recognizeLattice(table, ctx, this);
            for (Map.Entry<Lattice.LatticeCoord,Lattice.LatticeCell> entry : table.points.entrySet()){
                RecognizedSymbol sym = entry.getValue().getRecognizedSymbol();
                if (sym != null)
                    symbols.add(sym);
            }
            int accuracy = 0;
            float sumAccuracy = 0;
            for (RecognizedSymbol s : symbols){
                if (s.getConfidence() >= 52)
                    accuracy++;
                sumAccuracy = s.getConfidence() + sumAccuracy;
            }
            float meanAccuracy = sumAccuracy / table.points.size();

            boolean destroyResult = false;
            // A lattice is considered further only if more than half its cells are confident: 6
            // confident cells of 10 pass, 5 do not.
            if (accuracy > 0.5f * table.points.size()){
                int meanPixX = (table.getMeanImageDist().x != 0)?Math.min(table.getMeanImageDist().x, table.getMaxObjSize().x):table.getMaxObjSize().x;
                int meanPixY = (table.getMeanImageDist().y != 0)?Math.min(table.getMeanImageDist().y, table.getMaxObjSize().y):table.getMaxObjSize().y;

                boolean xIsOptimal  = ( meanPixX >= minX  && meanPixX <= maxXx);
                // Here the height only has to be at most 1.5 times the reference, while the width
                // must stay in the 1.5 to 3 times band.
                boolean yIsOptimal  = ( meanPixY <= largey);
                if (yIsOptimal && xIsOptimal){
                    // the lattice is kept unless cutting its objects into symbols recognizes better
                    float meanImageAffection = 0;
                    int countSegmentedObjects = 0;
                    for (Map.Entry<Lattice.LatticeCoord, Lattice.LatticeCell> entry : table.points.entrySet()) {
                        if (entry.getValue().imageObject instanceof DarkObject){

                            // Each dark object is cut into symbol-width pieces and every piece is
                            // recognized. An object that cannot be cut counts as two pieces with
                            // no confidence.
                            List<DarkObject> objects = splitObjectIntoSymbols(null, (DarkObject) entry.getValue().imageObject, ctx, 0, textPixel, true);
                            if (objects != null){
                                for (DarkObject d : objects){
                                    if (d.symbol != null)
                                        meanImageAffection += d.symbol.getConfidence();
                                    countSegmentedObjects++;
                                }
                            }
                            else{
                                countSegmentedObjects += 2;
                            }
                        }
                    }
                    // With no dark object in the lattice this is 0 / 0, which gives NaN; the
                    // comparison below is then false and destroyResult becomes true.
                    meanImageAffection /= countSegmentedObjects;

                    destroyResult = !(meanImageAffection > meanAccuracy);
                }
                else{
                    destroyResult = true;
                }
                // destroyResult true means the lattice reads well whole: it leaves lattices but
                // stays among the candidates, so it is returned. Otherwise it is removed from both
                // lists, and its objects are freed with their symbols cleared so later passes
                // recognize them anew.
                if (destroyResult){
                    lattices.remove(table);
                }
            }
            if (!destroyResult){
                fitCandidates.remove(i);
                lattices.remove(table);
                i--;
                for (Map.Entry<Lattice.LatticeCoord, Lattice.LatticeCell> entry : table.points.entrySet()) {
                    ImageObject figure = entry.getValue().imageObject;
                    if (figure.getClass().equals(DarkObject.class)){
                        malformedObjects.add((DarkObject) figure);
                        ((DarkObject)figure).symbol = null;
                    }
                }
            }
        }
        return fitCandidates;
    }

    /**
     * Trial merge on a scratch lattice, so neither input changes. Curves are fitted with table1's
     * line mode; the merge is refused if any fitted line spans more than twice the tallest object,
     * for example more than 60 when the tallest is 30.
     */
    private static boolean canMergeLattices(Lattice table1, Lattice table2, Lattice.LatticeCoord label, Pixel optimalPixel, int maxX, int maxY){
        Lattice result = new Lattice();

        for (Map.Entry<Lattice.LatticeCoord, Lattice.LatticeCell> entry : table1.points.entrySet()) {
            result.newLatticePoint(entry.getKey().i, entry.getKey().j).setImageObject(entry.getValue().imageObject);
        }
        for (Map.Entry<Lattice.LatticeCoord, Lattice.LatticeCell> entry : table2.points.entrySet()) {
            result.newLatticePoint(label.i + entry.getKey().i, entry.getKey().j + label.j).setImageObject(entry.getValue().imageObject);
        }
        result.lineBuildMode = table1.lineBuildMode;
        result.calcFitCurves(optimalPixel, true, true, false, maxX, maxY);
        Pixel maxObjPix = result.getMaxObjSize();
        for (Lattice.LineFitCurve fitter : result.lineFitCurves ){
            if (fitter.upSize + fitter.downSize > maxObjPix.y*2){//2 times absolute maximum
                return false;
            }
        }
        return true;
    }

    /**
     * Places unassigned objects into the rows of resultTable, either as new cells or merged into
     * neighbouring cells. It buckets objects by row number with the row model, then handles each
     * row from its outer cells inward. Placed and merged objects are removed from allFigures;
     * objects left over stay there.
     */
    private void assignObjectsToRows(Lattice resultTable, List<DarkObject> allFigures, Pixel textPixel, int maxX, int maxY, PreprocessContext ctx, boolean ignoreLongObjects, boolean aggressiveMerge){
        SparseArray<List<DarkObject>> rows = new SparseArray<List<DarkObject>>();
        SparseArray<List<DarkObject>> delayedRows = new SparseArray<List<DarkObject>>();
        int margin = ignoreLongObjects ? textPixel.x * 3 : 0;

        // Only objects centred in the lattice box, widened by the margin and clamped to the image,
        // are considered.
        int boxMinX = Math.max(0,resultTable.minX - margin);
        int boxMaxX = Math.min(maxX-1,resultTable.maxX + margin);
        int boxMinY = Math.max(0,resultTable.minY - margin);
        int boxMaxY = Math.min(maxY-1,margin + resultTable.maxY);
        for (DarkObject fig : allFigures){
            if (fig.getCenterPointX() >= boxMinX && fig.getCenterPointX() <= boxMaxX && fig.getCenterPointY() >= boxMinY && fig.getCenterPointY() <= boxMaxY){
                double dist =  resultTable.rns.calcZ(fig.getCenterPointX(), fig.getCenterPointY());
                int i = resultTable.rns.calcRN(dist);

                int meanDist = resultTable.getMeanDistAlongLine(true, i);
                if (meanDist == 0)
                    meanDist = resultTable.getMeanImageDist().x;
                // Objects wider than 1.2 times the row's mean spacing, or the lattice mean when
                // the row has none, are skipped.
                if (fig.getWidth() > 1.20f * meanDist){
                    continue;
                }

                // The height limit uses the row's tallest object, but never less than 70% of the
                // pitch. With a pitch of 40 and a row maximum of 30, an object taller than 36 is
                // skipped.
                int maxObjSize = Math.max(resultTable.getMaxObjSizeInRow(i).y, textPixel.y * 70 / 100);
                if (fig.getHeight() > 1.20f * maxObjSize){
                    continue;
                }
                // Objects under 10% of that size in both dimensions are dropped in aggressive
                // mode. Otherwise they are deferred behind the row's normal objects, and an empty
                // row list is still created so the row is visited.
                if (fig.getHeight() < 0.10f * maxObjSize && fig.getWidth() < 0.10 * maxObjSize){
                    if (aggressiveMerge){
                        continue;
                    }
                    if (delayedRows.get(i) == null)
                        delayedRows.put(i, new ArrayList<DarkObject>());
                    delayedRows.get(i).add(fig);
                    if (rows.get(i) == null)
                        rows.put(i, new ArrayList<DarkObject>());

                    continue;
                }

                if (rows.get(i) == null)
                    rows.put(i, new ArrayList<DarkObject>());
                rows.get(i).add(fig);
            }
        }

        for (int i = 0 ; i < rows.size() ; i++){
            int rn = rows.keyAt(i);
            List<DarkObject> fixedFigs = rows.valueAt(i);

            // Largest vertical extent a merged pair may reach: 110% of the row's tallest object on
            // large rows, one pitch otherwise.
            int potentialShiftComp = resultTable.getLineDescription(rn).isLarge?resultTable.getMaxObjSizeInRow(rn).y*110/100:textPixel.y;

            // The outermost cell centres of the row; an empty row uses the middle of the image for
            // both.
            int leftX = maxX;
            int rightX = 0;
            for (int j = resultTable.minJ ; j <= resultTable.maxJ ; j++){
                Lattice.LatticeCell cell = resultTable.getLatticeCell(rn, j);

                if (cell == null)
                    continue;
                if (cell.imageObject.getCenterPointX() < leftX)
                    leftX = cell.imageObject.getCenterPointX();
                if (cell.imageObject.getCenterPointX() > rightX)
                    rightX = cell.imageObject.getCenterPointX();
            }
            if (leftX == maxX)
                leftX = maxX/2;
            if (rightX == 0)
                rightX = maxX/2;
            final int leftEdge = leftX, rightEdge = rightX;
            // Objects nearest either end of the row come first, so cells are added from the edges
            // inward and each placement sees its neighbours already in place.
            Comparator<DarkObject> cmp = new Comparator<DarkObject>() {
                @Override
                public int compare(DarkObject o1, DarkObject o2) {
                    int dist1 = Math.min(Math.abs(o1.getCenterPointX() - leftEdge), Math.abs(o1.getCenterPointX() - rightEdge));
                    int dist2 = Math.min(Math.abs(o2.getCenterPointX() - leftEdge), Math.abs(o2.getCenterPointX() - rightEdge));
                    return dist1 - dist2;
                }
            };

            Collections.sort(fixedFigs, cmp);

            List<DarkObject> secondFigs = delayedRows.get(rn);
            if (secondFigs != null){
                Collections.sort(secondFigs, cmp);
                fixedFigs.addAll(secondFigs);
            }
            for (DarkObject fig : fixedFigs){
                int gap;
                int minGap = Integer.MAX_VALUE, maxGap = Integer.MAX_VALUE;
                ImageObject before = null, after = null;
                int beforeJ = 0, afterJ = 0;
                // Finds the nearest cell at or right of the object (after) and the nearest
                // strictly left (before). With the object centred at 150 and cells at 120 (j 3)
                // and 170 (j 4), before is j 3 with gap 30 and after is j 4 with gap 20.
                for (int j = resultTable.minJ ; j <= resultTable.maxJ ; j++){
                    Lattice.LatticeCell cell = resultTable.getLatticeCell(rn, j);
                    if (cell == null)
                        continue;
                    gap = (fig.getCenterPointX() - cell.imageObject.getCenterPointX());
                    if (gap <= 0 && -gap < minGap){
                        after = cell.imageObject;
                        afterJ = j;
                        minGap = -gap;
                    }
                    if (gap > 0 && gap < maxGap){
                        maxGap = gap;
                        before = cell.imageObject;
                        beforeJ = j;
                    }
                }
                int meanDist = resultTable.getMeanDistAlongLine(true, rn);
                if (meanDist == 0)
                    meanDist = textPixel.x;

                int[] overlaps1, overlaps2;
                // Each array counts the pixels where the two objects overlap (index 0) or lie one
                // step (1) or two steps (2) apart, stepping by the larger of mean spacing and
                // width. A missing neighbour gives all zeros.
                overlaps1 = computeOverlapCounts(meanDist, fig, before);
                overlaps2 = computeOverlapCounts(meanDist, fig, after);

                // only the strongest overlap of each neighbour is kept
                int overlapValue = 0, overlapDir = -1;
                // After this loop only the largest count is left nonzero; on a tie the earlier
                // index wins because the comparison is strict.
                for (int v = 0 ; v < overlaps1.length ; v++){
                    if (overlaps1[v] > overlapValue){
                        overlapValue = overlaps1[v];
                        if (overlapDir >= 0)
                            overlaps1[overlapDir] = 0;
                        overlapDir = v;
                    }
                    else{
                        overlaps1[v] = 0;
                    }
                }
                overlapValue = 0;
                overlapDir = -1;
                for (int v = 0 ; v < overlaps2.length ; v++){
                    if (overlaps2[v] > overlapValue){
                        overlapValue = overlaps2[v];
                        if (overlapDir >= 0)
                            overlaps2[overlapDir] = 0;
                        overlapDir = v;
                    }
                    else{
                        overlaps2[v] = 0;
                    }
                }
                // When both neighbours overlap, the weaker one is moved to one step away, so the
                // object merges only with the stronger; an exact tie leaves the object unplaced.
                if (overlaps1[0] * overlaps2[0] > 0){
                    if (overlaps1[0] > overlaps2[0]){
                        overlaps2[0] = 0;
                        overlaps2[1] = 1;
                    }
                    else if (overlaps2[0] > overlaps1[0]){
                        overlaps1[0] = 0;
                        overlaps1[1] = 1;
                    }
                    else{
                        continue;
                    }
                }
                // The first nonzero index is the step count; with no nonzero entry the neighbour
                // is taken to be three steps away.
                int direction1;
                if (overlaps1[0] > 0)
                    direction1 = 0;
                else if (overlaps1[1] > 0)
                    direction1 = 1;
                else if (overlaps1[2] > 0)
                    direction1 = 2;
                else
                    direction1 = 3;

                int direction2;
                if (overlaps2[0] > 0)
                    direction2 = 0;
                else if (overlaps2[1] > 0)
                    direction2 = 1;
                else if (overlaps2[2] > 0)
                    direction2 = 2;
                else
                    direction2 = 3;

                // Columns the object needs between its neighbours, minus the columns that already
                // separate them. One step from before (j 3) and one step from after (j 4) give 1 +
                // 1 - 1 = 1, so one column is opened. Without both neighbours nothing shifts.
                int jShift = direction1+direction2 - (afterJ - beforeJ);
                if (before == null || after == null)
                    jShift = 0;

                if (jShift > 0){
                    // When the two neighbours sit next to each other and already lie one step
                    // apart, more than they overlap or lie two steps apart, the object is not
                    // squeezed in.
                    if (afterJ - beforeJ == 1){//one item before, one item after
                        int[] overlaps = computeOverlapCounts(meanDist, before, after);
                        if (overlaps[1] > overlaps[0] && overlaps[1] > overlaps[2]){
                            continue;
                        }
                    }
                    // Cells move from the right end down to afterJ, so no cell is overwritten
                    // before it has been moved.
                    for (int j = resultTable.maxJ ; j >= afterJ ; j--){
                        Lattice.LatticeCell cell = resultTable.getLatticeCell(rn, j);
                        if (cell == null)
                            continue;
                        Lattice.LatticeCoord crd2 = new Lattice.LatticeCoord(rn, j + jShift);
                        resultTable.newLatticePoint(crd2.i, crd2.j).setImageObject(cell.imageObject);
                        Lattice.LatticeCoord crd = new Lattice.LatticeCoord(rn, j);
                        resultTable.points.remove(crd);
                    }
                    afterJ = afterJ + jShift;
                }

                // A merge is refused when the combined vertical extent exceeds the allowed span;
                // the object then stays in allFigures.
                boolean largeRow = false;
                if (direction1 == 0 || direction2 == 0)
                {
                    ImageObject dest = (direction1 == 0)?before:after;
                    if (Math.max(fig.maxY, dest.maxY) - Math.min(fig.minY, dest.minY) > potentialShiftComp){
                        largeRow = true;
                    }
                }
                if (!largeRow){
                    // If before was recognized with confidence 52 or more, the object is first
                    // merged with before and recognized. before absorbs it only if that beats the
                    // neighbour's confidence; otherwise before absorbs it directly.
                    if (direction1 == 0){
                        RecognizedSymbol neighbSym = resultTable.getLatticeCell(rn, beforeJ).getRecognizedSymbol();
                        if (neighbSym != null && !(neighbSym.getConfidence() < 52)){
                            fig.mergeWithObject(before);
                            RecognizedSymbol sym = OcrEngine.recognizeChar(ctx, fig, OcrEngine.buildCharWhitelist(8, 1, 32, 128), 0, 0, null);
                            if (sym != null && sym.getConfidence() > neighbSym.getConfidence()){
                                before.mergeWithObject(fig);
                            }
                        }
                        else
                            before.mergeWithObject(fig);
                    }
                    else if (direction2 == 0){
                        RecognizedSymbol neighbSym = resultTable.getLatticeCell(rn, afterJ).getRecognizedSymbol();
                        if (neighbSym != null && !(neighbSym.getConfidence() < 52)){
                            fig.mergeWithObject(after);
                            RecognizedSymbol sym = OcrEngine.recognizeChar(ctx, fig, OcrEngine.buildCharWhitelist(8, 1, 32, 128), 0, 0, null);
                            if (sym != null && sym.getConfidence() > neighbSym.getConfidence()){
                                after.mergeWithObject(fig);
                            }
                        }
                        else
                            after.mergeWithObject(fig);
                    }
                    else if(before != null){
                        // With no overlap the object becomes a new cell, direction1 columns right
                        // of before or direction2 columns left of after.
                        resultTable.newLatticePoint(rn, beforeJ + direction1).setImageObject(fig);
                    }
                    else{
                        resultTable.newLatticePoint(rn, afterJ - direction2).setImageObject(fig);
                    }
                    allFigures.remove(fig);
                }
            }
        }
    }

    /**
     * Tries to break unassigned objects that are too big to be one symbol into symbol-sized
     * pieces. It first cuts them at gaps between recognized cells, then re-thresholds the gray
     * image inside the object at falling thresholds. As a last resort it makes equal-width cuts.
     * New pieces are appended to allFigures after the scan; the return value tells whether any
     * piece was added.
     */
    private boolean splitLargeObjects(List<DarkObject> allFigures, Lattice resultTable, int maxX, int maxY, PreprocessContext ctx, Pixel textPixel) {
        // Objects taller than 3.5 pitches or wider than 15 are left whole.
        int maxAllowedHeight = Math.round(textPixel.y * 3.5f);
        int maxAllowedWidth = Math.round(textPixel.x * 15f);

        ObjectBounds newBounds = new ObjectBounds(resultTable.minX, resultTable.maxX, resultTable.minY, resultTable.maxY);
        final Pixel textCenter = new Pixel((resultTable.minX + resultTable.maxX)/2, (resultTable.minY + resultTable.maxY)/2);
        // Sorted by squared distance from the lattice centre, in long to stay clear of int
        // overflow; the loop runs from the end, so the farthest objects come first.
        Collections.sort(allFigures, new Comparator<DarkObject>() {
            @Override
            public int compare(DarkObject o1, DarkObject o2) {
                long dx1 = o1.getCenterPointX() - textCenter.x, dy1 = o1.getCenterPointY() - textCenter.y;
                long dx2 = o2.getCenterPointX() - textCenter.x, dy2 = o2.getCenterPointY() - textCenter.y;
                return Long.compare(dx1 * dx1 + dy1 * dy1, dx2 * dx2 + dy2 * dy2);
            }
        });
        List<DarkObject> splitted = new ArrayList<DarkObject>();
        for (int i = allFigures.size() - 1 ; i >= 0 ; i--){
            DarkObject obj = allFigures.get(i);

            boolean baseConditionTest = ((obj.getHeight() > maxAllowedHeight || obj.getWidth() > maxAllowedWidth));
            if (baseConditionTest){
                continue;
            }
            // On large rows the reference grows to the row's mean spacing and tallest object, so
            // big print is not mistaken for several merged symbols.
            int refWidth = textPixel.x, refHeight = textPixel.y;
            int row = resultTable.rns.calcRN(resultTable.rns.calcZ(obj.getCenterPointX(), obj.getCenterPointY()));
            if (resultTable.getLineDescription(row).isLarge){
                int altWidth = resultTable.getMeanDistAlongLine(true, row);
                if (altWidth > refWidth)
                    refWidth = altWidth;
                Pixel altPix = resultTable.getMaxObjSizeInRow(row);
                if (altPix.x > refWidth)
                    refWidth = altPix.x;
                if (altPix.y > refHeight)
                    refHeight = altPix.y;
            }
            // Skips objects under 1.1 times the reference in both dimensions, narrower than 0.4 or
            // shorter than 0.2 times it, and objects that already carry a symbol.
            baseConditionTest = (obj.getHeight() < refHeight*1.1f && obj.getWidth() < refWidth*1.1f);
            if (baseConditionTest || obj.getWidth() < refWidth*0.4f || obj.getHeight() < refHeight*0.2f || obj.symbol != null){
                continue;
            }
            // Must overlap the working box horizontally and have its centre inside it vertically.
            // The box grows as pieces are accepted, so objects next to split ones can qualify
            // later.
            if (obj.maxX < newBounds.minX || obj.minX > newBounds.maxX || obj.getCenterPointY() < newBounds.minY || obj.getCenterPointY() > newBounds.maxY){
                continue;
            }

            // Size window for accepted pieces. With a 20 x 40 pitch and a row maximum of 30, width
            // runs 14 to 22 and height 12 to 44; the lower height bound is the smaller of half the
            // row maximum and 30% of the pitch.
            int maxWidth = textPixel.x * 110 / 100;
            int maxHeight = textPixel.y * 110 / 100;
            int minWidth = textPixel.x * 70 / 100;
            int rowMaxObjSize = resultTable.getMaxObjSizeInRow(row).y;
            int halfMaxObjSize = rowMaxObjSize * 50 / 100, tenthMaxVertSize = textPixel.y * 30 / 100;
            if (halfMaxObjSize > 0){
                tenthMaxVertSize = Math.min(halfMaxObjSize, tenthMaxVertSize);
            }

            if (resultTable.getLineDescription(row).isLarge){
                int large = resultTable.getMeanDistAlongLine(true, row);
                if (large > textPixel.x * 1.5f){//base image line size
                    maxWidth = large * 110 / 100;
                    minWidth = large * 70 / 100;
                }
                refHeight = resultTable.getMaxObjSizeInRow(row).y;
                if (refHeight > textPixel.y * 1.3f){
                    maxHeight = refHeight * 110 / 100;
                    tenthMaxVertSize = refHeight * 50 / 100;
                }
            }

            // gaps between the confidently recognized cells of the row that overlap the object
            List<Pixel> spaceBlocks = null;
            // Only wide objects no taller than 1.4 references get gap cutting. The x-spans of row
            // cells that overlap the object, and are confident or at least half the reference
            // tall, are collected.
            if (obj.getHeight() < 1.4f * refHeight && obj.getWidth() > maxWidth){
                List<Pixel> recogBlocks = new ArrayList<Pixel>();
                for (int idr = resultTable.minJ ; idr <= resultTable.maxJ ; idr++){
                    Lattice.LatticeCell cell = resultTable.getLatticeCell(row, idr);
                    if (cell == null)
                        continue;
                    RecognizedSymbol sym = cell.getRecognizedSymbol();
                    if (((sym != null && sym.getConfidence() > 52) || cell.imageObject.getHeight() > 0.5f * refHeight) &&
                            Math.min(cell.imageObject.maxX, obj.maxX) - Math.max(cell.imageObject.minX, obj.minX) > 0){
                        recogBlocks.add(new Pixel(cell.imageObject.minX, cell.imageObject.maxX));
                    }
                }
                if (recogBlocks.size() > 0){
                    spaceBlocks = new ArrayList<Pixel>();
                    boolean whiteYet = true;
                    int discoveredSpace = -1;
                    // Runs of at least two uncovered columns become gaps. For an object spanning
                    // 100 to 160 with cells at 110 to 125 and 140 to 150, the gaps are 100 to 109,
                    // 126 to 139 and 151 to 160, the last added after the loop.
                    for (int ids = obj.minX ; ids <= obj.maxX ; ids++){
                        whiteYet = true;
                        for (Pixel b : recogBlocks){
                            if (ids >= b.x && ids <= b.y){
                                whiteYet = false;
                                break;
                            }
                        }
                        if (!whiteYet && discoveredSpace != -1 && ids - discoveredSpace > 1 ){
                            spaceBlocks.add(new Pixel(discoveredSpace, ids-1));
                        }
                        if (!whiteYet)
                            discoveredSpace = -1;
                        if (whiteYet && discoveredSpace == -1)
                            discoveredSpace = ids;
                    }
                    if (whiteYet && obj.maxX - discoveredSpace > 1 ){
                        spaceBlocks.add(new Pixel(discoveredSpace, obj.maxX));
                    }
                }
            }
            // An object fully covered by confident cells is removed as a duplicate of them.
            if (spaceBlocks != null && spaceBlocks.size() == 0){
                allFigures.remove(i);
                continue;
            }

            // The re-threshold window extends past the object by half its smaller side, clamped to
            // the image.
            int borderPadding = Math.min(obj.getWidth(), obj.getHeight())/2;
            ObjectBounds bounds = new ObjectBounds(Math.max(0, obj.minX - borderPadding), Math.min(maxX - 1, obj.maxX + borderPadding),
                    Math.max(0, obj.minY - borderPadding), Math.min(maxY - 1, borderPadding + obj.maxY));

            // The object's box is copied from the binary image and searched again. Only a part
            // that spans the whole box is the object itself; if none does, the object is not one
            // connected piece in the current binary image and is skipped.
            byte[] data2splitNoSplit = new byte[obj.getWidth() * obj.getHeight()];
            for (int i2 = obj.minX ; i2 <= obj.maxX ; i2++){
                for (int j2 = obj.minY ; j2 <= obj.maxY ; j2++){
                    data2splitNoSplit[(i2 - obj.minX) + (j2 - obj.minY )* obj.getWidth()] = ctx.binaryPixels[j2 * maxX + i2];
                }
            }
            List<DarkObject> shouldNotSplit = findDarkObjects(data2splitNoSplit, obj.getWidth(), obj.getHeight(), null, true);
            DarkObject singleSubobject = null;
            for (DarkObject subObj : shouldNotSplit){
                if (subObj.getWidth() == obj.getWidth() && subObj.getHeight() == obj.getHeight()){
                    singleSubobject = subObj;
                    break;
                }
            }
            if (singleSubobject == null){
                continue;
            }

            // With several gaps, each gap receives the object's pixels in its column range as a
            // new object inserted before the original. The index is bumped so it keeps pointing at
            // the original; once that is removed, the scan moving down visits the new pieces too.
            if (spaceBlocks != null){
                if (spaceBlocks.size() != 1){
                    for (Pixel block : spaceBlocks){
                        DarkObject subObj = new DarkObject();

                        for (Pixel p : singleSubobject.pixels){
                            if (obj.minX + p.x >= block.x && obj.minX + p.x <= block.y){
                                subObj.addPixel(obj.minX + p.x, p.y + obj.minY);
                            }
                        }

                        allFigures.add(i, subObj);
                        i++;
                    }
                    allFigures.remove(obj);
                    newBounds = new ObjectBounds(Math.min(newBounds.minX, obj.minX), Math.max(newBounds.maxX, obj.maxX), Math.min(newBounds.minY, obj.minY), Math.max(newBounds.maxY, obj.maxY));
                    continue;
                }
                // With a single gap, the object is trimmed to that gap's columns before
                // re-thresholding.
                for (int ua = singleSubobject.pixels.size() - 1; ua >= 0 ; ua--){
                    Pixel pl = singleSubobject.pixels.get(ua);
                    if (obj.minX + pl.x < spaceBlocks.get(0).x || obj.minX + pl.x > spaceBlocks.get(0).y){
                        singleSubobject.pixels.remove(ua);
                    }
                }
            }

            // Mask in window coordinates with 255 on the object's pixels; segmentByThreshold uses
            // it to keep dark pixels only where the object was.
            byte[] tempBytedata = new byte[bounds.width()* bounds.height()];
            for (Pixel pid : singleSubobject.pixels){
                int pix = pid.x + obj.minX - bounds.minX;
                tempBytedata[(pid.y + obj.minY - bounds.minY) * bounds.width() + pix] = (byte)255;
            }
            if (obj.getHeight() > 1.4f * refHeight){
                double yMinDist = resultTable.rns.calcZ(obj.getCenterPointX(), obj.minY);
                double yMaxDist = resultTable.rns.calcZ(obj.getCenterPointX(), obj.maxY);
                resultTable.rns.calcRN(yMinDist);
                resultTable.rns.calcRN(yMaxDist);
            }
            // A null label buffer puts every window pixel in range 0 to 255, so the threshold
            // comes from the whole window. A threshold of 120 gives a floor of 102, that is up to
            // ten tries stepping down by 2.
            int splitThreshold = combinedThreshold(ctx.grayPixels, null, maxX, 0, 255, bounds);
            int minThreshold = splitThreshold * 85 / 100;
            List<DarkObject> separatedObjects = new ArrayList<DarkObject>();
            List<DarkObject> rejectedObjects = new ArrayList<DarkObject>();

            // the threshold is lowered step by step until the object falls apart into symbol sized parts
            for (int softThreshold = splitThreshold ; softThreshold >= minThreshold ; ){
                separatedObjects.clear();
                rejectedObjects.clear();
                List<DarkObject> newObjects = segmentByThreshold(softThreshold, ctx.grayPixels, tempBytedata, maxX, bounds, isAtProbe(obj));

                for (DarkObject newObj : newObjects){
                    if (newObj.getWidth() <= maxWidth && newObj.getHeight() <= maxHeight && newObj.getWidth() >= minWidth && newObj.getHeight() >= tenthMaxVertSize){
                        separatedObjects.add(newObj);
                        continue;
                    }
                    rejectedObjects.add(newObj);
                }
                // The loop has no update clause: the threshold only drops when no piece fits the
                // size window, and the first success ends it with break.
                if (separatedObjects.size() == 0 ){
                    softThreshold -= 2;
                    continue;
                }
                // The old object is whitened in the binary image and every new part darkened, so
                // later steps see the split result.
                for (Pixel p : singleSubobject.pixels){
                    ctx.binaryPixels[(p.y + obj.minY) * maxX + obj.minX + p.x] = (byte)255;
                }
                for (DarkObject loop : newObjects){
                    for (Pixel p : loop.pixels){
                        ctx.binaryPixels[(p.y + bounds.minY) * maxX + bounds.minX + p.x] = 0;
                    }
                }
                // Parts were found in window coordinates; their boxes and pixels are shifted into
                // image coordinates here.
                for (DarkObject newObj : newObjects){
                    newObj.minX += bounds.minX;
                    newObj.maxX += bounds.minX;
                    newObj.minY += bounds.minY;
                    newObj.maxY += bounds.minY;
                    for (int k = 0 ; k < newObj.pixels.size() ; k++){
                        Pixel p = newObj.pixels.get(k);
                        p = new Pixel(p.x + bounds.minX, p.y + bounds.minY);
                        newObj.pixels.set(k, p);
                    }
                }
                for (DarkObject newObj : separatedObjects){
                    splitted.add(newObj);
                    newBounds = new ObjectBounds(Math.min(newBounds.minX, newObj.minX),
                            Math.max(newBounds.maxX, newObj.maxX),
                            Math.min(newBounds.minY, newObj.minY),
                            Math.max(newBounds.maxY, newObj.maxY));
                }
                // Parts outside the size window are inserted before the current index, so the
                // downward scan examines them later.
                for (DarkObject newObj : rejectedObjects){
                    allFigures.add(i, newObj);
                    i++;
                }
                allFigures.remove(obj);
                break;
            }

            if (separatedObjects.size() == 0){
                // Equal-width cutting is tried only for objects no taller than 1.4 references.
                if (obj.getHeight() < 1.4f * refHeight){
                    List<DarkObject> swapFigures = splitObjectIntoSymbols(resultTable, obj, ctx, row, null, false);
                    if (swapFigures != null){
                        splitted.addAll(swapFigures);
                        allFigures.remove(obj);
                        newBounds = new ObjectBounds(Math.min(newBounds.minX, obj.minX), Math.max(newBounds.maxX, obj.maxX),
                                Math.min(newBounds.minY, obj.minY), Math.max(newBounds.maxY, obj.maxY));
                    }
                }
            }
        }
        // Accepted pieces are appended only now, so they are not split again during this scan.
        allFigures.addAll(splitted);
        return !splitted.isEmpty();
    }

    /**
     * Thresholds the gray image inside bounds into a window buffer: 255 at or above the threshold,
     * 0 below. Where a mask is given, dark pixels outside it turn white. The dark parts are found
     * in window coordinates. With allowLogging both images are written as JPEG files, each
     * followed by a one-second pause.
     */
    private List<DarkObject> segmentByThreshold(int softThreshold, byte[] srcByte, byte[] mask, int maxX, ObjectBounds bounds, boolean allowLogging){
        byte[] output = new byte[bounds.width() * bounds.height()];
        for (int j2 =  bounds.minY; j2 <=  bounds.maxY ; j2++){
            for (int i2 =  bounds.minX; i2 <=  bounds.maxX ; i2++){
                int signwise = srcByte[i2 + j2* maxX] & 255;
                output[(i2 - bounds.minX) + (j2 - bounds.minY)* (bounds.maxX - bounds.minX + 1)] = (signwise >= softThreshold) ? (byte)255 : (byte)0;
            }
        }

        if (mask != null){
            for (int k = 0 ; k < output.length ; k++){
                if (output[k] == 0 && mask[k] == 0)
                    output[k] = (byte)255;
            }
        }
        if (allowLogging){
            Bitmap onTheFlyPreview = renderGrayToBitmap(output, bounds.width(), bounds.height(), null, false);

            try{
                File dst1 = Util.createImageFile(null, null);
                FileOutputStream out1 = new FileOutputStream(dst1);
                onTheFlyPreview.compress(Bitmap.CompressFormat.JPEG, 100, out1);
                out1.close();Thread.sleep(1000);
                onTheFlyPreview = renderGrayToBitmap(mask, bounds.width(), bounds.height(), null, false);
                dst1 = Util.createImageFile(null, null);
                out1 = new FileOutputStream(dst1);
                onTheFlyPreview.compress(Bitmap.CompressFormat.JPEG, 100, out1);
                out1.close();Thread.sleep(1000);}
            catch (Exception e){
                e.printStackTrace();
            }
        }
        return findDarkObjects(output, bounds.width(), bounds.height(), null, true);
    }

    /**
     * Cuts an object into equal-width pieces sized by the mean spacing. A width ratio within 0.15
     * of a whole number of at least 2 tries only that count, otherwise the floor and the next
     * count. Width 62 over spacing 20 tries 3, and width 50 tries 2 then 3. Below one spacing the
     * floor is 0 and null is returned. A count is accepted when at least half its pieces recognize
     * with confidence 52, or 40 when the count was exact.
     */
    private static List<DarkObject> splitObjectIntoSymbols(Lattice resultTable, DarkObject obj, PreprocessContext ctx, int row, Pixel textPixel, boolean wholeImage){
        int meanWidth = 0;
        if (resultTable != null){
            meanWidth = resultTable.getMeanDistAlongLine(true, row);
        }
        else
            meanWidth = textPixel.x;

        if (meanWidth == 0){
            meanWidth = resultTable.getMeanImageDist().x;
        }

        float multipleX = (float)obj.getWidth() / meanWidth;
        int approxX = Math.round(multipleX);
        int finalThreeSomesMin, finalThreeSomesMax;
        if (Math.abs(multipleX - approxX) <= 0.15f && approxX >= 2){
            finalThreeSomesMin = approxX;
            finalThreeSomesMax = approxX;
        }
        else{
            finalThreeSomesMin = (int)Math.floor(multipleX);
            finalThreeSomesMax = finalThreeSomesMin + 1;
        }
        for (int i = finalThreeSomesMin ; i <= finalThreeSomesMax ; i++){
            if (i == 0)
                return null;
            if (i == 1)
                continue;
            List<DarkObject> newObjects = new ArrayList<DarkObject>(i);
            List<RecognizedSymbol> recognizedObjects = new ArrayList<RecognizedSymbol>(i);
            // Integer division leaves a remainder, which the last piece absorbs through the maxX
            // override below.
            int segmentWidth = obj.getWidth()/i;
            int symbolsRecognized = 0;
            for (int j = 1 ; j <= i ; j++){
                DarkObject newObj = new DarkObject();
                newObj.minX = obj.minX + (j-1)*segmentWidth ;
                newObj.maxX = newObj.minX + segmentWidth - 1;
                newObj.minY = obj.minY;
                newObj.maxY = obj.maxY;
                if (j==i)
                    newObj.maxX = obj.maxX;
                newObjects.add(newObj);
                RecognizedSymbol sym = OcrEngine.recognizeChar(ctx, newObj, OcrEngine.buildCharWhitelist(8, 1, 32, 128), 0, 0, null);
                // Symbols are stored on the pieces only for whole-image scoring, where
                // filterLattices reads them back.
                if (wholeImage)
                    newObj.symbol = sym;

                recognizedObjects.add(sym);
                if (sym != null && (sym.getConfidence() >= 52 || (sym.getConfidence() >= 40 && finalThreeSomesMin == finalThreeSomesMax))){
                    symbolsRecognized++;
                }
            }
            if (symbolsRecognized >= i * 0.5f){
                return newObjects;
            }
        }

        return null;
    }

    /**
     * Takes the wider object as the anchor and the wider of it and maxWidth as the step W, then
     * measures how many columns of the narrower object fall in windows around the anchor. Index 0
     * is within W of the anchor's span; index 1 lies 0.5 to 1.5 W from its centre; index 2 lies
     * 1.5 to 2.5 W. The right side is tried first, the left only if the right is empty. Counts are
     * inclusive, so adjacent edges give 1.
     */
    private static int[] computeOverlapCounts(int maxWidth, ImageObject base, ImageObject neigh){
        int[] overlap = new int[4];

        if (neigh != null){
            int after, beforeR, afterR, beforeL, afterL;
            if (neigh.getWidth() > base.getWidth()){
                after = neigh.getCenterPointX();
                beforeR = neigh.minX; afterR = neigh.maxX; beforeL = base.minX; afterL = base.maxX;
                maxWidth = Math.max(maxWidth, neigh.getWidth());
            }
            else{
                after = base.getCenterPointX();
                beforeR = base.minX; afterR = base.maxX; beforeL = neigh.minX; afterL = neigh.maxX;
                maxWidth = Math.max(maxWidth, base.getWidth());
            }
            // Traced with the anchor at 100 to 119, centre 110, W 20 and the narrow object at 135
            // to 145. Index 0 is 120 - 135 + 1 < 0, so 0; index 1 is 140 - 135 + 1 = 6; index 2 is
            // 145 - 140 + 1 = 6.
            int beforeIntersect = Math.min(beforeR + maxWidth, afterL) - Math.max(afterR - maxWidth, beforeL) + 1;
            if (beforeIntersect > 0)
                overlap[0] = beforeIntersect;
            int afterIntersect = Math.min(maxWidth*3/2 + after, afterL) - Math.max(maxWidth/2 + after, beforeL) + 1;
            if (afterIntersect > 0)
                overlap[1] = afterIntersect;
            else{
                afterIntersect = Math.min(after - maxWidth/2, afterL) - Math.max(after - maxWidth*3/2, beforeL) + 1;
                if (afterIntersect > 0)
                    overlap[1] = afterIntersect;
            }

            int after2Intersect = Math.min(maxWidth*5/2 + after, afterL) - Math.max(maxWidth*3/2 + after, beforeL) + 1;
            if (after2Intersect > 0)
                overlap[2] = after2Intersect;
            else{
                after2Intersect = Math.min(after - maxWidth*3/2, afterL) - Math.max(after - maxWidth*5/2, beforeL) + 1;
                if (after2Intersect > 0)
                    overlap[2] = after2Intersect;
            }
        }

        // When overlap wins, a small object set low to the right of its neighbour counts as a
        // separate symbol. It must start below 60% of the left object's height, be larger than 5%
        // of that height on both sides and narrower than 35% of W. At least half of it must lie
        // right of the left object's edge; then index 1 is set one above index 0.
        if (overlap[0] > 0 && overlap[0] >= overlap[1]){
            // a small object lying low right of its neighbour counts as a separate symbol
            if (base != null && neigh != null){
                ImageObject objLeft = base.minX < neigh.minX?base:neigh;
                ImageObject objRight = base.minX >= neigh.minX?base:neigh;

                int refMiddle = objLeft.minY + objLeft.getHeight()*60/100;
                if (objRight.minY > refMiddle){
                    int refSmall = objLeft.getHeight() *5/100;
                    if (objRight.getWidth() > refSmall && objRight.getHeight() > refSmall){
                        int refSmallBox = maxWidth*35/100;
                        if (objRight.getWidth() < refSmallBox){
                            int intersection = objRight.maxX - Math.max(objLeft.maxX, objRight.minX -1);
                            if (!(intersection < 0.50f * objRight.getWidth()))
                            {
                                overlap[1] = overlap[0] + 1;
                            }
                        }
                    }
                }
            }
        }
        return overlap;
    }

    /**
     * Depth-first walk from startPoint at cell (0,0): up is row -1, down row +1, right column +1
     * and left column -1. Each object is placed in the first free cell it reaches. An object that
     * reaches a cell already holding a different object conflicts: it leaves figures, all its
     * pairs are removed from both ends, and it joins toRemove once.
     */
    private static void floodFillLattice(List<Map<ImageObject, ImageObject>> sides, Set<ImageObject> figures, Lattice res, ImageObject startPoint, List<DarkObject> toRemove){
        Deque<Pair<Lattice.LatticeCoord, ImageObject>> stack = new ArrayDeque<Pair<Lattice.LatticeCoord, ImageObject>>(20);
        stack.push(new Pair<Lattice.LatticeCoord, ImageObject>(new Lattice.LatticeCoord(0,0), startPoint));

        Pair<Lattice.LatticeCoord, ImageObject> pair;

        while (!stack.isEmpty()){
            pair = stack.pop();
            ImageObject topObject = pair.second;
            short ir = pair.first.i, jr = pair.first.j;
            Lattice.LatticeCell cell = res.getLatticeCell(ir, jr);
            if (cell != null){
                ImageObject currentObject = cell.getImageObject();
                // Reaching a cell that already holds this same object means the grid closed a loop
                // consistently, and nothing more is done.
                if (currentObject != null){
                    if (currentObject != topObject){
                        figures.remove(topObject);
                        //remove dead pairs
                        for (int dir = 0 ; dir < 4 ; dir++){
                            ImageObject pairObject = sides.get(dir).get(topObject);
                            if (pairObject != null){
                                int antiDirection = 0;
                                if (dir == 0)
                                    antiDirection = 2;
                                else if (dir == 1)
                                    antiDirection = 3;
                                else if (dir == 2)
                                    antiDirection = 0;
                                else
                                    antiDirection = 1;
                                sides.get(antiDirection).remove(pairObject);
                            }
                            sides.get(dir).remove(topObject);
                        }
                        if (topObject instanceof DarkObject && !toRemove.contains(topObject))
                        {
                            toRemove.add((DarkObject) topObject);
                        }
                    }
                    continue;
                }
            }
            // Only objects placed here push their partners, so each component is expanded from
            // placed cells only.
            cell = res.newLatticePoint(ir, jr);
            cell.setImageObject(topObject);
            figures.remove(topObject);
            for (int dir = 0 ; dir < 4 ; dir++){
                if (sides.get(dir).containsKey(topObject)){
                    ImageObject pairObject = sides.get(dir).get(topObject);
                    stack.push(new Pair<Lattice.LatticeCoord, ImageObject>(new Lattice.LatticeCoord(ir + (dir == 0?-1:dir==2?1:0), (dir == 1?1:dir==3?-1:0) + jr), pairObject));
                }
            }
        }
    }

    /**
     * Takes the most common centre distance of up pairs as the vertical pitch and of right pairs
     * as the horizontal one, after smoothing the histogram. If more than 40% of paired objects
     * exceed 1.2 times that step on the same axis, the step is judged too small. Pairs of objects
     * that read poorly in both recognition modes are removed, and the axis is measured again. If
     * it still fails, distances under 1.2 times the step are ignored on a third measure. minDist
     * returns to zero before the next axis.
     */
    private Pixel estimatePixelStep(List<Map<ImageObject, ImageObject>> sides, PreprocessContext ctx) throws ImageProcessingException {
        boolean[] abandone = new boolean[2];
        int minDist = 0;
        int maxX = 0, maxY = 0;
        SparseIntArray rawdist = new SparseIntArray(), hard2SoftDist = new SparseIntArray();

        for (int dir = 0;dir < 2 ; dir++){
            rawdist.clear();
            hard2SoftDist.clear();

            for (Map.Entry<ImageObject, ImageObject> pair : sides.get(dir).entrySet()){
                // Up pairs store the lower object as key, so key minus value is positive; right
                // pairs store the left object as key.
                int dist =  (dir == 0)?pair.getKey().getCenterPointY() - pair.getValue().getCenterPointY():pair.getValue().getCenterPointX() - pair.getKey().getCenterPointX();
                if (dist < minDist)
                    continue;
                rawdist.put(dist, rawdist.get(dist) + 1);
            }

            // histogram of distances smoothed over a 10% window
            for (int i = 0 ; i < rawdist.size() ; i++){
                int key = rawdist.keyAt(i);
                // Each distance sums the raw counts within 10% of it, at least one pixel: 50 sums
                // 45 to 55, and 5 sums 4 to 6.
                int frame = Math.max(1, key * 10/100);
                int tmpKey = key + frame;
                for (int j= key - frame; j <= tmpKey ; j++){
                    hard2SoftDist.put(key, hard2SoftDist.get(key) + rawdist.get(j));
                }
            }

            int soft2Hard = 0, metric = 0;
            // The strictly largest smoothed count wins, so ties keep the smallest distance.
            for (int i = 0 ; i < hard2SoftDist.size() ; i++){
                int value = hard2SoftDist.valueAt(i);
                if (value > metric){
                    soft2Hard = hard2SoftDist.keyAt(i);
                    metric = value;
                }
            }
            if (dir == 0)
                maxY = soft2Hard;
            else
                maxX = soft2Hard;
            int nextMinDist;
            if (minDist == 0){
                nextMinDist = 120*soft2Hard/100;

                Set<ImageObject> goodObjects = new HashSet<ImageObject>();
                Set<ImageObject> badObjects = new HashSet<ImageObject>();
                for (int dir2 = 0;dir2 < 2 ; dir2++){
                    for (Map.Entry<ImageObject, ImageObject> pair : sides.get(dir2).entrySet()){
                        // Sizes follow the axis being measured, heights for vertical and widths
                        // for horizontal, and sets count each object once.
                        int dimension =  (dir == 0)?pair.getKey().getHeight():pair.getKey().getWidth();

                        if (dimension > nextMinDist)
                            goodObjects.add(pair.getKey());
                        else
                            badObjects.add(pair.getKey());

                        dimension =  (dir == 0)?pair.getValue().getHeight():pair.getValue().getWidth();

                        if (dimension > nextMinDist)
                            goodObjects.add(pair.getValue());
                        else
                            badObjects.add(pair.getValue());
                    }
                }
                int badCount = badObjects.size();
                int goodCount = goodObjects.size();
                if (goodCount * 100.0f / (badCount + goodCount) >  40.0f){
                    if (abandone[dir]){
                        // A zero step on the retry cannot define a lower bound, so the axis is
                        // given up with an exception.
                        if (nextMinDist == 0)
                            throw new ImageProcessingException(String.format("Не удалось определить %s шаг", (dir == 0)?"вертикальный":"горизонтальный" ));
                        dir--;//повторяем итерацию
                    }
                    else{
                        // Large objects that reach confidence 52 in neither recognition mode lose
                        // all their pairs at both ends; the axis is then measured again with
                        // minDist left at zero.
                        Map<ImageObject, Pair<Float, Float>> accuracyFastSimple = scoreObjects(goodObjects, ctx);
                        Set<ImageObject> toDrop = new HashSet<ImageObject>();
                        for (Map.Entry<ImageObject, Pair<Float, Float>> en : accuracyFastSimple.entrySet()){
                            if (en.getValue().first < 52.0f && en.getValue().second < 52.0f){
                                toDrop.add(en.getKey());
                            }
                        }
                        for (ImageObject fig : toDrop){
                            for (int qq = 0 ; qq < 4 ; qq++){
                                ImageObject paired1 = sides.get(qq).get(fig);
                                sides.get(qq).remove(fig);
                                if (paired1 != null){
                                    int antiDirection = 0;
                                    if (qq == 0)
                                        antiDirection = 2;
                                    else if (qq == 1)
                                        antiDirection = 3;
                                    else if (qq == 2)
                                        antiDirection = 0;
                                    else
                                        antiDirection = 1;
                                    sides.get(antiDirection).remove(paired1);
                                }
                            }
                        }
                        abandone[dir] = true;
                        dir--;//повторяем итерацию
                        nextMinDist = minDist;
                    }
                }
                else{
                    nextMinDist = minDist;
                }
            }
            else{
                nextMinDist = 0;
            }
            minDist = nextMinDist;
        }
        return new Pixel(maxX, maxY);
    }

    /**
     * Recognizes each object twice with no whitelist, differing only in the fifth argument (0 and
     * 1), and stores both confidences, 0 when nothing is recognized.
     */
    private static Map<ImageObject, Pair<Float, Float>> scoreObjects(Set<ImageObject> goodObjects, PreprocessContext ctx) {
        Map<ImageObject, Pair<Float, Float>> accuracyFastSimple = new HashMap<>();
        for (ImageObject fig : goodObjects){
            RecognizedSymbol sym1 = OcrEngine.recognizeChar(ctx, fig,   null, 0, 0, null);
            RecognizedSymbol sym2 = OcrEngine.recognizeChar(ctx, fig,   null, 0, 1, null);
            Pair<Float, Float> pair = new Pair<Float, Float>(sym1 == null ? 0.0f : sym1.getConfidence(), sym2 == null ? 0.0f : sym2.getConfidence());
            accuracyFastSimple.put(fig, pair);
        }
        return accuracyFastSimple;
    }

    /**
     * Collects 8-connected groups of pixels whose flag is zero after SkeletonPixel.init, using an
     * explicit stack. Each pixel records which directions it has already tried, so the walk
     * resumes where it left off after returning from a neighbour. The static flags and offsets
     * belong to one call at a time and are released at the end. With a context, the buffer and
     * size come from ctx and speck filtering runs afterwards.
     */
    private static List<DarkObject> findDarkObjects(
             byte[] photoSlice,
            int hugeByteWidth,
            int hugeByteHeight, PreprocessContext ctx, boolean include0)  {
        if (ctx!= null){
            photoSlice = ctx.binaryPixels;
            hugeByteWidth = ctx.width;
            hugeByteHeight = ctx.height;
        }
        List<DarkObject> output = new ArrayList<DarkObject>();

        SkeletonPixel.init(photoSlice, hugeByteWidth, hugeByteHeight);
        Deque<SkeletonPixel> minusRes = new ArrayDeque<SkeletonPixel>(1000);
        for (short y2 = 0 ; y2 < hugeByteHeight ; y2++){
            for (short x1 = 0 ; x1 < hugeByteWidth ; x1++){
                if (SkeletonPixel.flags[SkeletonPixel.offsets[y2] + x1] != 0){
                    continue;
                }

                DarkObject obj = new DarkObject();
                obj.saveAllPixels = include0;

                SkeletonPixel pixel = new SkeletonPixel(x1, y2, hugeByteWidth, hugeByteHeight, -61);
                obj.addPixel(x1, y2);
                minusRes.push(pixel);
                // depth first walk over the 8 neighbours, each direction is tried once per pixel
                while (!minusRes.isEmpty()) {
                    pixel = minusRes.peek();
                    int localx = pixel.column;
                    short localy = pixel.row;
                    boolean addNew = false;
                    // Directions are tried clockwise from up: up, up-right, right, down-right,
                    // down, down-left, left, up-left, with bits -128, 64, 32, 16, 8, 4, 2, 1. A
                    // new neighbour is given the bit of the step back to its parent, for example 8
                    // for the pixel above.
                    if ((SkeletonPixel.flags[pixel.index] & -128) == 0){
                        pixel.addFlags(-128);
                        if (SkeletonPixel.flags[SkeletonPixel.offsets[localy - 1] + localx] == 0){
                            SkeletonPixel next = new SkeletonPixel(localx, localy - 1, hugeByteWidth, hugeByteHeight, 8);
                            obj.addPixel(next.column, next.row);
                            minusRes.push(next);
                            addNew = true;
                        }
                    }
                    if (!addNew && (SkeletonPixel.flags[pixel.index] & 64) == 0){
                        pixel.addFlags(64);
                        if (SkeletonPixel.flags[localx + 1 + SkeletonPixel.offsets[localy - 1]] == 0){
                            SkeletonPixel next = new SkeletonPixel(localx + 1, localy - 1, hugeByteWidth, hugeByteHeight, 4);
                            addNew = true;
                            obj.addPixel(next.column, next.row);
                            minusRes.push(next);
                        }
                    }
                    if (!addNew && (SkeletonPixel.flags[pixel.index] & 32) == 0){
                        pixel.addFlags(32);
                        if (SkeletonPixel.flags[localx + 1 + SkeletonPixel.offsets[localy]] == 0){
                            SkeletonPixel next = new SkeletonPixel(localx + 1, localy, hugeByteWidth, hugeByteHeight, 2);
                            addNew = true;
                            obj.addPixel(next.column, next.row);
                            minusRes.push(next);
                        }
                    }
                    if (!addNew && (SkeletonPixel.flags[pixel.index] & 16) == 0){
                        pixel.addFlags(16);
                        if (SkeletonPixel.flags[localx + 1 + SkeletonPixel.offsets[localy + 1]] == 0){
                            SkeletonPixel next = new SkeletonPixel(localx + 1, localy + 1, hugeByteWidth, hugeByteHeight, 1);
                            addNew = true;
                            obj.addPixel(next.column, next.row);
                            minusRes.push(next);
                        }
                    }
                    if (!addNew && (SkeletonPixel.flags[pixel.index] & 8) == 0){
                        pixel.addFlags(8);
                        if (SkeletonPixel.flags[SkeletonPixel.offsets[localy + 1] + localx] == 0){
                            SkeletonPixel next = new SkeletonPixel(localx, localy + 1, hugeByteWidth, hugeByteHeight, -128);
                            obj.addPixel(next.column, next.row);
                            minusRes.push(next);
                            addNew = true;
                        }
                    }
                    if (!addNew && (SkeletonPixel.flags[pixel.index] & 4) == 0){
                        pixel.addFlags(4);
                        if (SkeletonPixel.flags[localx - 1 + SkeletonPixel.offsets[localy + 1]] == 0){
                            SkeletonPixel next = new SkeletonPixel(localx - 1, localy + 1, hugeByteWidth, hugeByteHeight, 64);
                            addNew = true;
                            obj.addPixel(next.column, next.row);
                            minusRes.push(next);
                        }
                    }
                    if (!addNew && (SkeletonPixel.flags[pixel.index] & 2) == 0){
                        pixel.addFlags(2);
                        if (SkeletonPixel.flags[localx - 1 + SkeletonPixel.offsets[localy]] == 0){
                            SkeletonPixel next = new SkeletonPixel(localx - 1, localy, hugeByteWidth, hugeByteHeight, 32);
                            addNew = true;
                            obj.addPixel(next.column, next.row);
                            minusRes.push(next);
                        }
                    }
                    if (!addNew && (SkeletonPixel.flags[pixel.index] & 1) == 0){
                        pixel.addFlags(1);
                        if (SkeletonPixel.flags[localx - 1 + SkeletonPixel.offsets[localy - 1]] == 0){
                            SkeletonPixel next = new SkeletonPixel(localx - 1, localy - 1, hugeByteWidth, hugeByteHeight, 16);
                            addNew = true;
                            obj.addPixel(next.column, next.row);
                            minusRes.push(next);
                        }
                    }
                    // No direction left to try, so the pixel is finished and its parent resumes.
                    if (!addNew)
                        minusRes.pop();
                }
                output.add(obj);
            }
        }
        SkeletonPixel.flags = null;
        SkeletonPixel.offsets = null;
        // Objects at most 3 pixels wide or tall are kept only if some pixel in their box is 0 in
        // edgePixels. Otherwise the box is whitened in binaryPixels and the object dropped, so
        // later searches no longer find it.
        if (ctx != null && ctx.edgePixels != null) {
            // tiny objects without any dark edge pixel are erased as noise
            for (int i = output.size() - 1; i >= 0; i--) {
                DarkObject figure = output.get(i);
                if (figure.getWidth() > 3 && figure.getHeight() > 3)
                    continue;
                boolean hasBrokenEdges = false;
                cycle1:
                for (int k = figure.minX; k <= figure.maxX; k++) {
                    for (int k2 = figure.minY; k2 <= figure.maxY; k2++) {
                        if (ctx.edgePixels[k2 * hugeByteWidth + k] == 0) {
                            hasBrokenEdges = true;
                            break cycle1;
                        }
                    }
                }
                if (!hasBrokenEdges) {
                    for (int k = figure.minX; k <= figure.maxX; k++) {
                        for (int k2 = figure.minY; k2 <= figure.maxY; k2++) {
                            ctx.binaryPixels[k2 * hugeByteWidth + k] = (byte) 255;
                        }
                    }
                    output.remove(i);
                }
            }
            return output;
        }
        else {
            return output;
        }
    }

    /**
     * Thresholds pixels whose label lies from beginScheme to endScheme with one value from
     * combinedThreshold. A softer threshold, 30% of the headroom above it lower, fills
     * softBinPixels: threshold 150 gives 150 - 105 * 30 / 100 = 119. The threshold is stored in
     * binarizeMold for every label in the range, and the return value is the number of pixels
     * below it. Output indexes use the width of bounds, so they match image indexes only when
     * bounds span the full width.
     */
    private static int binarizeRefinement(byte[] preprocessed, byte[] binaryBuffer, int imageWidth, int beginScheme, int endScheme, byte[] binPixels, byte[] softBinPixels, ObjectBounds bounds, Map<Integer, Integer> binarizeMold){
        int darkCount = 0;
        int saturatedThreshold = combinedThreshold(preprocessed, binaryBuffer, imageWidth, beginScheme, endScheme, bounds);
        int softorMaxThreshold = saturatedThreshold - (255 - saturatedThreshold)*30/100;

        for (int j2 =  bounds.minY; j2 <=  bounds.maxY ; j2++){
            for (int i2 = bounds.minX; i2 <=  bounds.maxX ; i2++){
                int idx = i2 + j2* imageWidth;
                int compareScheme = binaryBuffer == null?0:(binaryBuffer[idx] & 255);
                if (compareScheme < beginScheme || compareScheme > endScheme)
                    continue;
                int signwise = (preprocessed[idx] & 255);
                int target = (j2 - bounds.minY)* (bounds.maxX - bounds.minX + 1) + (i2 - bounds.minX);
                binPixels[target] = (signwise >= saturatedThreshold) ? (byte)255 : (byte)0;
                if (softBinPixels != null)
                    softBinPixels[target] = (signwise >= softorMaxThreshold) ? (byte)255 : (byte)0;
                if (signwise < saturatedThreshold)
                    darkCount++;
            }
        }

        for (int schm = beginScheme ; schm <= endScheme ; schm++){
            binarizeMold.put(schm, saturatedThreshold);
        }

        return darkCount;
    }

    // combines maximum entropy, Bhattacharyya and quadratic criteria into one threshold
    private static int combinedThreshold( byte[] imageByte, byte[] binaryBuffer, int imageWidth, int beginScheme, int endScheme, ObjectBounds bounds) {
        // Builds the histogram of the pixels whose label is in range and finds, between the first
        // and last occupied levels, the best threshold under each of three criteria. These are
        // blended according to how close they lie. When the three agree at 100, the extra terms
        // cancel and the result is p1 * 100 + p2 * 100 = 100.
        int NUM_BINS = 256;
        int[] segment = new int[NUM_BINS];
        for (int j = bounds.minY ; j <= bounds.maxY ; j++){
            for (int i = bounds.minX ; i <= bounds.maxX ; i++){
                int idx = i + j*imageWidth;
                int val = binaryBuffer == null ? 0 : binaryBuffer[idx] & 255;
                if (val >= beginScheme && val <= endScheme){
                    segment[imageByte[idx] & 255]++;
                }
            }
        }

        double[] hfinal = new double[NUM_BINS];
        double[] p1 = new double[NUM_BINS];
        double[] p2 = new double[NUM_BINS];
        double[] max = new double[NUM_BINS];

        int totPixels = 0;
        for (int i = 0; i < NUM_BINS; i++) {
            totPixels += segment[i];
        }
        for (int i = 0; i < NUM_BINS; i++) {
            hfinal[i] = (double) segment[i]/totPixels;
        }
        // p1 is the cumulative share of pixels up to each level and p2 the share above it.
        p1[0] = hfinal[0];
        p2[0] = 1 - p1[0];
        for (int i = 1; i < NUM_BINS; i++) {
            p1[i] = p1[i-1] + hfinal[i];
            p2[i] = 1 - p1[i];
        }

        //compute the starting idx by find the first p1 that is not 0;
        int start = 0;
        int end = NUM_BINS - 1;
        for (int i = 0; i < NUM_BINS; i++) {
            // The limit is the double machine epsilon, so levels whose cumulative share is zero up
            // to rounding are skipped.
            if (!(Math.abs(p1[i]) < 2.220446049250313e-16)) {
                start = i;
                break;
            }
        }

        //compute the ending idx by find the first p2 that is not 0;
        for (int i = (NUM_BINS - 1); i >= start; i--) {
            if (!(Math.abs(p2[i]) < 2.220446049250313e-16)) {
                end = i;
                break;
            }
        }

        double[] e1 = new double[NUM_BINS];
        double[] e2 = new double[NUM_BINS];
        int maxE = 0;
        double maxVal = 0.0d;

        //this for loop calculates the maximum entropy and finds the t that is the maximum.
        for (int t = start; t <= end; t++) {
            e1[t] = 0d;
            e2[t] = 0d;
            for (int i = 0; i <= t; i++) {
                if (segment[i] != 0) {
                    e1[t] -= (hfinal[i] / p1[t]) * Math.log((hfinal[i] / p1[t]));
                }
            }
            for (int    i = t + 1; i < NUM_BINS; i++) {
                if (segment[i] != 0) {
                    e2[t] -= (hfinal[i] / p2[t]) * Math.log((hfinal[i] / p2[t]));
                }
            }
            max[t] = e1[t] + e2[t];
            if (maxVal < max[t]) {
                maxVal = max[t];
                maxE = t;
            }
        }

        double[] B = new double[NUM_BINS];
        double[] Bhat = new double[NUM_BINS];
        double BT = 0;
        int maxBT = 0;
        maxVal = 0.0d;
        // Bhattacharyya criterion: twice the log of the product of the two halves' summed square
        // roots of normalized shares, maximized over the levels.
        for (int t = start; t <= end; t++) {
            BT = 0;
            for (int i = 0; i <= t; i++) {
                BT += Math.sqrt((hfinal[i] / p1[t]));
            }
            double Q = 0;
            for (int i = (t + 1); i < NUM_BINS; i++) {
                Q += Math.sqrt((hfinal[i] / p2[t]));
            }
            if (BT * Q > 0) {
                Bhat[t] = Math.log(Q * BT);
            } else {
                Bhat[t] = 0.0d;
            }
            B[t] = Bhat[t] * 2.0;
            if (maxVal < B[t]) {
                maxVal = B[t];
                maxBT = t;
            }
        }

        double[] D = new double[NUM_BINS];
        double[] Dhat = new double[NUM_BINS];
        maxVal = 0.0d;
        double DT = 0;
        int maxD = 0;
        // Quadratic criterion: the negated log of the product of the two halves' summed squared
        // normalized shares, so the flattest split scores highest.
        for (int t = start; t <= end; t++) {
            DT = 0;
            for (int i = 0; i <= t; i++) {
                DT += ((hfinal[i] * hfinal[i]) / (p1[t] * p1[t]));
            }
            double DQ = 0;
            for (int i = t + 1; i < NUM_BINS; i++) {
                DQ += ((hfinal[i] * hfinal[i]) / (p2[t] * p2[t]));
            }
            if (DT * DQ > 0) {
                Dhat[t] = Math.log(DQ * DT);
            } else {
                Dhat[t] = 0.0d;
            }

            D[t] =  Dhat[t] * -1.0;
            if (maxVal < D[t]) {
                maxVal = D[t];
                maxD = t;
            }
        }

        int[] points = {maxE, maxBT, maxD};
        Arrays.sort(points);

        int medianPoint = points[1];
        int lowPoint = points[0];
        int highPoint = points[2];

        int lowWeight, medianWeight, highWeight;

        // When the lower two results agree within 5 and the highest does not, the weights lean to
        // the high one (0, 1, 3). The mirror case leans low (3, 1, 0), and otherwise the median
        // gets double weight.
        if (Math.abs(lowPoint - medianPoint) <= 5) {
            if (Math.abs(medianPoint - highPoint) > 5) {
                lowWeight = 0;
                medianWeight = 1;
                highWeight = 3;
            }
            else {
                lowWeight = 1;
                medianWeight = 2;
                highWeight = 1;
            }
        } else if (Math.abs(medianPoint - highPoint) <= 5) {
            lowWeight = 3;
            medianWeight = 1;
            highWeight = 0;
        }
        else {
            lowWeight = 1;
            medianWeight = 2;
            highWeight = 1;
        }

        // Traced with low 90, median 92, high 130, weights 0, 1, 3, p1[90] = 0.3 and p1[130] =
        // 0.7. The spread is 0.4, and the sum is 92 * 0.1 + 0.3 * 90 + (0.3 + 0.3) * 130 = 9.2 +
        // 27 + 78 = 114.2, truncated to 114.
        double deltaNBV = p1[highPoint] - p1[lowPoint];
        return (int) (medianPoint * 0.25 * deltaNBV * medianWeight + (lowWeight * (0.25 * deltaNBV) + p1[lowPoint]) * lowPoint
                + (highWeight * (deltaNBV * 0.25) + p2[highPoint]) * highPoint);
    }

    /**
     * Turns a byte image into an ARGB bitmap through the shared gray-to-bitmap kernel. A reused
     * bitmap must be width x height, since the kernel writes straight into it. With
     * colorizeValues, every pixel that is not pure white or black gets a hue from its low byte:
     * value 128 becomes hue 180.
     */
    private Bitmap  renderGrayToBitmap( byte[] grayPixels, int width, int height, Bitmap outBitmap, boolean colorizeValues){
        if (outBitmap == null)
            outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Same lazy setup as in preprocess, so previews also work when called from
        // segmentByThreshold on its own.
        if (renderScript == null)
            renderScript = RenderScript.create(context);
        if (grayScaleScript == null)
            grayScaleScript = new ScriptC_grayScaleBmCodec(renderScript);
        Type.Builder tb = new Type.Builder(renderScript, Element.U8(renderScript));
        tb.setX(width);
        tb.setY(height);

        Allocation in = Allocation.createTyped(renderScript, tb.create(), Allocation.USAGE_SCRIPT);
        in.copy2DRangeFrom(0, 0, width, height, grayPixels);
        Allocation out = Allocation.createFromBitmap(renderScript, outBitmap);
        grayScaleScript.forEach_grayScaleToBmp(in, out);
        out.copyTo(outBitmap);
        if (colorizeValues){
            for (int x = 0 ; x < outBitmap.getWidth() ; x++)
                for (int y = 0 ; y < outBitmap.getHeight() ; y++){
                    int value = outBitmap.getPixel(x, y) ;
                    // Pure white and black stay as they are, so only in-between values stand out
                    // in color.
                    if (value == 0xffffffff || value == 0xff000000)
                        continue;
                    value &= 0xff;
                    float[] hsvValue = new float[]{value/256.0f*360f, 1f, 1f};
                    outBitmap.setPixel(x, y, Color.HSVToColor(hsvValue));
                }
        }
        return outBitmap;
    }
}
