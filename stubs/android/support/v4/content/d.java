package android.support.v4.content;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stand-in for the support library's CursorLoader, under the obfuscated name the code imports:
 * the platform's CursorLoader over a content URI, reloading when its content changes.
 */
public class d extends Loader<Cursor> {
    public d(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs) {
        super(new CursorLoader(context, uri, projection, selection, selectionArgs, null));
    }
}
