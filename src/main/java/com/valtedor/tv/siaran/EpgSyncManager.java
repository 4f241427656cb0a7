/*
 * Downloads five XMLTV feeds in a fixed order on one background thread and streams each through a
 * pull parser. Programmes on allowed channels are kept only if their title carries a live marker
 * and they pass keyword filters; each kept one gets a category, badge and color. The combined list
 * is deduplicated, sorted, merged with UpcomingEventManager, saved as JSON in SharedPreferences
 * and handed to MatchData. The static isSyncing flag and the single activeListener are shared
 * across calls, and listener callbacks are posted to the main thread. loadCachedMatches reads the
 * saved JSON back, filters it again and drops programmes that have ended.
 */
package com.valtedor.tv.siaran;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * All state and methods are static, so every caller shares one sync flag, one listener slot and
 * one cache file.
 */
public class EpgSyncManager {

    private static final String TAG = "EpgSyncManager";
    /**
     * Name of the SharedPreferences file used by both saveCache and loadCachedMatches; renaming it
     * leaves the old cache unread.
     */
    private static final String PREF_NAME = "epg_cache_prefs";
    /**
     * Holds the JSON array that saveCache writes as a whole and loadCachedMatches parses back.
     */
    private static final String KEY_CACHED_JSON = "cached_matches_json";
    /**
     * Written by saveCache with the wall-clock time of each save; nothing in this class reads it.
     */
    private static final String KEY_LAST_SYNC = "last_sync_timestamp";

    // URL suapan EPG XMLTV
    private static final String EPG_BASE = System.getProperty("siaran.epg.base", "https://epg-feeds.example/main/");
    /**
     * Each feed URL is fixed when the class initialises, by appending a file name to EPG_BASE, so
     * setting the system property after that has no effect on these constants.
     */
    public static final String URL_UNIFITV = EPG_BASE + "unifitv.xml";
    public static final String URL_SOOKA = EPG_BASE + "sooka.xml";
    public static final String URL_RTMKLIK = EPG_BASE + "rtmklik.xml";
    public static final String URL_ASTRO = EPG_BASE + "astro.xml";
    public static final String URL_EPG = EPG_BASE + "epg.xml";

    /**
     * Looked up with the programme's channel attribute lowercased in the US locale, so every entry
     * must be lowercase or it can never match. A programme whose channel is not listed is skipped
     * entirely, including its title and description text.
     */
    private static final Set<String> ALLOWED_CHANNELS = new HashSet<>(Arrays.asList("701", "706", "707",
            "708", "709", "710", "711", "astroarena", "astroarenabola", "astroarenabola2", "astrograndstand",
            "astropremierleague", "astropremierleague2", "astrofootball", "astrosportsplus", "astrosportsuhd",
            "astrogolf", "astrotennis", "astrobhadminton", "astrobadminton", "beinsports", "beinsports1", "beinsports2",
            "beinsports3", "premiersports", "w-sport", "wedotvsports", "sukan rtm", "sukan+", "tv1", "tv2", "okey",
            "tvokey", "tv3", "tv9", "8tv", "tvs", "astroria", "bernamatv", "114", "alhijrah", "tvalhijrah", "101",
            "103", "spotv.id", "spotv2.id", "fightsports.id"));

