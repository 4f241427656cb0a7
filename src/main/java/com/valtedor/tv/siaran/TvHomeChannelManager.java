/*
 * Publishes upcoming matches as preview programs on the Android TV home screen. updateTvChannels
 * first checks for a leanback device. Then, on a new thread, it gets this app's preview channel id
 * from getOrCreateChannel, deletes every program in that channel and inserts at most ten new ones.
 * Each refresh therefore replaces the channel's contents instead of merging into them. All
 * failures are only logged.
 */
package com.valtedor.tv.siaran;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.tv.TvContract;

import java.util.List;

public class TvHomeChannelManager {
    private static final String TAG = "TvHomeChannelManager";
    private static final String CHANNEL_NAME = "Siaran Bola & Sukan LIVE";

    public static void updateTvChannels(final Context ctx, final List<MatchItem> matches) {
        // A null or empty list returns before any provider call, so the programs from the previous
        // refresh stay on the home screen.
        if (ctx == null || matches == null || matches.isEmpty()) return;

        // Periksa sama ada peranti berjalan pada Android TV (Leanback)
        if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            return;
        }

        new Thread(() -> {
            try {
                long channelId = getOrCreateChannel(ctx);
                // getOrCreateChannel returns -1 on any failure, which this check catches.
                if (channelId <= 0) {
                    android.util.Log.w(TAG, "Gagal mendapatkan atau mencipta Leanback Preview Channel ID.");
                    return;
                }

                // Padam rancangan lama dalam channel ini
                ctx.getContentResolver().delete(TvContract.PreviewPrograms.CONTENT_URI, "channel_id=?", new String[]{String.valueOf(channelId)});

                int addedCount = 0;

                for (MatchItem match : matches) {
                    // Langkau perlawanan yang tamat atau bermula tanpa siaran Malaysia (maksimum 10 perlawanan di Home)
                    if (match.hasEnded() || (match.hasStarted() && !match.hasMalaysianBroadcast())) continue;
                    if (addedCount >= 10) break;

                    ContentValues values = new ContentValues();
                    values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
                    values.put(TvContract.PreviewPrograms.COLUMN_TITLE, match.getTitle());
                    values.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, match.getChannels() + " • " + match.getTime());
                    values.put(TvContract.PreviewPrograms.COLUMN_TYPE, TvContract.PreviewPrograms.TYPE_CLIP);
                    values.put(TvContract.PreviewPrograms.COLUMN_LIVE, match.isLive() ? 1 : 0);
                    
                    // Pautan ke skrin utama aplikasi
                    Intent intent = new Intent(ctx, MainActivity.class);
                    // The intent is stored as an intent-scheme URI string so that the launcher can
                    // start MainActivity when the program is selected.
                    values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME));

                    ctx.getContentResolver().insert(TvContract.PreviewPrograms.CONTENT_URI, values);
                    addedCount++;
                }

                android.util.Log.i(TAG, "Berjaya mengemas kini " + addedCount + " siaran ke Android TV Home Channels.");
            } catch (Exception e) {
                android.util.Log.w(TAG, "Ralat mengemas kini Leanback Channels: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Returns the _ID of the first channel row whose package name is this app's. If no row is
     * found or the query fails, it inserts a new preview channel and returns its id, or -1 if that
     * insert also fails.
     */
    private static long getOrCreateChannel(Context ctx) {
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(
                    TvContract.Channels.CONTENT_URI,
                    new String[]{TvContract.Channels._ID, TvContract.Channels.COLUMN_DISPLAY_NAME},
                    TvContract.Channels.COLUMN_PACKAGE_NAME + "=?",
                    new String[]{ctx.getPackageName()},
                    null
            );

            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndexOrThrow(TvContract.Channels._ID));
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "Ralat query TvContract.Channels: " + e.getMessage());
        } finally {
            if (cursor != null) {
                // The finally block closes the cursor even when the row id is returned from inside
                // the try.
                cursor.close();
            }
        }

        // Cipta Channel baharu
        try {
            ContentValues values = new ContentValues();
            values.put(TvContract.Channels.COLUMN_PACKAGE_NAME, ctx.getPackageName());
            values.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW);
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, CHANNEL_NAME);
            values.put(TvContract.Channels.COLUMN_DESCRIPTION, "Jadual Siaran Langsung Bola & Sukan Malaysia");
            
            Intent intent = new Intent(ctx, MainActivity.class);
            values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME));

            android.net.Uri channelUri = ctx.getContentResolver().insert(TvContract.Channels.CONTENT_URI, values);
            if (channelUri != null) {
                long channelId = ContentUris.parseId(channelUri);
                // Asks the system to show the new channel on the home screen; this request is made
                // only when the channel is created.
                TvContract.requestChannelBrowsable(ctx, channelId);
                return channelId;
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "Ralat mencipta saluran baharu: " + e.getMessage());
        }

        return -1;
    }
}
