package android.support.v4.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stand-in for the support library's CursorLoader: the platform's CursorLoader over a content URI,
 * reloading when its content changes.
 */
public class CursorLoader extends Loader<Cursor> {
    public CursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        super(new android.content.CursorLoader(context, uri, projection, selection, selectionArgs, sortOrder));
    }
}
