/*
 * Supplies the broadcast list from the first non-empty of four sources: an in-memory list, the
 * cached sync result, a bundled JSON asset and a built-in list, each passed through
 * UpcomingEventManager.mergeWithEpg before return. Cache and asset results are copied into the
 * in-memory list, so later calls reuse them, while the built-in list is not stored and is rebuilt
 * on each call that reaches it. setDynamicMatches replaces the in-memory list and notifies
 * MatchProvider.CONTENT_URI, which the main screen's observer listens on.
 */
package com.valtedor.tv.siaran;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchData {
    private static final String TAG = "MatchData";
    // Senarai dinamik yang menyimpan hasil terbaharu sinkronisasi EPG dalam ingatan
    private static final List<MatchItem> dynamicList = new ArrayList<>();

    /**
     * A null list empties the store, so the next getMatches falls back to cache, assets or
     * built-in data; the notification follows the swap so observers that re-read see the new data,
     * and with a null context none is sent.
     */
    public static synchronized void setDynamicMatches(Context context, List<MatchItem> matches) {
        dynamicList.clear();
        if (matches != null) {
            dynamicList.addAll(matches);
        }
        // Beritahu pemerhati pembekal bahawa data telah berubah
        if (context != null) {
            try {
                context.getContentResolver().notifyChange(MatchProvider.CONTENT_URI, null);
            } catch (Exception ignored) {
            }
        }
    }

    public static synchronized List<MatchItem> getMatches(Context context) {
        // 1. Utamakan senarai dinamik terbaharu dalam ingatan
        if (!dynamicList.isEmpty()) {
            // A copy is passed, so any change the merge makes to its list does not reach the
            // stored one.
            return UpcomingEventManager.mergeWithEpg(context, new ArrayList<>(dynamicList));
        }

        // 2. Fallback: Cuba muat hasil sinkronisasi yang dicache
        if (context != null) {
            List<MatchItem> cached = EpgSyncManager.loadCachedMatches(context);
            if (!cached.isEmpty()) {
                // The store is empty at this point, so addAll fills it with the cache and later
                // calls return from step 1.
                dynamicList.addAll(cached);
                return UpcomingEventManager.mergeWithEpg(context, new ArrayList<>(dynamicList));
            }

            // 3. Fallback kedua: Muat fail initial_epg.json dari assets tanpa internet
            List<MatchItem> assetMatches = loadFromAssets(context);
            if (!assetMatches.isEmpty()) {
                dynamicList.addAll(assetMatches);
                return UpcomingEventManager.mergeWithEpg(context, new ArrayList<>(dynamicList));
            }
        }

        // 4. Fallback ketiga terakhir: Senarai statik dalaman
        return UpcomingEventManager.mergeWithEpg(context, getFallbackMatches());
    }

    /**
     * With no context, steps 2 and 3 are skipped: the result is the in-memory list if it is
     * non-empty, otherwise the built-in list.
     */
    public static List<MatchItem> getMatches() {
        return getMatches(null);
    }

    /**
     * Returns an empty list when the asset is missing, empty or unreadable; if parsing fails
     * partway, the entries added before the failure are kept.
     */
    private static List<MatchItem> loadFromAssets(Context context) {
        List<MatchItem> list = new ArrayList<>();
        try {
            InputStream is = context.getAssets().open("initial_epg.json");
            // The buffer is sized from available() and filled with a single read; zero or fewer
            // bytes read returns the empty list.
            int size = is.available();
            byte[] buffer = new byte[size];
            int bytesRead = is.read(buffer);
            is.close();

            if (bytesRead <= 0) return list;

            String json = new String(buffer, StandardCharsets.UTF_8);
            JSONArray array = new JSONArray(json);
            long now = System.currentTimeMillis();

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);

                // Title and channels are joined and lowercased with Locale.US, so every keyword
                // check below is case-insensitive.
                String searchText = (obj.optString("title") + " " + obj.optString("channels")).toLowerCase(Locale.US);
                
                // Tapis buang berita Tamil/Mandarin/Iban, slot Nadi, Prime Talk dan Pre-Show / Post-Show
                if (searchText.contains("tamil news") || searchText.contains("berita tamil") || searchText.contains("seithigal") || searchText.contains("seithi") || (searchText.contains("tamil") && (searchText.contains("news") || searchText.contains("berita"))) ||
                    searchText.contains("mandarin news") || searchText.contains("berita mandarin") || searchText.contains("re bao") || searchText.contains("hua yu") || searchText.contains("huayu") || (searchText.contains("mandarin") && (searchText.contains("news") || searchText.contains("berita"))) ||
                    searchText.contains("berita iban") || searchText.contains("iban news") || (searchText.contains("iban") && (searchText.contains("berita") || searchText.contains("tvs"))) ||
                    searchText.contains("preshow") || searchText.contains("pre-show") || searchText.contains("pre show") || searchText.contains("pre match") ||
                    searchText.contains("pre-match") || searchText.contains("postshow") || searchText.contains("post-show") || searchText.contains("post show") ||
                    searchText.contains("post match") || searchText.contains("post-match") || searchText.contains("prime talk") || searchText.contains("nadi arena") ||
                    searchText.contains("nadi weekend") || searchText.contains("nadi world") || searchText.contains("nadi bola") || searchText.matches(".*\\bnadi\\b.*")) {
                    // Any match drops the entry before the category and time checks; the
                    // whole-word pattern \bnadi\b matches nadi as a separate word but not inside a
                    // longer word such as nadia.
                    continue;
                }
                // These start from the JSON values and are rewritten by the first matching rule
                // below; the cricket and interupsi rules apply only when the JSON category is BOLA
                // SEPAK.
                String category = obj.optString("category");
                String badge = obj.optString("badge");
                String color = obj.optString("color");

                // Kemaskini kategori secara dinamik mengikut kata kunci
                if (searchText.contains("bernama news") || searchText.contains("tvs tengah") ||
                    searchText.contains("tengahari") || searchText.contains("sana sini")) {
                    category = "BERITA";
                    badge = "📰 BERITA";
                    color = "#0288D1";
                } else if (searchText.contains("easl")) {
                    category = "BOLA KERANJANG";
                    badge = "🏀 BOLA KERANJANG";
                    color = "#FF9800";
                } else if ("BOLA SEPAK".equalsIgnoreCase(category) &&
                    (searchText.contains("cricbuzz") || searchText.contains("t20") ||
                     searchText.matches(".*\\bodi\\b.*") || searchText.contains("cricket") ||
                     searchText.contains("kriket") || searchText.contains("pycl"))) {
                    category = "SUKAN LIVE";
                    badge = "📺 SUKAN LIVE";
                    color = "#00E5FF";
                } else if ("BOLA SEPAK".equalsIgnoreCase(category) && searchText.contains("interupsi")) {
                    category = "BUAL BICARA";
                    badge = "🎙️ BUAL BICARA";
                    color = "#AB47BC";
                }
                // A missing timestamp gives 0 and a missing stop gives start plus 150 minutes;
                // with both missing, stop is 9,000,000 ms after the epoch, earlier than now, so
                // the entry is skipped below.
                long startMs = obj.optLong("timestamp", 0);
                long stopMs = obj.optLong("stop_timestamp", startMs + (150L * 60L * 1000L));

                // Tapis: Abaikan program yang telah berakhir sepenuhnya
                if (now > stopMs) continue;

                // Live means now lies between start and stop inclusive; the check above has
                // already dropped entries whose stop is earlier than now.
                boolean isLive = (now >= startMs && now <= stopMs);
                String channels = obj.optString("channels");

                // Penggantian nama saluran khas: "AstroBadminton" menjadi "Astro Badminton"
                if (channels != null && channels.equalsIgnoreCase("AstroBadminton")) {
                    channels = "Astro Badminton";
                }

                // The id falls back to the 1-based array position, and the date is kept as the
                // JSON text.
                MatchItem item = new MatchItem(
                        obj.optLong("id", i + 1),
                        obj.optString("title"),
                        obj.optString("time"),
                        category,
                        badge,
                        color,
                        channels,
                        obj.optString("date"),
                        startMs,
                        stopMs,
                        isLive
                );

                // Buang mana-mana program yang telah bermula DAN tiada siaran Malaysia
                if (!item.hasStarted() || item.hasMalaysianBroadcast()) {
                    // Kept when the entry has not started, or when it has started and its channel
                    // text passes hasMalaysianBroadcast.
                    list.add(item);
                }
            }
            Log.i(TAG, "Berjaya memuat " + list.size() + " siaran dari initial_epg.json assets.");
        } catch (Exception e) {
            Log.w(TAG, "Gagal memuat initial_epg.json: " + e.getMessage());
        }
        return list;
    }

    /**
     * Built fresh on each call with start times offset from now, where hour is 3,600,000 ms, so
     * 0.5 hour is 1,800,000 ms ahead; the ten-argument constructor gives each a 150-minute span,
     * and items 1 and 2 are flagged live, so hasStarted is true for them before their start time.
     */
    private static List<MatchItem> getFallbackMatches() {
        List<MatchItem> list = new ArrayList<>();
        long now = System.currentTimeMillis();
        long hour = 60 * 60 * 1000L;
        list.add(new MatchItem(1, "CelcomDigi STL 2026 GP PRK: KED lwn ATM", "4:30 PM MYT", "SEPAK TAKRAW", "⚡ SEPAK TAKRAW", "#FFD600", "Astro Arena (CH 801) • sooka", "Hari Ini", now + (long)(0.5 * hour), true));
        list.add(new MatchItem(2, "Kejohanan Hoki Antarabangsa Piala Sultan Johor (SOJC 2026)", "4:50 PM MYT", "HOKI", "🏑 HOKI", "#00E676", "Sukan+ • RTMKlik", "Hari Ini", now + (long)(1.0 * hour), true));
        list.add(new MatchItem(3, "Piala FA 2026/27: QF 2: KLC lwn DPMM", "8:30 PM MYT", "BOLA SEPAK", "⚽ BOLA SEPAK", "#2979FF", "Astro Arena Bola (CH 803) • sooka", "Hari Ini", now + (long)(3.5 * hour), false));
        list.add(new MatchItem(4, "PL 26/27: Leeds Utd vs Man Utd", "8:30 PM MYT", "BOLA SEPAK", "⚽ BOLA SEPAK", "#2979FF", "Astro Premier League (CH 811) • sooka", "Hari Ini", now + (long)(4.0 * hour), false));
        list.add(new MatchItem(5, "MotoGP GP Australia (Phillip Island) - Sprint Race", "10:45 AM MYT", "MOTOGP", "🏍️ MOTOGP", "#FFAB00", "SPOTV2 (Unifi CH 707 • Astro CH 816) • SPOTV NOW", "Sabtu", now + (long)(16.0 * hour), false));
        return list;
    }
}
