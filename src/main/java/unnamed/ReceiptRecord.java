/*
 * Holds one receipt's image URI, lattice count, UUID, recognition info and error. It is built
 * either from a ReceiptInfo or from raw values, and hashes on the image URI alone.
 */
package unnamed;

import android.net.Uri;

import com.brarorex.app.ReceiptInfo;
import com.brarorex.math.LatticeResolver;

import java.util.UUID;

public final class ReceiptRecord {
	Uri imageUri;
	int latticeCount;
	UUID receiptUuid;
	public ReceiptInfo info;
	public String recognitionError;

    /**
     * The info needs at least one lattice, because the first lattice's image URI is read.
     * latticeCount is set only when the info carries a recognition error; otherwise it stays 0.
     */
    public ReceiptRecord(ReceiptInfo infoObj) {
        this.info = infoObj;
        this.imageUri = infoObj.lattices.get(0).getImageUri();
        if (infoObj.recognitionError != null) {
            this.recognitionError = infoObj.recognitionError;
            if (infoObj.lattices != null && !infoObj.lattices.isEmpty()) {
                this.latticeCount = infoObj.lattices.size();
            }
        }
    }
    
    public ReceiptRecord(Uri imageUri, int latticeCount, UUID uuid) {
        this.imageUri = imageUri;
        this.latticeCount = latticeCount;
        this.receiptUuid = uuid;
    }

    @Override
    public final int hashCode() {
        // Falls back to the identity hash when imageUri is null.
        return 31 + (this.imageUri == null ? super.hashCode(): this.imageUri.hashCode());
    }
}
