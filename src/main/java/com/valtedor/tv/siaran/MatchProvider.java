/*
 * Exposes the upcoming match list to other apps as a read-only content provider. Every query
 * builds a fresh MatrixCursor from MatchData and skips matches whose hasEnded reports true.
 * Insert, delete and update change nothing. onCreate starts EpgSyncManager with the application
 * context whenever a context is available.
 */
package com.valtedor.tv.siaran;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;

public class MatchProvider extends ContentProvider {

    public static final String AUTHORITY = "com.valtedor.tv.siaran.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/matches");

    public static final String COL_ID = "_id";
    public static final String COL_TITLE = "title";
    public static final String COL_TIME = "time";
    public static final String COL_CATEGORY = "category";
    public static final String COL_BADGE = "badge";
    public static final String COL_COLOR = "color";
    public static final String COL_CHANNELS = "channels";
    public static final String COL_DATE = "date";
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_IS_LIVE = "is_live";

    /**
     * The order here must match the value array passed to addRow in query, because MatrixCursor
     * maps row values to columns by position.
     */
    public static final String[] ALL_COLUMNS = {
            COL_ID,
            COL_TITLE,
            COL_TIME,
            COL_CATEGORY,
            COL_BADGE,
            COL_COLOR,
            COL_CHANNELS,
            COL_DATE,
            COL_TIMESTAMP,
            COL_IS_LIVE
    };

    @Override
    public boolean onCreate() {
        if (getContext() != null) {
            EpgSyncManager.startSync(getContext().getApplicationContext());
        }
        // Returns true so the provider counts as loaded even when the context is null and the sync
        // start is skipped.
        return true;
    }

    /**
     * Ignores the URI, projection, selection, selection arguments and sort order, so every call
     * returns all ten columns in list order.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(ALL_COLUMNS);
        List<MatchItem> matches = MatchData.getMatches(getContext());

        for (MatchItem match : matches) {
            if (match.hasEnded()) continue;

            cursor.addRow(new Object[]{
                    match.getId(),
                    match.getTitle(),
                    match.getTime(),
                    match.getCategory(),
                    match.getBadge(),
                    match.getColor(),
                    match.getChannels(),
                    match.getDate(),
                    match.getTimestamp(),
                    match.isLive() ? 1 : 0
            });
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Builds a directory MIME type, which here is
        // "vnd.android.cursor.dir/vnd.com.valtedor.tv.siaran.provider.matches".
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".matches";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are not supported, so insert returns null to say no row was inserted.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
