/*
 * Frees app storage on a background thread. cleanAsync starts a worker that runs cleanInternal,
 * which adds up the bytes removed from three places: the internal cache and the external cache,
 * both cleared through the recursive cleanDirectory, and old temporary files at the top level of
 * the files directory. Only a positive total is logged, converted to megabytes, and any exception
 * is logged as a warning instead of propagating.
 */
package com.valtedor.tv.siaran;

import android.content.Context;

import java.io.File;

public class StorageOptimizer {
    private static final String TAG = "StorageOptimizer";
    // Umur maksimum fail sementara yang dibenarkan disimpan (24 jam)
    private static final long MAX_TEMP_FILE_AGE = 24L * 60 * 60 * 1000;

    /**
     * Returns at once with no result or completion signal, and each call starts its own worker
     * thread.
     */
    public static void cleanAsync(final Context ctx) {
        if (ctx == null) return;
        Thread t = new Thread(() -> {
            try {
                long deletedBytes = cleanInternal(ctx);
                if (deletedBytes > 0) {
                    // For example, 5,242,880 freed bytes are logged as 5.00 MB.
                    android.util.Log.i(TAG, String.format("Pembersihan cache berjaya: %.2f MB dipadam untuk menjimatkan storan TV.", deletedBytes / (1024.0 * 1024.0)));
                }
            } catch (Exception e) {
                android.util.Log.w(TAG, "Ralat semasa pembersihan storan: " + e.getMessage());
            }
        }, "storage-optimizer-worker");
        t.start();
    }

    private static long cleanInternal(Context ctx) {
        long totalFreed = 0;

        // 1. Bersihkan Cache Dalaman
        File internalCache = ctx.getCacheDir();
        if (internalCache != null && internalCache.exists()) {
            totalFreed += cleanDirectory(internalCache, false);
        }

        // 2. Bersihkan Cache Storan Luar
        File externalCache = ctx.getExternalCacheDir();
        if (externalCache != null && externalCache.exists()) {
            totalFreed += cleanDirectory(externalCache, false);
        }

        // 3. Bersihkan Fail Sementara/EPG lama di direktori fail dalaman
        File filesDir = ctx.getFilesDir();
        if (filesDir != null && filesDir.exists()) {
            // Only the top level of filesDir is scanned. A file there is deleted only when its
            // name ends in .tmp or starts with epg_temp_ and it is also older than 24 hours.
            File[] tempFiles = filesDir.listFiles();
            if (tempFiles != null) {
                long now = System.currentTimeMillis();
                for (File f : tempFiles) {
                    String name = f.getName();
                    // Fail sementara/EPG lama akan dipadam jika berusia melebihi 24 jam
                    boolean isTempEpg = name.endsWith(".tmp") || name.startsWith("epg_temp_");
                    if (isTempEpg && now - f.lastModified() > MAX_TEMP_FILE_AGE) {
                        long fileSize = f.length();
                        // The size is read before deleting, and it is counted only when the delete
                        // succeeds.
                        if (f.delete()) {
                            totalFreed += fileSize;
                        }
                    }
                }
            }
        }

        return totalFreed;
    }

    /**
     * Deletes every .apk, .download or .tmp file regardless of age, and any other file older than
     * 24 hours, recursing into subdirectories. It empties directories but never removes them.
     * Names are lower-cased first, so UPDATE.APK also matches.
     */
    private static long cleanDirectory(File dir, boolean onlyApk) {
        File[] files = dir.listFiles();
        // listFiles gives null for an unreadable directory or an I/O error; that directory then
        // counts as zero bytes freed.
        if (files == null) return 0;
        long total = 0;
        long now = System.currentTimeMillis();
        for (File f : files) {
            if (f.isDirectory()) {
                // Elakkan memadamkan folder logo dalaman walau apa pun keadaan
                if ("team_badges".equalsIgnoreCase(f.getName())) {
                    continue;
                }
                total += cleanDirectory(f, false);
            } else {
                String name = f.getName().toLowerCase();
                boolean isOld = now - f.lastModified() > MAX_TEMP_FILE_AGE;
                boolean isApk = name.endsWith(".apk") || name.endsWith(".download");
                boolean isTemp = name.endsWith(".tmp");

                // Delete APK/download files, temp files and any file older than 24 hours
                if (isApk || isTemp || isOld) {
                    long size = f.length();
                    if (f.delete()) {
                        total += size;
                    }
                }
            }
        }
        return total;
    }
}
