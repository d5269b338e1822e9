package unnamed;

import android.graphics.Bitmap;

import com.brarorex.math.Lattice;

/**
 * What preprocessing returns: the binary preview, the lattice and the buffers' context.
 */
public final class RecognitionState {
    public Bitmap bitmap;
    public int index;
    public Lattice lattice;
    public PreprocessContext buffers;
    public ImageInfo imageInfo;

    /**
     * The image as the lattice sees it: rotation 1 when it was turned 90 degrees clockwise, 0
     * otherwise, and the size after that turn.
     */
    public static final class ImageInfo {
        public final int rotation, width, height;

        public ImageInfo(PreprocessContext ctx) {
            rotation = ctx.rotation;
            width = ctx.width;
            height = ctx.height;
        }
    }
}
