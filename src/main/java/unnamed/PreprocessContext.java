package unnamed;

import com.brarorex.math.ImagePreprocessor;

import java.util.HashMap;
import java.util.Map;

/**
 * The buffers of one preprocessing run, all width x height, row by row. binaryPixels holds 0
 * for dark and 255 for light; labelPixels the background level of each pixel, which cache maps to
 * the binarization threshold of its range. rotation is 1 once the image was turned 90 degrees.
 */
public final class PreprocessContext {
    public int width, height, rotation;
    public byte[] grayPixels, labelPixels, edgePixels, binaryPixels, thinnedPixels;
    public Map<Integer, Integer> cache = new HashMap<Integer, Integer>();

    public PreprocessContext(ImagePreprocessor preprocessor) {
    }
}
