/*
 * Polls live scores every 30 seconds on the main looper while an activity is alive, and shows a
 * toast when a favorite match's total goals go up. A self-reposting Runnable drives each cycle: it
 * calls LiveScoreManager.fetchLiveScores, and that call's callback runs checkGoalAlerts and then
 * the caller's refresh hook. All state is static and shared: the polling flag, the current
 * runnable, and the last seen score for each title. startMonitoring does nothing while polling is
 * already on, and stopMonitoring must run before a new start can take effect.
 */
package com.valtedor.tv.siaran;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GoalAlertManager {
    private static final String TAG = "GoalAlertManager";
    /**
     * Keyed by match title and never cleared, so the baselines survive stop and start.
     */
    private static final Map<String, String> previousScores = new ConcurrentHashMap<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Runnable pollRunnable = null;
    private static boolean isPolling = false;

    public static void startMonitoring(Activity activity, Runnable onScoresRefreshed) {
        // The flag makes a second start a no-op, so only one poll loop runs at a time.
        if (activity == null || isPolling) return;
        isPolling = true;

        pollRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop ends itself once the activity is finishing or destroyed, and it clears
                // the flag so that a later start is not blocked.
                if (!isPolling || activity.isFinishing() || activity.isDestroyed()) {
                    isPolling = false;
                    return;
                }

                LiveScoreManager.fetchLiveScores(() -> {
                    checkGoalAlerts(activity);
                    if (onScoresRefreshed != null) {
                        onScoresRefreshed.run();
                    }
                });

                // The next cycle is posted right after the fetch is requested, not when it
                // completes, so cycles stay 30 s apart however long a fetch takes.
                mainHandler.postDelayed(this, 30000); // Poll every 30 seconds
            }
        };
        mainHandler.post(pollRunnable);
    }

    public static void stopMonitoring() {
        // Clearing the flag also stops a run that is already queued, because run() checks it
        // first.
        isPolling = false;
        if (pollRunnable != null) {
            mainHandler.removeCallbacks(pollRunnable);
            pollRunnable = null;
        }
    }

    /**
     * Only matches that are favorites and currently live are compared; all others are skipped
     * without touching the stored scores.
     */
    private static void checkGoalAlerts(Context context) {
        if (context == null) return;

        List<MatchItem> matches = MatchData.getMatches(context);
        for (MatchItem m : matches) {
            String title = m.getTitle();
            if (title == null || !FavoriteManager.isFavorite(context, title)) {
                continue;
            }

            LiveScoreManager.ScoreInfo info = LiveScoreManager.getScoreInfo(title);
            if (info == null || !info.isLive) {
                continue;
            }

            String prevScore = previousScores.get(title);
            String currentScore = info.scoreText.trim();

            // The first score seen for a title only records a baseline and never raises an alert.
            if (prevScore != null && !prevScore.equals(currentScore)) {
                // Check if score increased
                if (isGoalScored(prevScore, currentScore)) {
                    showGoalToast(context, title, currentScore, info.statusText);
                }
            }

            // The stored score is updated on every live check, so each change is compared against
            // the previous poll only.
            previousScores.put(title, currentScore);
        }
    }

    /**
     * A goal means the total of both sides went up. For example, "1-0" to "2-0" goes from 1 to 2
     * and alerts, while "1-1" to "2-0" stays at 2 and does not. If either score fails to parse,
     * any change at all counts as a goal.
     */
    private static boolean isGoalScored(String prev, String curr) {
        try {
            int prevTotal = parseTotalGoals(prev);
            int currTotal = parseTotalGoals(curr);
            return currTotal > prevTotal;
        } catch (Exception e) {
            // Fallback for non-standard score formats
            return !prev.equals(curr);
        }
    }

    /**
     * Only a score with exactly two parts separated by a hyphen is summed. Any other shape, such
     * as "2-1-0" or a score with no hyphen, gives 0, so going from such a score to "1-0" reads as
     * a rise.
     */
    private static int parseTotalGoals(String score) {
        String[] parts = score.split("-");
        if (parts.length == 2) {
            int homeGoals = Integer.parseInt(parts[0].trim());
            int awayGoals = Integer.parseInt(parts[1].trim());
            return homeGoals + awayGoals;
        }
        return 0;
    }

    private static void showGoalToast(Context context, String title, String score, String status) {
        // Posted to the main handler because creating and showing a toast touches the UI.
        mainHandler.post(() -> {
            try {
                Toast toast = new Toast(context.getApplicationContext());
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);

                TextView tv = new TextView(context.getApplicationContext());
                tv.setBackgroundResource(R.drawable.card_bg);
                tv.setPadding(30, 20, 30, 20);
                tv.setTextColor(Color.WHITE);
                tv.setTextSize(15);
                // An empty status string is shown as "LIVE". A null status throws here and lands
                // in the plain fallback toast below.
                tv.setText("⚽ GOOLLL! (" + (status.isEmpty() ? "LIVE" : status) + ")\n" + title + "\nSkor Terkini: " + score);

                toast.setView(tv);
                toast.show();
            } catch (Exception e) {
                // Generic fallback toast
                Toast.makeText(context, "⚽ GOOLLL! " + title + " (" + score + ")", Toast.LENGTH_LONG).show();
            }
        });
    }
}
