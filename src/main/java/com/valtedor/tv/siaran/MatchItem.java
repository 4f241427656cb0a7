/*
 * Holds one broadcast entry as immutable fields and answers time questions against the current
 * clock on each call. The stop time defaults to 150 minutes after the start when it is not given
 * or not positive. hasMalaysianBroadcast decides from the channel text alone whether an entry
 * names a recognised channel, platform or channel number.
 */
package com.valtedor.tv.siaran;

import java.util.Locale;

public class MatchItem {
    private final long id;
    private final String title;
    private final String time;
    private final String category;
    private final String badge;
    private final String color;
    private final String channels;
    private final String date;
    private final long timestamp; // UTC milliseconds
    private final long stopTimestamp; // UTC milliseconds (Penamat)
    /**
     * Set by the caller and never recomputed, so it can disagree with the clock-based hasStarted
     * and hasEnded.
     */
    private final boolean isLive;

    public MatchItem(long id, String title, String time, String category, String badge, String color, String channels, String date, long timestamp, long stopTimestamp, boolean isLive) {
        this.id = id;
        this.title = title;
        this.time = time;
        this.category = category;
        this.badge = badge;
        this.color = color;
        this.channels = channels;
        this.date = date;
        this.timestamp = timestamp;
        // A non-positive stop becomes start plus 9,000,000 ms; e.g. start 1,000,000 with stop 0
        // gives stop 10,000,000.
        this.stopTimestamp = (stopTimestamp > 0) ? stopTimestamp : (timestamp + 150L * 60L * 1000L);
        this.isLive = isLive;
    }

    public MatchItem(long id, String title, String time, String category, String badge, String color, String channels, String date, long timestamp, boolean isLive) {
        // Gives the same 150-minute default span as the other constructor's fallback.
        this(id, title, time, category, badge, color, channels, date, timestamp, timestamp + 150L * 60L * 1000L, isLive);
    }

    public long getId() { return id; }
    public String getTitle() { return title; }
    public String getTime() { return time; }
    public String getCategory() { return category; }
    public String getBadge() { return badge; }
    public String getColor() { return color; }
    public String getChannels() { return channels; }
    public String getDate() { return date; }
    public long getTimestamp() { return timestamp; }
    public long getStopTimestamp() { return stopTimestamp; }
    public boolean isLive() { return isLive; }

    public boolean hasEnded() {
        // Uses a strict comparison, so the exact stop millisecond still counts as running.
        return System.currentTimeMillis() > stopTimestamp;
    }

    public boolean hasStarted() {
        // isLive short-circuits, so a live-flagged item counts as started even before its
        // timestamp.
        return isLive || (System.currentTimeMillis() >= timestamp);
    }

    /**
     * Mengesahkan bahawa saluran siaran mengandungi rancangan Malaysia sebenar (sooka, Astro, SPOTV, bein SPORTS, RTM, dll.).
     */
    public boolean hasMalaysianBroadcast() {
        // Null, empty or whitespace-only channel text counts as having no broadcast.
        if (this.channels == null) return false;
        // Lowercased with Locale.ROOT so the substring checks are case-insensitive; short keys
        // such as "ch " match any channel-number text like CH 801.
        String ch = this.channels.trim().toLowerCase(Locale.ROOT);
        if (ch.isEmpty()) return false;
        
        // Tapis: Batalkan siaran/saluran yang masih dalam status menyusul/menanti/tidak diumumkan lagi
        if (ch.contains("menyusul") || ch.contains("menanti") || ch.contains("tiada siaran") || 
            ch.contains("tiada info") || ch.contains("akan diumumkan")) {
            // Pending-status phrases are checked before the keywords, so text that names a channel
            // but is still marked pending is rejected.
            return false;
        }
        
        // Saluran, platform atau nombor saluran siaran yang dikenali
        return ch.contains("astro") ||
               ch.contains("sooka") ||
               ch.contains("spotv") || ch.contains("bein") || ch.contains("rtm") || 
               ch.contains("sukan+") || ch.contains("sukan rtm") || 
               ch.contains("tv1") || ch.contains("tv2") || ch.contains("okey") || 
               ch.contains("tvs") || ch.contains("tv3") || ch.contains("tv9") || 
               ch.contains("8tv") || ch.contains("unifi") || ch.contains("premier sports") ||
               ch.contains("mytv") || ch.contains("bernama") || ch.contains("alhijrah") ||
               ch.contains("ch ") || ch.contains("channel");
    }
}
