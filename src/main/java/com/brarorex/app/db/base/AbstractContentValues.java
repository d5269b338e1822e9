/*
 * Holds one row's column values and inserts them at the URI each subclass returns from uri();
 * values() hands back the same mutable instance.
 */
package com.brarorex.app.db.base;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

public abstract class AbstractContentValues {
    protected ContentValues mContentValues = new ContentValues();

    public ContentValues values() {
        return mContentValues;
    }

    public abstract Uri uri();

    public Uri insert(ContentResolver resolver) {
        return resolver.insert(uri(), values());
    }


}
