/*
 * Keeps channels and preview programs in an in-memory SQLite database, mapping each of two URIs to
 * one table.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.tv.TvContract;
import android.net.Uri;

/**
 * STAND-IN for Android TV's TV provider (authority android.media.tv), which belongs to the host
 * and which Robolectric lacks. It keeps channels and preview programs in an in-memory SQLite
 * database, with only the query, insert and delete calls that TvHomeChannelManager makes.
 */
public class TvProviderStandIn extends ContentProvider {
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] TABLES = {"channels", "preview_programs"};

    static {
        // Only whole-table URIs match, so a single-row URI such as channel/ID throws here, while
        // Android's TV provider accepts it.
        MATCHER.addURI(TvContract.AUTHORITY, "channel", 0);
        MATCHER.addURI(TvContract.AUTHORITY, "preview_program", 1);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT, type TEXT,"
                + " display_name TEXT, description TEXT, app_link_intent_uri TEXT)");
        db.execSQL("CREATE TABLE preview_programs (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
                + " title TEXT, short_description TEXT, type INTEGER, live INTEGER, intent_uri TEXT)");
        return true;
    }

    private String table(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0) throw new IllegalArgumentException("Unknown URI " + uri);
        return TABLES[match];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
