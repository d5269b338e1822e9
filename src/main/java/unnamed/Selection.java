package unnamed;

import com.brarorex.app.ReceiptEditImageFragment;
import com.brarorex.app.ReceiptInfo.Item;
import com.brarorex.math.RecognizedFeature;

/**
 * What is selected on the markup image: a feature (with, in link mode, the feature it would be
 * joined to and the bounds of its drag handles in stacked-image pixels) or an item border.
 */
public class Selection {
	public RecognizedFeature feature, otherFeature;
	public Item item;
	public boolean isStart, active, dragging;
	public int leftX, rightX, leftTop, rightTop, leftBottom, rightBottom, dragMin, dragMax;

	public Selection(ReceiptEditImageFragment fragment, byte b) {
	}
}
