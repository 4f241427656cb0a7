package com.valtedor.tv.siaran;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the latest table of the live score feed in memory. Cards, the scoreboard dialog and goal
 * alerts look a schedule title up in it.
 */
public class LiveScoreManager {
    private static final String TAG = "LiveScoreManager";

    // Suapan skor langsung: tatasusunan JSON {home, away, score, status, live}
    public static final String SCORE_FEED_URL = System.getProperty("siaran.score.url", "https://scores.example/live.json");

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced whole after each good read, so readers never see a half-filled table.
     */
    private static volatile List<ScoreInfo> scores = new ArrayList<>();

    public static class ScoreInfo {
        private final String homeTeam;
        private final String awayTeam;
        public final String scoreText;
        public final String statusText;
        public final boolean isLive;

        ScoreInfo(String homeTeam, String awayTeam, String scoreText, String statusText, boolean isLive) {
            this.homeTeam = homeTeam;
            this.awayTeam = awayTeam;
            this.scoreText = scoreText;
            this.statusText = statusText;
            this.isLive = isLive;
        }

        /**
         * Teks lencana skor pada kad, contohnya "⚽ 2-1 (45')".
         */
        public String getFormatted() {
            return "⚽ " + scoreText + (statusText.isEmpty() ? "" : " (" + statusText + ")");
        }
    }

    /**
     * Reads the feed off the main thread. The callback runs on the main thread afterwards, also
     * when the read failed, in which case the previous table stays.
     */
    public static void fetchLiveScores(Runnable onDone) {
        new Thread(() -> {
            try {
                JSONArray array = new JSONArray(UpdateManager.fetchUrlString(SCORE_FEED_URL));
                List<ScoreInfo> fresh = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    fresh.add(new ScoreInfo(obj.optString("home").trim(), obj.optString("away").trim(),
                            obj.optString("score").trim(), obj.optString("status").trim(), obj.optBoolean("live")));
                }
                scores = fresh;
            } catch (Exception e) {
                Log.w(TAG, "Gagal memuat skor langsung: " + e.getMessage());
            }
            if (onDone != null) {
                mainHandler.post(onDone);
            }
        }, "live-score-worker").start();
    }

    /**
     * The first entry whose home and away names both occur in the title, ignoring case, or null.
     */
    public static ScoreInfo getScoreInfo(String title) {
        if (title == null) return null;
        String lowerTitle = title.toLowerCase(Locale.ROOT);
        for (ScoreInfo info : scores) {
            if (!info.homeTeam.isEmpty() && !info.awayTeam.isEmpty()
                    && lowerTitle.contains(info.homeTeam.toLowerCase(Locale.ROOT))
                    && lowerTitle.contains(info.awayTeam.toLowerCase(Locale.ROOT))) {
                return info;
            }
        }
        return null;
    }
}
