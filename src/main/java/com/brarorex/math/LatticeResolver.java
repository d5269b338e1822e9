/*
 * Keeps a Lattice reachable through its UUID and the picture URI it belongs to, so a resolver can
 * be serialized while the lattice itself is stored elsewhere. saveLatticeToDB writes a lattice as
 * a serialized ".lt" file in the database directory and records its id in the pics-to-process row
 * that matches the picture URI and receipt. get() returns a directly held lattice, else one cached
 * in the shared static map, else reads the file through loadLatticeFromDB, which caches it and
 * copies the image size and rotation into the resolver. unloadLattices empties that shared cache,
 * so later get() calls read from disk again.
 */
package com.brarorex.math;

import android.content.Context;
import android.net.Uri;

import com.brarorex.app.BraroRexApp;
import com.brarorex.app.Util;
import com.brarorex.app.db.DBHelper;
import com.brarorex.app.db.picstoprocess.PicsToProcessContentValues;
import com.brarorex.app.db.picstoprocess.PicsToProcessCursor;
import com.brarorex.app.db.picstoprocess.PicsToProcessSelection;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class LatticeResolver implements Serializable {

	private static String sDBDir;

	static final long serialVersionUID = 10112014L;
	/**
	 * Static cache shared by all resolvers, so it is never serialized; only loadLatticeFromDB
	 * fills it.
	 */
	private transient static Map<UUID, Lattice> latticesById = new HashMap<UUID, Lattice>();
	public UUID latticeId;
	private String imageUriString;
	/**
	 * -1 means the image metadata is not known yet; wrap or a successful load sets it.
	 */
	private int imageRotation = -1;
	private int imageWidth = -1;
	private int imageHeight = -1;

	/**
	 * Transient, so a deserialized resolver has this null, and get() then falls back to the cache
	 * or the file.
	 */
	private transient Lattice latticeRef;

	private LatticeResolver() {
	}

	/**
	 * The resolver gets only the image URI; latticeId stays null.
	 */
	public static LatticeResolver newEmptyInstanceWithOnePic(Uri picPath) {
		LatticeResolver latticeResolver = new LatticeResolver();
		latticeResolver.imageUriString = picPath.toString();
		return latticeResolver;
	}

	public static LatticeResolver wrap(Lattice lattice) {
		LatticeResolver resolver = new LatticeResolver();
		resolver.latticeRef = lattice;
		resolver.latticeId = lattice.latticeId;
		resolver.imageUriString = lattice.imageUriString;
		resolver.imageRotation = lattice.imageRotation;
		resolver.imageWidth = lattice.imageWidth;
		resolver.imageHeight = lattice.imageHeight;
		return resolver;
	}

	/**
	 * Each element is resolved through get(), so this may read lattice files from disk, and it
	 * adds a null entry when a load finds nothing.
	 */
	public static List<Lattice> unwrapList( List<LatticeResolver> latticeResolvers ){
		List<Lattice> lattices = new ArrayList<Lattice>();
		for( LatticeResolver resolver: latticeResolvers ){
			lattices.add( resolver.get() );
		}
		return lattices;
	}

	/**
	 * Scans the rows for this picture URI and stops at the first one whose receipt id matches.
	 * Returns null when no row matches or the matching row has no lattice id yet.
	 */
	public static LatticeResolver getResolverForPic(Context context, UUID receiptId, Uri picUri) {
        LatticeResolver latticeResolver = null;
        PicsToProcessCursor pics = new PicsToProcessSelection().fileUri(picUri.toString()).query(BraroRexApp.mContext.getContentResolver());
        try {
            while (pics.moveToNext()) {
                if (Util.convertByteArrayToUUID(pics.getReceiptId()).equals(receiptId)) {
                    byte[] latticeIdBytes = pics.getLatticeId();
                    if (latticeIdBytes != null) {
                        UUID latticeId = Util.convertByteArrayToUUID(latticeIdBytes);
                        latticeResolver = new LatticeResolver();
                        latticeResolver.latticeId = latticeId;
                        latticeResolver.imageUriString = picUri.toString();
                    }
                    break;
                }
            }
        }finally {
            pics.close();
        }
        return latticeResolver;
	}

	/**
	 * Finds the row for the lattice's image URI and this receipt; if several rows match, the last
	 * one's id wins. It then writes the file <dbDir><latticeId>.lt and stores the id in that row.
	 * Any failure, including checked I/O errors, is rethrown unchecked through sneakyThrow.
	 */
	public static void saveLatticeToDB(Context context, UUID receiptId, Lattice lattice) {
		int recordsChanged = 0;
		try {
			long targetId = -1;
            PicsToProcessCursor pics = new PicsToProcessSelection().fileUri(lattice.imageUriString).query(BraroRexApp.mContext.getContentResolver());
            try {
                while (pics.moveToNext()) {
                    if (receiptId.equals(Util.convertByteArrayToUUID(pics.getReceiptId()))) {
                        targetId = pics.getId();
                    }
                }
            }
            finally {
                pics.close();
            }
			// With no matching row, nothing is written.
			if (targetId == -1)
				throw new Exception(
						"Не удалось сохранить построчное распознавание в базу данных - отсутствует необходимая запись");
				String dbPath = getDBDir();
				FileOutputStream fos = new FileOutputStream(dbPath
						+ lattice.latticeId.toString() + ".lt");
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(lattice);
				oos.flush();
				oos.close();
				PicsToProcessContentValues values = new PicsToProcessContentValues();
				values.putLatticeId(Util.convertUUIDToByteArray(lattice.latticeId));
				// The row is updated only after the file has been written and closed.
				recordsChanged = values.update(BraroRexApp.mContext.getContentResolver(), new PicsToProcessSelection().id(targetId));
				Object[] logArgs = {lattice.latticeId.toString(), lattice.toString(), recordsChanged};

		} catch (Throwable e) {
			throw LatticeResolver.<RuntimeException>sneakyThrow(e);
		}

	}

	/**
	 * Computed once from the database file's path. getFullPath keeps the trailing separator, which
	 * the ".lt" file paths rely on when they append the id directly.
	 */
	public static String getDBDir() {
		if (sDBDir==null){
			String path = DBHelper
					.getInstance(BraroRexApp.mContext).getReadableDatabase()
					.getPath();
			sDBDir = FilenameUtils.getFullPath(path);
		}
		return sDBDir;
	}

	/**
	 * Returns null when the lattice is not in memory and loadLatticeFromDB finds no matching row
	 * or fails to read the file.
	 */
	public Lattice get() {
		if (this.latticeRef != null) {
			return this.latticeRef;
		} else {
			Lattice latticeFromMemory = latticesById.get(latticeId);
			if (latticeFromMemory == null) {
				String.format("Resolver [%s], загружаем решетку из базы", this.toString());
				return loadLatticeFromDB();
			} else {
				return latticeFromMemory;
			}
		}
	}

	/**
	 * True only for lattices in the static cache; a lattice held through wrap does not count.
	 */
	public boolean isLatticeLoaded(){
		return latticesById.containsKey(this.latticeId);
	}

	/**
	 * Scans only rows for this image URI; a row matches when its stored lattice id equals this
	 * resolver's. Any exception is printed and the method returns null.
	 */
	private Lattice loadLatticeFromDB() {
        PicsToProcessCursor pics = new PicsToProcessSelection().fileUri(imageUriString).query(BraroRexApp.mContext.getContentResolver());
        try {
            while (pics.moveToNext()) {
				UUID picLatticeId = null;
				byte[] picLatticeIdBytes = pics.getLatticeId();
				if (picLatticeIdBytes != null){
					picLatticeId = Util.convertByteArrayToUUID(picLatticeIdBytes);
				}

                if (latticeId.equals(picLatticeId)) {
                    String dbPath = getDBDir();
                    FileInputStream fis = new FileInputStream(dbPath + picLatticeId.toString() + ".lt");
                    Lattice lattice;
                    try {
                        ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis));
                        lattice = (Lattice) ois.readObject();
                    } finally {
                        fis.close();
                    }
                    // Cached, so later resolvers with the same id skip the file read.
                    latticesById.put(picLatticeId, lattice);
                    imageHeight = lattice.imageHeight;
                    imageWidth = lattice.imageWidth;
                    imageRotation = lattice.imageRotation;
                    return lattice;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        finally {
            pics.close();
        }
		return null;
	}

    public Uri getImageUri(){
        if (imageUriString!=null && !imageUriString.isEmpty()){
            return Uri.parse(imageUriString);
        }else{
            return null;
        }
    }
	public int getImageRotation() {
		return imageRotation;
	}

	public int getImageWidth() {
		return imageWidth;

	}

	public int getImageHeight() {
		return imageHeight;
	}

	/**
	 * Clears the cache for every resolver; lattices held in latticeRef stay reachable.
	 */
	public static void unloadLattices(){
		latticesById.clear();
		System.gc();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((latticeId == null) ? 0 : latticeId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LatticeResolver other = (LatticeResolver) obj;
		if (latticeId == null) {
			if (other.latticeId != null)
				return false;
		} else if (!latticeId.equals(other.latticeId))
			return false;
		return true;
	}

	// rethrows any throwable, including checked ones, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
