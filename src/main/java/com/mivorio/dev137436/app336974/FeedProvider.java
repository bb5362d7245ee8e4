/*
 * Maps the channels and items URIs, and their numeric row forms, to the two tables. A row URI
 * narrows the caller's selection with "_id = ?" and appends the row id to the arguments. Each
 * write that changes rows notifies the table URI. Cursors are registered on that same URI, so a
 * change to any row refreshes every open cursor on the table. Channel inserts are de-duplicated by
 * link.
 */
package com.mivorio.dev137436.app336974;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;

/**
 * Holds the channels and their videos in a SQLite database. Inserting a channel whose link is
 * stored already gives that channel's URI; observers of a table are told of each change.
 */
public class FeedProvider extends SQLiteContentProvider {
    /**
     * Codes 2 and 4 name a single row by id, and isRow tests for exactly those two codes.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL = 2;
    private static final int ITEMS = 3;
    private static final int ITEM = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(FeedContract.AUTHORITY, "channels", CHANNELS);
        // "#" matches only digits, so a URI such as channels/abc matches nothing and table()
        // throws IllegalArgumentException.
        MATCHER.addURI(FeedContract.AUTHORITY, "channels/#", CHANNEL);
        MATCHER.addURI(FeedContract.AUTHORITY, "items", ITEMS);
        MATCHER.addURI(FeedContract.AUTHORITY, "items/#", ITEM);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The database file is opened lazily on the first getReadableDatabase or
        // getWritableDatabase call, so the tables are only created then.
        helper = new SQLiteOpenHelper(getContext(), "feed.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Because link is UNIQUE, a plain insert of an existing link would fail, which is
                // why insert() looks the link up first.
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
                        + "link TEXT UNIQUE, last_update TEXT)");
                db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, "
                        + "title TEXT, video_id TEXT, description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table a URI names. */
    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
            case CHANNEL:
                return "channels";
            case ITEMS:
            case ITEM:
                return "items";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static boolean isRow(Uri uri) {
        int match = MATCHER.match(uri);
        return match == CHANNEL || match == ITEM;
    }

    /** The selection, narrowed to the row when the URI names one. */
    private static String selection(Uri uri, String selection) {
        if (!isRow(uri)) {
            return selection;
        }
        // For example, selection "title = ?" on channels/7 becomes "(title = ?) AND _id = ?". The
        // parentheses keep an OR in the caller's selection from bypassing the id check.
        return selection == null || selection.isEmpty() ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    /** The selection's arguments, with the row's id when the URI names one. */
    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        if (!isRow(uri)) {
            return selectionArgs;
        }
        // The copy is one longer than the caller's array, which stays unchanged, and the id goes
        // last to match the trailing "_id = ?". For example, ["x"] on items/12 becomes ["x",
        // "12"].
        String[] args = selectionArgs != null ? Arrays.copyOf(selectionArgs, selectionArgs.length + 1) : new String[1];
        args[args.length - 1] = uri.getLastPathSegment();
        return args;
    }

    /** The URI of the whole table, which observers of the table and its rows are told of. */
    private static Uri tableUri(Uri uri) {
        // Row URIs map to their table URI, so observers only ever need to watch the two table
        // URIs.
        return "channels".equals(table(uri)) ? FeedContract.Channels.CONTENT_URI : FeedContract.Items.CONTENT_URI;
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        context.getContentResolver().notifyChange(tableUri(uri), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection(uri, selection),
                selectionArgs(uri, selectionArgs), null, null, sortOrder);
        // The cursor watches the table URI, so it is told of changes to any of the table's rows.
        cursor.setNotificationUri(getContext().getContentResolver(), tableUri(uri));
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        if ("channels".equals(table) && values.containsKey("link")) {
            // IFNULL turns "no matching row" into -1 rather than a null result. An existing link
            // returns that channel's URI without inserting or notifying, and the other values are
            // dropped.
            long existing = DatabaseUtils.longForQuery(db,
                    "SELECT IFNULL(MAX(_id), -1) FROM channels WHERE link = ?", new String[]{values.getAsString("link")});
            if (existing != -1) {
                return ContentUris.withAppendedId(FeedContract.Channels.CONTENT_URI, existing);
            }
        }
        // db.insert returns -1 on failure such as a constraint conflict; null is then returned and
        // nobody is notified.
        long id = db.insert(table, null, values);
        if (id == -1) {
            return null;
        }
        notifyChange(uri);
        // The URI is built from the table URI, so an insert through a row URI still yields
        // items/<new id> or channels/<new id>.
        return ContentUris.withAppendedId(tableUri(uri), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, selection(uri, selection),
                selectionArgs(uri, selectionArgs));
        // Observers are notified only when at least one row actually changed.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), selection(uri, selection),
                selectionArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // For example, channels/3 gives
        // "vnd.android.cursor.item/vnd.com.mivorio.dev137436.app336974.feed.channels".
        String kind = isRow(uri) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/";
        return kind + "vnd." + FeedContract.AUTHORITY + "." + table(uri);
    }
}