    private static final Pattern PATTERN_L_WORD = Pattern.compile("\\b\\(l\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_L_END = Pattern.compile("\\(l\\)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_LIVE_PAREN = Pattern.compile("\\b\\(live\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_LIVE_BRACKET = Pattern.compile("\\b\\[live\\]", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_LIVE_WORD = Pattern.compile("\\blive\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_LIVE_BROADCAST = Pattern.compile("\\blive broadcast\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Both callbacks run on the main thread through mainHandler. onSyncCompleted is posted after
     * every sync that actually starts; on failure it gets false, and the list may still hold items
     * when an exception is thrown after deduplication.
     */
    public interface SyncListener {
        void onSyncStarted();
        void onSyncCompleted(List<MatchItem> matches, boolean success);
    }

    /**
     * volatile so that the worker thread's reset in its finally block is seen by callers of
     * isSyncing() on other threads.
     */
    private static volatile boolean isSyncing = false;
    /**
     * Bound to the main looper when the class initialises, so every posted callback runs on the UI
     * thread no matter which thread called startSync.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single slot: a new listener replaces the old one. Posted runnables read the field when
     * they run, not when they are posted, so whichever listener is set at that moment receives the
     * callback.
     */
    private static SyncListener activeListener = null;

    /**
     * Passing null stops further callbacks, including ones already posted but not yet run, because
     * each runnable reads this field again before calling it.
     */
    public static void setSyncListener(SyncListener listener) {
        activeListener = listener;
    }

    /**
     * Reports whether a worker thread is running; the flag goes back to false before the
     * completion callback is posted.
     */
    public static boolean isSyncing() {
        return isSyncing;
    }

    /**
     * Mencetuskan urutan penyegerakan EPG XMLTV secara background.
     */
    public static void startSync(Context context) {
        // A call made while a sync is running returns at once and posts no callback of its own;
        // the running worker's completion callback is the only one that will arrive.
        if (isSyncing) {
            return;
        }
        isSyncing = true;

        // onSyncStarted is posted only if a listener is set at this moment. The runnable checks
        // the field again because the listener may be cleared before the main thread runs it.
        if (activeListener != null) {
            mainHandler.post(() -> {
                SyncListener listener = activeListener;
                if (listener != null) {
                    listener.onSyncStarted();
                }
            });
        }

        // Each accepted call starts one new named thread; all network access, parsing, caching and
        // the MatchData update happen on it.
        new Thread(() -> {
            boolean success = false;
            // Starts empty so that the completion callback gets an empty list, never null, when no
            // feed yields an item or an exception is thrown early.
            List<MatchItem> finalMatches = new ArrayList<>();

            try {
                // All five feeds append to this one list, so the same programme can appear once
                // per feed until deduplicateAndSort collapses it.
                List<MatchItem> collectedMatches = new ArrayList<>();

                // Format masa dan hari dwibahasa serentak
                SimpleDateFormat xmltvSdf = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);

                // Display formats are pinned to the Kuala Lumpur zone, for example "8:30 PM MYT".
                // The XMLTV parser keeps the default zone because its Z pattern reads the offset
                // from each start string, such as "+0800". These formatters are not thread-safe,
                // but they are created and used only on this worker thread.
                SimpleDateFormat displaySdfTime = new SimpleDateFormat("h:mm a 'MYT'", Locale.US);
                displaySdfTime.setTimeZone(TimeZone.getTimeZone("Asia/Kuala_Lumpur"));

                // Malay locale, so the weekday label comes out as a Malay day name.
                SimpleDateFormat displaySdfDay = new SimpleDateFormat("EEEE", new Locale("ms", "MY"));
                displaySdfDay.setTimeZone(TimeZone.getTimeZone("Asia/Kuala_Lumpur"));

                // now is read once and shared by all five feeds, so every programme is judged
                // against the same instant even when downloads take minutes.
                long now = System.currentTimeMillis();
                // Had masa 3 jam yang lalu
                long searchWindowBackMillis = now - (3 * 60 * 60 * 1000);
                // Had tatapan masa hadapan 6 hari = 518,400,000 ms
                long maxFutureMillis = now + 518400000L;

                // Tarik kelima-lima suapan XML berturut-turut
                fetchAndParseXml(URL_UNIFITV, collectedMatches, xmltvSdf, displaySdfTime, displaySdfDay, now, searchWindowBackMillis, maxFutureMillis);
                // fetchAndParseXml catches its own exceptions, so a failed or unreachable feed is
                // logged and the next feed still runs. The calls are sequential, and with the 20 s
                // connect and 60 s read timeouts a slow feed delays all later ones.
                fetchAndParseXml(URL_SOOKA, collectedMatches, xmltvSdf, displaySdfTime, displaySdfDay, now, searchWindowBackMillis, maxFutureMillis);
                fetchAndParseXml(URL_RTMKLIK, collectedMatches, xmltvSdf, displaySdfTime, displaySdfDay, now, searchWindowBackMillis, maxFutureMillis);
                fetchAndParseXml(URL_ASTRO, collectedMatches, xmltvSdf, displaySdfTime, displaySdfDay, now, searchWindowBackMillis, maxFutureMillis);
                fetchAndParseXml(URL_EPG, collectedMatches, xmltvSdf, displaySdfTime, displaySdfDay, now, searchWindowBackMillis, maxFutureMillis);

                // When no feed yields anything, the cache and MatchData are left untouched, so an
                // earlier cached list stays available, and the callback reports failure.
                if (!collectedMatches.isEmpty()) {
                    // Pastikan susunan masa bermula yang paling dekat di hadapan senarai tontonan mengikut masa siaran
                    finalMatches = deduplicateAndSort(collectedMatches);

                    // Padankan jadual UpcomingEvent dengan padanan EPG
                    finalMatches = UpcomingEventManager.mergeWithEpg(context, finalMatches);

                    // The merge can change the list, so the emptiness check comes after it. Only a
                    // non-empty result replaces the cache and the MatchData list; otherwise both
                    // keep their previous content.
                    if (!finalMatches.isEmpty()) {
                        saveCache(context, finalMatches);
                        // Kemaskini MatchData secara dinamik
                        MatchData.setDynamicMatches(context, finalMatches);
                        success = true;
                    }
                }

            } catch (Exception ex) {
                // Only the exception message is logged. The finally block below still runs, so the
                // callback is always posted.
                Log.e(TAG, "Gagal menyegerak 5 suapan EPG XMLTV: " + ex.getMessage());
            } finally {
                // Reset in finally so that an exception never leaves the flag stuck at true, which
                // would block every later startSync. It is cleared before the callback is posted,
                // so a listener may start a new sync from inside onSyncCompleted.
                isSyncing = false;
                // Copied into effectively final locals because the lambda below cannot capture the
                // reassigned variables.
                final boolean finalSuccess = success;
                final List<MatchItem> finalMatchesForCallback = finalMatches;

                mainHandler.post(() -> {
                    SyncListener listener = activeListener;
                    if (listener != null) {
                        listener.onSyncCompleted(finalMatchesForCallback, finalSuccess);
                    }
                });
            }
        }, "epg-sync-worker").start();
    }

    /**
     * Memuat turun, mendekompres GZIP stream, dan menghurai fail RAW XML.
     */
    private static void fetchAndParseXml(String urlStr, List<MatchItem> collectedMatches, SimpleDateFormat xmltvSdf, SimpleDateFormat displaySdfTime, SimpleDateFormat displaySdfDay, long now, long searchWindowBackMillis, long maxFutureMillis) {
        // Declared outside the try so that the finally block can close the stream and disconnect
        // on every path, including a thrown exception.
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // 20 s to connect, and 60 s for each blocking read rather than for the whole download,
            // so a large feed that keeps trickling data is not cut off.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android TV; Siaran Sukan Live)");
            // Meminta payload yang digzipkan
            conn.setRequestProperty("Accept-Encoding", "gzip");

            // getResponseCode sends the request. Any status other than 200 skips the whole feed
            // with a warning, and nothing from it is added.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();

                // Dekompres jika pelayan menghantar GZIP
                String contentEncoding = conn.getContentEncoding();
                // Because Accept-Encoding is set by hand, decompression is also done by hand here,
                // and only when the server says gzip. The GZIPInputStream constructor reads the
                // gzip header at once, so a mislabelled body throws and is caught below.
                if ("gzip".equalsIgnoreCase(contentEncoding)) {
                    in = new GZIPInputStream(in);
                }

                // A 64 KB buffer cuts down the number of small reads the parser makes on the
                // network or gzip stream.
                BufferedInputStream bis = new BufferedInputStream(in, 65536);
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, getName returns the tag exactly as written, and
                // the equalsIgnoreCase checks below compare against that raw name.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // The encoding is forced to UTF-8 whatever the XML declaration says.
                parser.setInput(bis, "UTF-8");

                int eventType = parser.getEventType();

                // Per-programme parse state: the three attributes are captured at the opening
                // programme tag, and the title and description text build up until the closing
                // tag, where an item is built and the state is cleared.
                String channel = null;
                String start = null;
                String stop = null;
                StringBuilder currentTitle = new StringBuilder();
                StringBuilder currentDesc = new StringBuilder();
                // Names the child element whose text is being collected, either "title" or "desc";
                // null means text events are ignored.
                String currentTag = null;
                boolean isAllowed = false;

                // A single forward pass over pull events. Only programme, title and desc tags
                // change state, and every other element's text is ignored unless it falls while
                // currentTag is set.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String tagName = parser.getName();
                        // A new programme clears both builders first, so text from the previous
                        // programme can never leak into this one, even if that programme was
                        // skipped.
                        if ("programme".equalsIgnoreCase(tagName)) {
                            channel = parser.getAttributeValue(null, "channel");
                            start = parser.getAttributeValue(null, "start");
                            stop = parser.getAttributeValue(null, "stop");
                            currentTitle.setLength(0);
                            currentDesc.setLength(0);
                            // A programme with no channel attribute, or one outside
                            // ALLOWED_CHANNELS, sets isAllowed to false, which turns off all text
                            // collection until the next programme tag.
                            if (channel != null && ALLOWED_CHANNELS.contains(channel.toLowerCase(Locale.US))) {
                                isAllowed = true;
                            } else {
                                isAllowed = false;
                            }
                            currentTag = null;
                        } else if (isAllowed) {
                            if ("title".equalsIgnoreCase(tagName) || "desc".equalsIgnoreCase(tagName)) {
                                currentTag = tagName.toLowerCase(Locale.US);
                            }
                        }
                    } else if (eventType == XmlPullParser.TEXT) {
                        // The parser can split one element's text into several TEXT events, hence
                        // the appends. A programme with two title elements, for example one per
                        // language, ends up with both texts joined with no separator.
                        if (isAllowed && currentTag != null) {
                            String text = parser.getText();
                            if (text != null) {
                                if ("title".equals(currentTag)) {
                                    currentTitle.append(text);
                                } else if ("desc".equals(currentTag)) {
                                    currentDesc.append(text);
                                }
                            }
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        String tagName = parser.getName();
                        // Closing a title or desc stops collection, so whitespace between child
                        // elements is not appended.
                        if ("title".equalsIgnoreCase(tagName) || "desc".equalsIgnoreCase(tagName)) {
                            currentTag = null;
                        } else if ("programme".equalsIgnoreCase(tagName)) {
                            // start and a non-empty title are required, but stop may be missing;
                            // evaluateAndCreateItem then assumes a 150-minute length.
                            if (isAllowed && channel != null && start != null && currentTitle.length() > 0) {
                                MatchItem item = evaluateAndCreateItem(channel, start, stop, currentTitle.toString(), currentDesc.toString(), xmltvSdf, displaySdfTime, displaySdfDay, now, searchWindowBackMillis, maxFutureMillis);
                                if (item != null) {
                                    collectedMatches.add(item);
                                }
                            }
                            // Cleared after every programme, whether it was kept or not, so that
                            // text outside a programme element is never collected.
                            currentTag = null;
                            channel = null;
                            start = null;
                            stop = null;
                            isAllowed = false;
                        }
                    }
                    // A malformed document throws from next(). Items already added from this feed
                    // stay in the shared list, because each item is appended as soon as its
                    // programme closes.
                    eventType = parser.next();
                }
                // The count logged is the running total over all feeds so far, not this feed's
                // share.
                Log.i(TAG, "Berjaya parse suapan: " + urlStr + ", jumlah kumulatif: " + collectedMatches.size());
            } else {
                Log.w(TAG, "URL response " + responseCode + " untuk: " + urlStr);
            }
        } catch (Exception ex) {
            Log.w(TAG, "Ralat parsing URL " + urlStr + ": " + ex.getMessage());
        } finally {
            // Closing the outermost stream also closes the network stream under a gzip wrapper;
            // errors on close are ignored so that disconnect still runs.
            if (in != null) {
                try { in.close(); } catch (Exception ignored) {}
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Pemeriksa tegas: tajuk mesti dilabel siaran langsung dan bukan ulangan, sorotan atau rancangan majalah.
     */
    public static boolean isStrictlyLive(String title, String desc) {
        // A null or blank title always fails. A null description is treated as empty, so only the
        // title can supply the live marker.
        if (title == null || title.trim().isEmpty()) return false;
        title = title.trim();
        desc = desc != null ? desc.trim() : "";
        
        String titleLower = title.toLowerCase(Locale.US);
        String descLower = desc.toLowerCase(Locale.US);
        // The live marker is searched for in the title only, but every exclusion keyword is
        // searched for in the title and description joined by a space.
        String combined = titleLower + " " + descLower;
        
        // Sekat program "We Live In Time"
        if (combined.contains("we live in time") || combined.contains("live in time")) {
            // The second substring also covers the first; any text containing "live in time" is
            // rejected before the marker check could accept it.
            return false;
        }
        
        // Mesti dilabelkan secara spesifik sebagai Siaran Langsung di dalam tajuk
        boolean hasLiveLabel = titleLower.contains("(l)") ||
                               titleLower.contains("(live)") ||
                               titleLower.contains("[live]") ||
                               titleLower.contains("( live)") ||
                               titleLower.contains("(live )") ||
                               titleLower.startsWith("live :") ||
                               titleLower.startsWith("live:") ||
                               titleLower.endsWith("(l)");
                               
        // A title must contain one of the marker forms or begin with a "live:" or "live :" prefix.
        // For example, "(L) Liga Super: Team A vs Team B" passes, but "Live Football Tonight"
        // fails because plain "live" is not a marker.
        if (!hasLiveLabel) {
            return false;
        }
        
        // Kata-kata kunci ulangan sebagai lapisan tapis kedua: (U), (D), (R), dan lain-lain
        if (combined.contains("ulangan") || 
            combined.contains("(ulangan)") || 
            combined.contains("(u)") || 
            combined.contains("(r)") ||
            combined.contains("(d)") ||
            combined.contains("delayed") ||
            combined.contains("highlights") ||
            combined.contains("sorotan") ||
            combined.contains("re-live") || 
            combined.contains("relive") || 
            combined.contains("classic match") || 
            combined.contains("best of") || 
            combined.contains("stories:") || 
            combined.contains("weekly") || 
            combined.contains("preview") || 
            combined.contains("magazine") || 
            combined.contains("fastzone") ||
            combined.contains("ringkasan") ||
            combined.contains("arkib") ||
            combined.contains("episode number") ||
            combined.contains("music bank")) {
            // A single exclusion keyword anywhere in the title or description rejects the
            // programme even when it has a live marker. For example, the title "(L) Badminton"
            // with the description "Highlights from day one" returns false. These are plain
            // substring tests, so "weekly" or "preview" inside a longer word also rejects.
            return false;
        }
        
        // Reached only when the title has a live marker and none of the exclusion keywords appear
        // in the title or description.
        return true;
    }

    /**
     * Menilai program siaran langsung, menentukan kategorinya dan mencipta MatchItem.
     */
    private static MatchItem evaluateAndCreateItem(String channel, String start, String stop, String title, String desc, SimpleDateFormat xmltvSdf, SimpleDateFormat displaySdfTime, SimpleDateFormat displaySdfDay, long now, long searchWindowBackMillis, long maxFutureMillis) {
        // Returns null to reject. The rejection filters run in this order: prayer slots, language
        // news, pre- and post-match shows, the named programme family, the live check, then
        // category, time window and channel.
        if (title == null || title.trim().isEmpty()) return null;
        
        // Title and description are joined and lowercased once, and every keyword test below works
        // on this string; a null description adds nothing but the space.
        String combinedLower = title.toLowerCase(Locale.US) + " " + (desc != null ? desc : "").toLowerCase(Locale.US);

        // Sekat program solat
        if (combinedLower.contains("solat subuh") || combinedLower.contains("solat zohor") || combinedLower.contains("solat asar") || combinedLower.contains("solat maghrib") || combinedLower.contains("solat isyak")) {
            // Any of the five named prayer slots in the title or description rejects the
            // programme, even if it is labelled live.
            return null;
        }

        // Sekat segmen berita Tamil, Mandarin dan Iban
        if (combinedLower.contains("tamil news") || combinedLower.contains("berita tamil") || combinedLower.contains("seithigal") || combinedLower.contains("seithi") || (combinedLower.contains("tamil") && (combinedLower.contains("news") || combinedLower.contains("berita"))) ||
            combinedLower.contains("mandarin news") || combinedLower.contains("berita mandarin") || combinedLower.contains("re bao") || combinedLower.contains("hua yu") || combinedLower.contains("huayu") || (combinedLower.contains("mandarin") && (combinedLower.contains("news") || combinedLower.contains("berita"))) ||
            combinedLower.contains("berita iban") || combinedLower.contains("iban news") || (combinedLower.contains("iban") && (combinedLower.contains("berita") || combinedLower.contains("tvs")))) {
            // Rejects language news segments by name, or by a language word appearing with a news
            // word. The Iban rule also fires on "iban" with "tvs" anywhere in the text, not only
            // in the channel.
            return null;
        }

        // Tolak segmen pra-padanan dan pasca-padanan
        if (combinedLower.contains("preshow") || combinedLower.contains("pre-show") || combinedLower.contains("pre show") || combinedLower.contains("pre match") || combinedLower.contains("pre-match") ||
            combinedLower.contains("postshow") || combinedLower.contains("post-show") || combinedLower.contains("post show") || combinedLower.contains("post match") || combinedLower.contains("post-match") || combinedLower.contains("prime talk")) {
            // Pre-match and post-match segments are rejected before classification, so a
            // live-labelled pre-show never reaches the football branch.
            return null;
        }

        // Penyaringan program Nadi
        if (combinedLower.contains("nadi arena") || combinedLower.contains("nadi weekend") || combinedLower.contains("nadi world") || combinedLower.contains("nadi bola") || combinedLower.matches(".*\\bnadi\\b.*")) {
            // matches() must cover the whole string, and "." does not cross line breaks, so this
            // word-boundary test fires only when the joined text has no newline. The four contains
            // checks before it do not depend on that.
            return null;
        }

        // Hanya siaran langsung diterima
        if (!isStrictlyLive(title, desc)) {
            // The live check runs after the cheaper blocklists. A programme rejected here gets no
            // category and no item.
            return null;
        }

        // The first matching branch in the chain below sets all three values, so branch order
        // decides ties. For example, "(L) UEFA Women's Champions League" becomes W-SPORT, not BOLA
        // SEPAK, because the women's test comes first.
        String category = null;
        String badge = null;
        String color = null;

        // Keyword branches look at the raw channel id, not the mapped display name, except in the
        // motorsport branch.
        String channelLower = channel.toLowerCase(Locale.US);

        // Penapis W-Sport; "Wanita Hari Ini" dan "Dari Hati Wanita" tidak dikira sebagai sukan wanita
        if (!combinedLower.contains("wanita hari ini") && !combinedLower.contains("dari hati wanita") && 
            (channelLower.contains("w-sport") || channelLower.contains("wsport") ||
            combinedLower.contains("w-sport") || combinedLower.contains("w sport") ||
            combinedLower.contains("women") || combinedLower.contains("woman") || combinedLower.contains("wanita") ||
            combinedLower.contains("wsl") || combinedLower.contains("aflw") ||
            combinedLower.contains("uefa women") || combinedLower.contains("women's champions league") || 
            combinedLower.contains("womens champions league") || combinedLower.contains("uwcl") ||
            combinedLower.contains("indw") || combinedLower.contains("zimw") || combinedLower.contains("ausw") || 
            combinedLower.contains("engw"))) { 
            // The two excluded programme titles contain "wanita" and would otherwise land here;
            // "Wanita Hari Ini" goes on to the talk-show branch. Short codes such as "wsl" or
            // "engw" match anywhere in the text, so "(L) WSL: Team A vs Team B" becomes W-SPORT.
            category = "W-SPORT";
            badge = "🏃‍♀️ W-SPORT";
            color = "#E91E63";
        } else if (combinedLower.contains("hoki") || combinedLower.contains("sojc") || combinedLower.contains("hockey") || combinedLower.contains("fih")) {
            // Checked before football, so a hockey cup title containing "piala" is classed as
            // hockey.
            category = "HOKI";
            badge = "🏑 HOKI";
            color = "#00E676";
        } else if ((combinedLower.matches(".*\\bstl\\b.*") || combinedLower.contains("takraw") || combinedLower.contains("sepak takraw")) && !combinedLower.contains("newcastle")) {
            // "stl" must be a whole word, and any text mentioning "newcastle" is kept out of this
            // branch even if it also says "takraw".
            category = "SEPAK TAKRAW";
            badge = "⚡ SEPAK TAKRAW";
            color = "#FFD600";
        } else if (combinedLower.contains("motogp") || combinedLower.contains("formula 1") || combinedLower.contains(" f1 ") || combinedLower.contains("grand prix") || combinedLower.contains("fia ") ||
                   combinedLower.contains("f1 show") || combinedLower.contains("nascar") || combinedLower.matches(".*\\b(rally|rali|wrc)\\b.*") ||
                   combinedLower.contains("erc ") || combinedLower.contains("chequered flag") || combinedLower.contains("ted's") ||
                   (resolveChannelName(channel).toLowerCase(Locale.US).contains("bein sports 1") && (combinedLower.contains("f1") || combinedLower.contains("qualifying") || combinedLower.contains("chequered flag") || combinedLower.contains("ted's")))) {
            // The last condition maps the raw id through resolveChannelName, so ids 708,
            // beinsports and beinsports1 (whose display names contain "bein sports 1") turn a live
            // "qualifying" or "f1" programme into motorsport. "fia " and "erc " need a trailing
            // space in the text.
            category = "MOTORSPORT";
            badge = "🏁 MOTORSPORT";
            color = "#FF7043";
        } else if (combinedLower.contains("badminton") || combinedLower.contains("bwf") || combinedLower.contains("thomas cup") || combinedLower.contains("uber cup") || combinedLower.contains("sudirman cup") ||
                   combinedLower.contains("denmark open") || combinedLower.contains("french open") || combinedLower.contains("all england")) {
            // Both this branch and tennis test for "french open"; badminton comes first, so that
            // phrase always lands here.
            category = "BADMINTON";
            badge = "🏸 BADMINTON";
            color = "#00E676";
        } else if ((combinedLower.contains("ufc") || combinedLower.matches(".*\\bmma\\b.*") || combinedLower.contains("one championship") ||
                   combinedLower.contains("one friday fights") || combinedLower.contains("one fight night") || combinedLower.contains("one lumpinee") ||
                   combinedLower.contains("boxing") || combinedLower.contains("tinju") || combinedLower.contains("knockouts") ||
                   combinedLower.contains("fight for justice") || combinedLower.contains("tyson") || combinedLower.contains("volkanovski") ||
                   channelLower.contains("fightsports") || channelLower.contains("fight sports") || (channelLower.equals("701") && (combinedLower.contains("ufc") || combinedLower.contains("mma")))) &&
                   !combinedLower.contains("acle") && !combinedLower.contains("afc") && !channelLower.contains("arenabola") && !channelLower.contains("football")) {
            // Fight keywords are overridden by the football signals: "afc" or "acle" in the text,
            // or an arena-bola or football channel, sends the programme on to later branches. The
            // raw id 701 counts only with a UFC or MMA mention.
            category = "MMA";
            badge = "🥊 MMA";
            color = "#FF5722";
        } else if (combinedLower.contains("mobile legends") || combinedLower.contains("mlbb") || combinedLower.contains("esports") || combinedLower.contains("e-sukan") ||
                   combinedLower.contains("valorant") || combinedLower.contains("free fire") || combinedLower.contains("honor of kings") ||
                   combinedLower.contains("counter-strike") || combinedLower.contains("cs2") || combinedLower.contains("cs:go") ||
                   combinedLower.contains("apex legends") || combinedLower.contains("league of legends") || combinedLower.matches(".*\\b(mpl|dota|pubg|hok|esport)\\b.*") ||
                   channelLower.contains("esport") || channelLower.contains("e-sukan")) {
            // Whole-word codes such as "mpl" or "hok" avoid matching inside longer words, and the
            // esports channel tests catch programmes whose titles name no game.
            category = "E-SUKAN";
            badge = "🎮 E-SUKAN";
            color = "#9C27B0";
        } else if (combinedLower.contains("tennis") || combinedLower.contains("tenis") || combinedLower.contains("padel") || combinedLower.contains("atp") || combinedLower.contains("wta") || combinedLower.contains("wimbledon") ||
                   combinedLower.contains("australian open") || combinedLower.contains("us open") || combinedLower.contains("roland garros") || combinedLower.contains("french open") ||
                   combinedLower.contains("davis cup") || combinedLower.contains("wtt") || combinedLower.contains("ping pong") || combinedLower.contains("table tennis") || combinedLower.matches(".*\\b(atp|wta|wtt)\\b.*")) {
            // The category stays TENIS for padel too; only the badge text changes, to show padel.
            category = "TENIS";
            badge = combinedLower.contains("padel") ? "🎾 PADEL" : "🎾 TENIS";
            color = "#26A69A";
        } else if (combinedLower.contains("nba") || combinedLower.contains("basketball") || combinedLower.contains("bola keranjang") || combinedLower.contains("fiba") || combinedLower.contains("easl") ||
                   combinedLower.matches(".*\\b(nba|fiba|easl)\\b.*")) {
            // "easl" is also listed among the football branch's exclusions, but this branch comes
            // first, so those programmes are always basketball.
            category = "BOLA KERANJANG";
            badge = "🏀 BOLA KERANJANG";
            color = "#FF9800";
        } else if (combinedLower.contains("golf") || combinedLower.contains("pga") || combinedLower.contains("bermuda championship") ||
                   combinedLower.contains("genesis championship") || combinedLower.contains("maybank championship") ||
                   combinedLower.contains("wistron") || combinedLower.contains("rolex grand final") || combinedLower.contains("asia-pacific amateur") ||
                   combinedLower.contains("open hls") || channelLower.contains("astro golf")) {
            // Tournament names catch golf events whose titles do not contain the word golf.
            category = "GOLF";
            badge = "⛳ GOLF";
            color = "#66BB6A";
        } else if (combinedLower.contains("rugby") || combinedLower.contains("rlwc") || combinedLower.contains("premiership") || combinedLower.contains("ragbi") || combinedLower.contains("rugbi") ||
                   combinedLower.contains("united rugby") || combinedLower.contains("top 14") || channelLower.contains("premier sports")) {
            // Any live programme on the premiersports channel that no earlier branch matched is
            // classed as rugby.
            category = "RUGBI";
            badge = "🏉 RUGBI";
            color = "#8D6E63";
        } else if (combinedLower.contains("mlb") || combinedLower.contains("baseball") || combinedLower.contains("besbol") || combinedLower.matches(".*\\bmlb\\b.*")) {
            // Checked before news and football, so a baseball title containing "vs" does not reach
            // the football branch.
            category = "BESBOL";
            badge = "⚾ BESBOL";
            color = "#FF7043";
        } else if (combinedLower.contains("dragon boat") || combinedLower.contains("perahu naga") || combinedLower.contains("regatta") || combinedLower.contains("sukan air") ||
                   combinedLower.contains("canoe") || combinedLower.contains("kayak") || combinedLower.contains("rowing") || combinedLower.contains("lumba dayung") || combinedLower.contains("lumba bot")) {
            // Water-sport titles are matched by Malay and English words for boat racing and
            // paddling.
            category = "SUKAN AIR";
            badge = "🚣 SUKAN AIR";
            color = "#00B0FF";
        } else if (combinedLower.contains("cricbuzz") || combinedLower.contains("t20") || combinedLower.contains("odi ") || combinedLower.contains("cricket") || combinedLower.contains("kriket") || combinedLower.contains("t20i")) {
            // Cricket goes to the generic live-sport category. It sits before football so that
            // cricket titles with "piala" or "vs" never become football, and the football branch
            // also excludes these words.
            category = "SUKAN LIVE";
            badge = "📺 SUKAN LIVE";
            color = "#00E5FF";
        } else if (combinedLower.contains("bernama news") || combinedLower.contains("berita") || combinedLower.contains("buletin") || combinedLower.contains("malaysia petang ini") || combinedLower.contains("tvs tengah hari") || combinedLower.contains("tvs tengahari") || combinedLower.contains("tengahari") || combinedLower.contains("tvs sana sini") || combinedLower.contains("sana sini") || combinedLower.contains("kanta 744") || combinedLower.contains("kanta 7:44") || combinedLower.contains("utama 740") || combinedLower.contains("utama 7:40") || combinedLower.contains("nightline") || combinedLower.contains("biz malaysia") || combinedLower.contains("dunia 10") || combinedLower.contains("awani") || combinedLower.contains("tvs 744") || combinedLower.contains("tvs 7:44") || combinedLower.contains("tvs pagi") || combinedLower.contains("tvs nightline") || combinedLower.contains("berita wilayah") || combinedLower.contains("berita perdana") || combinedLower.contains("parlimen") || (channelLower.contains("tvs") && (combinedLower.contains("tengah hari") || combinedLower.contains("tengahari") || combinedLower.contains("sana sini")))) {
            // Any "berita" or "buletin" left after the language news blocklist lands here, as do
            // the named bulletin slots and TVS programmes whose titles name those slots.
            category = "BERITA";
            badge = "📰 BERITA";
            color = "#0288D1";
        } else if (!combinedLower.contains("sana sini") && !combinedLower.contains("tvs tengah") && !combinedLower.contains("tengahari") && !combinedLower.contains("bernama news") &&
                   (combinedLower.contains("darah muda") || combinedLower.contains("kami bah ini") || combinedLower.contains("malaysia hari ini") || combinedLower.contains("wanita hari ini") || combinedLower.contains("meletop") || combinedLower.contains("bicara naratif") || combinedLower.contains("ruang bicara") || combinedLower.contains("bicara") || combinedLower.contains("selamat pagi malaysia") || combinedLower.contains("melodi") || combinedLower.contains("pm bersama am") || combinedLower.contains("borak kopitiam") || combinedLower.contains("motif viral") || combinedLower.contains("bual bicara") || combinedLower.contains("talk show") || combinedLower.contains("konti sukan") || combinedLower.contains("stadium rtm") || combinedLower.contains("interupsi") || combinedLower.matches(".*\\b(mhi|whi|spm)\\b.*"))) {
            // The exclusions keep bulletin-slot titles out of talk shows. The whole-word codes
            // mhi, whi and spm match short abbreviated titles, and "bicara" alone is enough to
            // match.
            category = "BUAL BICARA";
            badge = "🎙️ BUAL BICARA";
            color = "#AB47BC";
        } else if (!combinedLower.contains("cricbuzz") && !combinedLower.contains("t20") && !combinedLower.matches(".*\\bodi\\b.*") && !combinedLower.contains("cricket") &&
                   !combinedLower.contains("kriket") && !combinedLower.contains("pycl") && !combinedLower.contains("chess") && !combinedLower.contains("easl") &&
                   !combinedLower.contains("nba") && !combinedLower.contains("news") && !combinedLower.contains("berita") && !combinedLower.contains("buletin") &&
                   (combinedLower.contains("acle") || combinedLower.contains("afc") || combinedLower.contains("liga") || combinedLower.contains("piala") ||
                   combinedLower.contains("premier league") || combinedLower.contains("serie a") || combinedLower.contains("laliga") || combinedLower.contains("la liga") ||
                   combinedLower.contains("bundesliga") || combinedLower.contains("fa cup") || combinedLower.contains("super lig") || combinedLower.contains("dfb") ||
                   combinedLower.contains("copa") || combinedLower.contains("world cup") || combinedLower.contains("uefa") || combinedLower.contains("a-league") || combinedLower.contains("roshn") || combinedLower.contains("champions league") || combinedLower.contains("ucl") ||
                   channelLower.contains("arenabola") || channelLower.contains("premierleague") || channelLower.contains("football") || channelLower.contains("soccer") ||
                   combinedLower.contains("manchester") || combinedLower.contains("arsenal") || combinedLower.contains("chelsea") || combinedLower.contains("liverpool") ||
                   combinedLower.contains("juventus") || combinedLower.contains("inter") || combinedLower.contains("milan") || combinedLower.contains("barcelona") ||
                   combinedLower.contains("real madrid") || combinedLower.contains("roma") || combinedLower.contains("napoli") || combinedLower.contains("bayern") ||
                   combinedLower.contains("dortmund") || combinedLower.contains("psg") || combinedLower.contains("jdt") || combinedLower.contains("selangor") ||
                   combinedLower.contains("al nassr") || combinedLower.contains("al hilal") || ((combinedLower.contains(" lwn ") || combinedLower.contains(" vs ") || combinedLower.contains("fc ") || combinedLower.contains(" fc")) && (channelLower.contains("arena") || channelLower.contains("bein") || channelLower.contains("spotv") || channelLower.contains("sports"))))) {
            // The negative list keeps cricket, chess, basketball and news out even when they
            // mention a league or a team. Otherwise, any league, club or football-channel signal
            // matches, as does "vs", "lwn" or "fc" on an arena, sports-named or sports-brand
            // channel; for example, "(L) Liga Super: JDT lwn Selangor" becomes BOLA SEPAK.
            category = "BOLA SEPAK";
            badge = "⚽ BOLA SEPAK";
            color = "#2979FF";
        } else if (combinedLower.contains("assalamualaikum tahajud") || combinedLower.contains("tahajud") || combinedLower.contains("dakwah live") || combinedLower.contains("dakwah") || combinedLower.contains("siaran langsung mekah") || combinedLower.contains("siaran langsung madinah") || combinedLower.contains("tanyalah ustaz") || combinedLower.contains("halaqah") || combinedLower.contains("forum perdana") || combinedLower.contains("tilawah") || combinedLower.contains("solat jumaat") ||
                   channelLower.contains("114") || channelLower.contains("alhijrah")) {
            // Besides religious programme names, any live programme on a channel whose id contains
            // 114 or alhijrah that reached this point is classed as Islamic.
            category = "ISLAMIK";
            badge = "🕌 ISLAMIK";
            color = "#00897B";
        } else if (combinedLower.contains("anugerah") || combinedLower.contains("seri angkasa") || combinedLower.contains("gegar vaganza") || combinedLower.contains("konsert") ||
                   combinedLower.contains("famili duo") || combinedLower.contains("borneo rising")) {
            // Award shows and concerts labelled live get their own category.
            category = "ACARA LIVE TV";
            badge = "⭐ ACARA LIVE TV";
            color = "#FF4081";
        } else if (isDedicatedSportsChannel(channelLower)) {
            // Last resort: a live programme on a dedicated sports channel that matched no keyword
            // still appears under the generic live-sport category.
            category = "SUKAN LIVE";
            badge = "📺 SUKAN LIVE";
            color = "#00E5FF";
        }
        
        // For example, a live-labelled programme on tv3 with none of the keywords above gets no
        // category and is dropped.
        if (category == null) {
            return null; // Sekat terus (Drama, Hiburan, Movie, etc)
        }

        long startTimestamp;
        long stopTimestamp = 0;
        try {
            // The formatter is shared by all five feeds but used only on the worker thread. A
            // parse error on either start or stop rejects the whole programme through the catch
            // below.
            Date startDate = xmltvSdf.parse(start);
            if (startDate == null) return null;
            startTimestamp = startDate.getTime();
            if (stop != null && !stop.trim().isEmpty()) {
                Date stopDate = xmltvSdf.parse(stop);
                if (stopDate != null) stopTimestamp = stopDate.getTime();
            }
        } catch (Exception e) {
            return null;
        }

        // When stop is missing, a 150-minute length is assumed; a start of 20:00 then ends at
        // 22:30, and that end time decides both expiry and the live flag.
        if (stopTimestamp == 0) {
            stopTimestamp = startTimestamp + (150 * 60 * 1000); // +150 minit default
        }

        // Tolak jika masa siarannya telah tamat
        if (now > stopTimestamp) return null;
        // Tolak jika ia terlalu jauh ke masa depan
        if (startTimestamp > maxFutureMillis) return null;

        // Programmes that have ended or that start after maxFutureMillis have already returned
        // null above, so only the remaining ones are formatted here.
        String displayTime = displaySdfTime.format(new Date(startTimestamp));
        String displayDate = displaySdfDay.format(new Date(startTimestamp));

        // The tag follows MYT calendar dates: today's date (or a start under 4 h ago) gives
        // "Hari Ini" and tomorrow's date "Esok". A later date, or a start 4 h or more in the past,
        // keeps the Malay weekday name.
        long diffHours = (startTimestamp - now) / (60 * 60 * 1000);
        // diffHours uses integer division, which truncates toward zero, so a start 3 h 59 min ago
        // gives -3 and still counts as today, while 4 h ago gives -4 and keeps the weekday.
        // diffDays counts calendar days in the display formatter's zone.
        long diffDays = UpcomingEventManager.daysBetween(displaySdfDay.getTimeZone(), now, startTimestamp);
        if (diffHours >= -3 && diffDays <= 0) {
            displayDate = "Hari Ini";
        } else if (diffDays == 1) {
            displayDate = "Esok";
        }

        // Programmes that have ended are rejected above, so isLive here just means the start has
        // passed. A live item gets the live-now prefix in place of its badge.
        boolean isLive = now >= startTimestamp && now <= stopTimestamp;
        String finalBadge = isLive ? "🔴 LIVE SEKARANG • " + category : badge;

        // Terjemahkan ID saluran mentah XMLTV kepada nama saluran dan stesen pembawa
        String displayChannel = resolveChannelName(channel);

        // The cleaned title is what gets stored and displayed, and its lowercase form is what the
        // takraw and vision+ checks below test.
        String cleanTitle = cleanProgramTitle(title);
        String cleanTitleLower = cleanTitle.toLowerCase(Locale.US);

        // Takraw dipaparkan pada saluran Astro Arena (CH 801) melalui sooka
        if ("SEPAK TAKRAW".equals(category) || (cleanTitleLower.matches(".*\\bstl\\b.*") && !cleanTitleLower.contains("newcastle")) || cleanTitleLower.contains("takraw")) {
            // This check runs on the cleaned title as well as the category, so a takraw title that
            // an earlier branch placed in another category still gets this display channel.
            displayChannel = "Astro Arena (CH 801) • sooka";
        }

        // Tapis akhir kandungan VISION+ dan saluran sportstars
        if (displayChannel.toLowerCase(Locale.US).contains("vision+") || cleanTitle.toLowerCase(Locale.US).contains("vision+") || channel.toLowerCase(Locale.US).contains("sportstars")) {
            // The check covers the mapped display name, the cleaned title and the raw id, so a
            // match on any one of them drops the item even after it was classified.
            return null;
        }

        // Every item gets id 0 here; deduplicateAndSort gives the kept items ids 1, 2, 3 and so
        // on.
        MatchItem item = new MatchItem(
                0,
                cleanTitle,
                displayTime,
                category,
                finalBadge,
                color,
                displayChannel,
                displayDate,
                startTimestamp,
                stopTimestamp,
                isLive
        );

        // A programme that has started is kept only if MatchItem reports a Malaysian broadcast for
        // it; upcoming programmes skip this test.
        if (item.hasStarted() && !item.hasMalaysianBroadcast()) {
            return null;
        }

        return item;
    }

    /**
     * Exact ids cover numeric and single-name channels, and prefixes cover families; for example,
     * "astrosports" matches both astrosportsplus and astrosportsuhd.
     */
    private static boolean isDedicatedSportsChannel(String channel) {
        if (channel == null) return false;
        String c = channel.toLowerCase(Locale.US);
        return c.equals("701") || c.equals("706") || c.equals("707") || c.equals("708") || c.equals("709") ||
               c.equals("710") || c.equals("711") ||
               c.startsWith("astroarena") || c.startsWith("astropremier") || c.startsWith("astrofootball") ||
               c.startsWith("astrograndstand") || c.startsWith("astrosports") || c.startsWith("astrogolf") ||
               c.startsWith("astrotennis") || c.startsWith("beinsports") || c.equals("sukan rtm") || c.equals("sukan+") ||
               c.equals("w-sport") || c.equals("wedotvsports") || c.equals("premiersports") || c.contains("spotv") || c.contains("fightsports");
    }

    /**
     * Pemetaan ID saluran XMLTV kepada nama saluran komersial dan stesen pembawa.
     */
    public static String resolveChannelName(String raw) {
        if (raw == null) return "TV Live";
        // The comparison uses a trimmed, lowercased copy, so " TV3 " maps like "tv3". An id with
        // no mapping is returned exactly as given, untrimmed and in its original case, and null
        // gives the generic "TV Live".
        String c = raw.trim().toLowerCase(Locale.US);

        // Pemetaan Unifi TV
        if (c.equals("701")) return "Unifi Sports 1 (CH 701) • SPOTV";
        if (c.equals("706")) return "SPOTV (Unifi CH 706 • Astro CH 815)";
        if (c.equals("707")) return "SPOTV2 (Unifi CH 707 • Astro CH 816)";
        if (c.equals("708")) return "beIN Sports 1 (Unifi CH 708 • Astro CH 818) • sooka";
        if (c.equals("709")) return "beIN Sports 2 (Unifi CH 709 • Astro CH 819) • sooka";
        if (c.equals("710")) return "beIN Sports 3 (Unifi CH 710 • Astro CH 820) • sooka";
        if (c.equals("711")) return "beIN Sports 4 (Unifi CH 711) • sooka";

        // Pemetaan RTMKlik
        if (c.equals("sukan rtm") || c.equals("sukan+")) return "Sukan+ • RTMKlik";
        if (c.equals("tv1") || c.equals("101")) return "TV1 • RTMKlik";
        if (c.equals("tv2")) return "TV2 • RTMKlik";
        if (c.equals("okey") || c.equals("tvokey")) return "TV Okey • RTMKlik";

        // Pemetaan sooka / SRO
        if (c.equals("astroarena")) return "Astro Arena (CH 801) • sooka";
        if (c.equals("astroarenabola")) return "Astro Arena Bola (CH 803) • sooka";
        if (c.equals("astroarenabola2")) return "Astro Arena Bola 2 (CH 804) • sooka";
        if (c.equals("astrofootball")) return "Astro Football (CH 814) • sooka";
        if (c.equals("astrograndstand")) return "Astro Grandstand (CH 810) • sooka";
        if (c.equals("astropremierleague")) return "Astro Premier League (CH 811) • sooka";
        if (c.equals("astropremierleague2")) return "Astro Premier League 2 (CH 812) • sooka";
        if (c.equals("beinsports") || c.equals("beinsports1")) return "beIN Sports 1 (CH 818) • sooka";
        if (c.equals("beinsports2")) return "beIN Sports 2 (CH 819) • sooka";
        if (c.equals("beinsports3")) return "beIN Sports 3 (CH 820) • sooka";
        if (c.equals("w-sport")) return "W-Sport • sooka";
        if (c.equals("astrogolf")) return "Astro Golf (CH 816) • sooka";
        if (c.equals("astrosportsplus")) return "Astro Sports Plus (CH 817) • sooka";
        if (c.equals("astrotennis")) return "Astro Tennis • sooka";
        if (c.equals("bernamatv")) return "Bernama TV • sooka";

        // Pemetaan MYTV / Tonton
        if (c.equals("tv3") || c.equals("103")) return "TV3 (CH 103) • Tonton";
        if (c.equals("8tv")) return "8TV • Tonton";
        if (c.equals("tv9")) return "TV9 • Tonton";
        if (c.equals("tvs")) return "TVS (CH 122) • MYTV";
        if (c.equals("tvalhijrah") || c.equals("alhijrah") || c.equals("114")) return "TV AlHijrah (CH 114) • MYTV";

        // Pemetaan Lain-lain Saluran
        if (c.equals("premiersports")) return "Premier Sports";
        if (c.equals("wedotvsports")) return "WeDoTV Sports";
        if (c.equals("astrosportsuhd")) return "Astro Sports UHD (CH 805) • Astro GO";
        if (c.equals("astrobhadminton") || c.equals("astrobadminton")) return "Astro Badminton";
        if (c.equals("fightsports.id")) return "Fight Sports";
        if (c.equals("astroria")) return "Astro Ria (CH 104) • sooka";

        // Pemetaan SPOTV
        if (c.contains("spotv2") || c.equals("spotv2.id")) return "SPOTV2 • SPOTV NOW";
        if (c.contains("spotv")) return "SPOTV • SPOTV NOW";

        return raw;
    }

    /**
     * Menukar awalan "LIVE :" atau "LIVE:" pada tajuk kepada label (L).
     */
    public static String cleanProgramTitle(String title) {
        // Null gives an empty string. Only the two prefixes are rewritten, in any letter case:
        // "LIVE: Team A vs Team B" and "live : Team A vs Team B" both become "(L) Team A vs Team
        // B". Other markers are left as they are.
        if (title == null) return "";
        String clean = title.trim();
        // Ganti prefix LIVE dengan label (L)
        if (clean.toUpperCase(Locale.US).startsWith("LIVE :")) {
            clean = "(L) " + clean.substring(6).trim();
        } else if (clean.toUpperCase(Locale.US).startsWith("LIVE:")) {
            clean = "(L) " + clean.substring(5).trim();
        }
        return clean;
    }

    /**
     * Assigns ids in feed order before sorting, so after the sort the ids no longer follow display
     * order.
     */
    private static List<MatchItem> deduplicateAndSort(List<MatchItem> matches) {
        List<MatchItem> unique = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        for (MatchItem match : matches) {
            // The key is the first 22 lowercase title characters plus the start hour counted from
            // the epoch. For example, "(L) Liga Super: Team A vs Team B" and "(L) Liga Super: Team
            // A vs Team C" share the prefix "(l) liga super: team a", so if both start in the same
            // hour only the first is kept.
            String keyPrefix = match.getTitle().substring(0, Math.min(22, match.getTitle().length())).toLowerCase(Locale.US);
            // Floors to whole epoch hours, so copies of one programme starting at 20:15 and 20:45
            // collapse, while copies at 20:45 and 21:05 are both kept.
            long hourFloor = match.getTimestamp() / (60 * 60 * 1000);
            String key = keyPrefix + "_" + hourFloor;
            
            // The first copy wins, and feeds are read in a fixed order, so an earlier feed's
            // channel and badge text are kept over a later feed's.
            if (!seen.contains(key)) {
                seen.add(key);
                unique.add(new MatchItem(
                        unique.size() + 1,
                        match.getTitle(),
                        match.getTime(),
                        match.getCategory(),
                        match.getBadge(),
                        match.getColor(),
                        match.getChannels(),
                        match.getDate(),
                        match.getTimestamp(),
                        match.getStopTimestamp(),
                        match.isLive()
                ));
            }
        }

        // Susun mengikut masa mula secara menaik
        Collections.sort(unique, new Comparator<MatchItem>() {
            @Override
            public int compare(MatchItem a, MatchItem b) {
                // Collections.sort is stable, so items with equal start times keep their
                // first-seen feed order.
                return Long.compare(a.getTimestamp(), b.getTimestamp());
            }
        });

        return unique;
    }

    public static void saveCache(Context context, List<MatchItem> matches) {
        // A null context makes the save a no-op, and the previous cache stays as it was.
        if (context == null) return;
        try {
            // The whole list replaces the previous JSON; nothing is merged with earlier entries.
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            JSONArray array = new JSONArray();
            for (MatchItem item : matches) {
                JSONObject obj = new JSONObject();
                obj.put("id", item.getId());
                obj.put("title", item.getTitle());
                obj.put("time", item.getTime());
                obj.put("category", item.getCategory());
                obj.put("badge", item.getBadge());
                obj.put("color", item.getColor());
                obj.put("channels", item.getChannels());
                obj.put("date", item.getDate());
                obj.put("timestamp", item.getTimestamp());
                obj.put("stop_timestamp", item.getStopTimestamp());
                obj.put("live", item.isLive());
                array.put(obj);
            }
            // apply writes both keys in one asynchronous commit; a failure to build the JSON is
            // caught before this point, so the old cache is then left as it was.
            prefs.edit()
                 .putString(KEY_CACHED_JSON, array.toString())
                 .putLong(KEY_LAST_SYNC, System.currentTimeMillis())
                 .apply();
        } catch (Exception e) {
            Log.e(TAG, "Gagal menyimpan cache EPG: " + e.getMessage());
        }
    }

    /**
     * Returns an empty list when the context is null, when nothing has been saved, or when the
     * first entry fails to parse. Parsing stops at the first failure but keeps the entries already
     * read. The stored time, date and badge strings are reused as saved; only the live flag is
     * worked out again.
     */
    public static List<MatchItem> loadCachedMatches(Context context) {
        List<MatchItem> list = new ArrayList<>();
        if (context == null) return list;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String json = prefs.getString(KEY_CACHED_JSON, null);
            if (json == null) return list;

            long now = System.currentTimeMillis();
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                
                // Descriptions are not saved, so the cache filters can only test the title and
                // display channel.
                String combinedLower = (obj.optString("title") + " " + obj.optString("channels")).toLowerCase(Locale.US);
                // Repeats the sync-time language news blocklist, so entries saved before those
                // rules existed are removed on load.
                if (combinedLower.contains("tamil news") || combinedLower.contains("berita tamil") || combinedLower.contains("seithigal") || combinedLower.contains("seithi") || (combinedLower.contains("tamil") && (combinedLower.contains("news") || combinedLower.contains("berita"))) ||
                    combinedLower.contains("mandarin news") || combinedLower.contains("berita mandarin") || combinedLower.contains("re bao") || combinedLower.contains("hua yu") || combinedLower.contains("huayu") || (combinedLower.contains("mandarin") && (combinedLower.contains("news") || combinedLower.contains("berita"))) ||
                    combinedLower.contains("berita iban") || combinedLower.contains("iban news") || (combinedLower.contains("iban") && (combinedLower.contains("berita") || combinedLower.contains("tvs")))) {
                    continue;
                }

                // Sekat pra-padanan dan pasca-padanan dari cache juga
                if (combinedLower.contains("preshow") || combinedLower.contains("pre-show") || combinedLower.contains("pre show") || combinedLower.contains("pre match") || combinedLower.contains("pre-match") ||
                    combinedLower.contains("postshow") || combinedLower.contains("post-show") || combinedLower.contains("post show") || combinedLower.contains("post match") || combinedLower.contains("post-match") || 
                    combinedLower.contains("prime talk") || combinedLower.contains("nadi arena") || combinedLower.contains("nadi weekend") || combinedLower.contains("nadi world") || combinedLower.contains("nadi bola") || combinedLower.matches(".*\\bnadi\\b.*")) {
                    continue;
                }

                // Kategori data cache lama dikemas kini semula
                String category = obj.optString("category");
                String badge = obj.optString("badge");
                String color = obj.optString("color");
                
                // Each branch only corrects entries with an older category. For example, a saved
                // BOLA SEPAK item whose title contains "T20" comes back as SUKAN LIVE, and
                // anything mentioning "easl" becomes basketball.
                if (combinedLower.contains("bernama news") || combinedLower.contains("tvs tengah") || combinedLower.contains("tengahari") || combinedLower.contains("sana sini")) {
                    category = "BERITA";
                    badge = "📰 BERITA";
                    color = "#0288D1";
                } else if (combinedLower.contains("easl")) {
                    category = "BOLA KERANJANG";
                    badge = "🏀 BOLA KERANJANG";
                    color = "#FF9800";
                } else if ("BOLA SEPAK".equalsIgnoreCase(category) && (combinedLower.contains("cricbuzz") || combinedLower.contains("t20") || combinedLower.matches(".*\\bodi\\b.*") || combinedLower.contains("cricket") || combinedLower.contains("kriket") || combinedLower.contains("pycl"))) {
                    category = "SUKAN LIVE";
                    badge = "📺 SUKAN LIVE";
                    color = "#00E5FF";
                } else if ("BOLA SEPAK".equalsIgnoreCase(category) && combinedLower.contains("interupsi")) {
                    category = "BUAL BICARA";
                    badge = "🎙️ BUAL BICARA";
                    color = "#AB47BC";
                }

                // A missing start gives 0, and a missing stop defaults to start plus 150 minutes;
                // with a start of 0 that stop lies long in the past, so such an entry is always
                // dropped.
                long ts = obj.optLong("timestamp", 0);
                long stopTs = obj.optLong("stop_timestamp", ts + (150 * 60 * 1000));

                // Ended programmes are skipped on every load, so the list shrinks over time even
                // when no new sync runs.
                if (now > stopTs) continue; // buang program masa lalu

                // Worked out again from the current time, since the saved flag reflects the moment
                // of the sync.
                boolean isLiveNow = now >= ts && now <= stopTs;
                // Nama saluran lama dalam cache ditukar kepada nama paparan
                String channelsVal = obj.optString("channels");
                // Only this exact raw id, in any letter case, is rewritten; other raw ids saved
                // earlier are shown unchanged.
                if (channelsVal != null && channelsVal.equalsIgnoreCase("AstroBadminton")) {
                    channelsVal = "Astro Badminton";
                }

                // The saved id is reused, and i + 1 is used only when the entry has no id.
                MatchItem item = new MatchItem(
                        obj.optLong("id", i + 1),
                        obj.optString("title"),
                        obj.optString("time"),
                        category,
                        badge,
                        color,
                        channelsVal,
                        obj.optString("date"),
                        ts,
                        stopTs,
                        isLiveNow
                );

                // The same broadcast rule as at sync time, applied again because an entry that was
                // upcoming when saved may have started since.
                if (item.hasStarted() && !item.hasMalaysianBroadcast()) {
                    continue;
                }

                list.add(item);
            }
        } catch (Exception e) {
            // An error ends the loop, and the entries collected before it are still returned.
            Log.e(TAG, "Gagal memuat cache EPG: " + e.getMessage());
        }
        return list;
    }
}
