/*
 * Shows a scoreboard dialog with four filter tabs over a match list that is loaded once from
 * MatchData when the dialog opens. A tab click restyles all four tabs and stores the choice in a
 * one-element array. It then rebuilds the card list through populateScoreboard. The same array is
 * read by a runnable posted on the main-thread handler, which fetches live scores every 15 seconds
 * and redraws while the dialog is showing. The dismiss listener removes that runnable.
 * populateScoreboard filters the matches, counts the live ones and inflates one card per match,
 * using parseTeams to split each title into home and away names.
 */
package com.valtedor.tv.siaran;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MultiScoreDialog {

    /**
     * Bound to the main looper so the refresh runnable runs on the UI thread, where the dialog's
     * views are changed.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The newest dialog's runnable. Each dialog's dismiss listener removes its own runnable and
     * clears this reference only while it still points there.
     */
    private static Runnable autoRefreshRunnable;

    public static void show(Context context) {
        // With no context nothing is inflated or shown.
        if (context == null) return;

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_multi_score, null);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .create();

        if (dialog.getWindow() != null) {
            // Clears the window's default background so only the inflated layout's own drawing is
            // visible.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView btnClose = dialogView.findViewById(R.id.btnMultiClose);
        TextView tvSubtitle = dialogView.findViewById(R.id.tvMultiScoreSubtitle);
        LinearLayout container = dialogView.findViewById(R.id.llMultiScoreContainer);

        // Tab initialization
        TextView tabLive = dialogView.findViewById(R.id.tabMultiLive);
        TextView tabAll = dialogView.findViewById(R.id.tabMultiAll);
        TextView tabMalaysia = dialogView.findViewById(R.id.tabMultiMalaysia);
        TextView tabFav = dialogView.findViewById(R.id.tabMultiFav);

        btnClose.setOnClickListener(v -> dialog.dismiss());

        // Muat semua data perlawanan
        List<MatchItem> matches = MatchData.getMatches(context);
        // A one-element array lets both the tab lambda and the refresh runnable read and replace
        // the current tab while the variable itself stays effectively final.
        String[] activeTab = {"live"}; // Default status aktif

        // Every tab is reset to the plain style before the clicked one is highlighted, so only one
        // tab looks selected at a time.
        View.OnClickListener tabListener = v -> {
            tabLive.setBackgroundResource(R.drawable.btn_action_bg);
            tabLive.setTextColor(Color.parseColor("#ECEFF1"));
            tabAll.setBackgroundResource(R.drawable.btn_action_bg);
            tabAll.setTextColor(Color.parseColor("#ECEFF1"));
            tabMalaysia.setBackgroundResource(R.drawable.btn_action_bg);
            tabMalaysia.setTextColor(Color.parseColor("#ECEFF1"));
            tabFav.setBackgroundResource(R.drawable.btn_action_bg);
            tabFav.setTextColor(Color.parseColor("#ECEFF1"));

            TextView selected = (TextView) v;
            selected.setBackgroundResource(R.drawable.btn_ott_primary_bg);
            selected.setTextColor(Color.parseColor("#081018"));

            // A view that is none of the four tabs leaves activeTab unchanged, but the list is
            // still redrawn.
            if (v == tabLive) activeTab[0] = "live";
            else if (v == tabAll) activeTab[0] = "all";
            else if (v == tabMalaysia) activeTab[0] = "malaysia";
            else if (v == tabFav) activeTab[0] = "fav";

            // Passes the same list captured when the dialog opened, so a tab click changes only
            // the filtering, not the match data.
            populateScoreboard(context, container, matches, activeTab[0], tvSubtitle);
        };

        tabLive.setOnClickListener(tabListener);
        tabAll.setOnClickListener(tabListener);
        tabMalaysia.setOnClickListener(tabListener);
        tabFav.setOnClickListener(tabListener);

        // Muatkan senarai papan markah pertama kalinya
        populateScoreboard(context, container, matches, activeTab[0], tvSubtitle);

        // Jadualkan auto-refresh skor langsung setiap 15 saat selagi dialog ini terbuka
        Runnable refresh = autoRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                // The fetch callback can arrive after the dialog has closed, so it redraws only
                // while the dialog is still showing.
                LiveScoreManager.fetchLiveScores(() -> {
                    if (dialog.isShowing()) {
                        populateScoreboard(context, container, matches, activeTab[0], tvSubtitle);
                    }
                });
                // Reschedules itself on every run, whatever the fetch result, so the cycle
                // continues until the dismiss listener removes it.
                mainHandler.postDelayed(this, 15000); // Auto refresh setiap 15 saat
            }
        };
        // The first refresh waits 15 seconds because the list was already filled once just above.
        mainHandler.postDelayed(autoRefreshRunnable, 15000);

        // Clear handler bila dialog ditutup
        dialog.setOnDismissListener(dismissed -> {
            mainHandler.removeCallbacks(refresh);
            if (autoRefreshRunnable == refresh) {
                autoRefreshRunnable = null;
            }
        });

        dialog.show();
        tabLive.requestFocus();
    }

    /**
     * Clears the container first, so each call replaces the cards instead of adding to them.
     */
    private static void populateScoreboard(Context context, LinearLayout container, List<MatchItem> allMatches, String tab, TextView tvSubtitle) {
        container.removeAllViews();

        List<MatchItem> filteredList = new ArrayList<>();
        int liveCount = 0;

        for (MatchItem match : allMatches) {
            // Penapisan wajib: Dibuang jika sudah bermula (hasStarted == true) dan BUKAN perlawanan di Malaysia
            if (match.hasStarted() && !match.hasMalaysianBroadcast()) continue;

            String title = match.getTitle();
            String titleLower = title.toLowerCase(Locale.ROOT);
            String catLower = match.getCategory().toLowerCase(Locale.ROOT);

            LiveScoreManager.ScoreInfo score = LiveScoreManager.getScoreInfo(title);
            // A match counts as live if either the score feed marks it live or the match itself
            // reports live.
            boolean isLive = (score != null && score.isLive) || match.isLive();

            // Counts across all matches that pass the started filter, before tab filtering, so the
            // subtitle shows the same number on every tab; for example, with 3 live matches and
            // only 1 favourite shown on the fav tab, it still says 3.
            if (isLive) liveCount++;

            boolean matchesTab = false;
            if ("live".equalsIgnoreCase(tab)) {
                matchesTab = isLive;
            } else if ("fav".equalsIgnoreCase(tab)) {
                matchesTab = FavoriteManager.isFavorite(context, title);
            } else if ("malaysia".equalsIgnoreCase(tab)) {
                // Keyword tests on the lowercased title, category and channels; for example, a
                // category of "Liga Super" matches through "liga super", and channels "RTM Sukan"
                // match through "rtm".
                matchesTab = titleLower.contains("malaysia") || titleLower.contains("super league") ||
                        titleLower.contains("piala") || titleLower.contains("stl") ||
                        titleLower.contains("mpl") || catLower.contains("liga super") ||
                        catLower.contains("piala malaysia") || catLower.contains("stl") ||
                        match.getChannels().toLowerCase(Locale.ROOT).contains("rtm") ||
                        match.getChannels().toLowerCase(Locale.ROOT).contains("tvs");
            } else {
                // Any other tab value, including "all", takes every match that passed the started
                // filter.
                matchesTab = true; // Tab "All" menerima semua
            }

            if (matchesTab) {
                filteredList.add(match);
            }
        }

        if (tvSubtitle != null) {
            tvSubtitle.setText("🔴 " + liveCount + " perlawanan sedang berlangsung langsung sekarang (Auto-sync 15s)");
        }

        // When nothing passes the filter, a single centred message replaces the cards, with
        // wording specific to the live tab.
        if (filteredList.isEmpty()) {
            TextView empty = new TextView(context);
            if ("live".equalsIgnoreCase(tab)) {
                empty.setText("Tiada perlawanan yang sedang LIVE pada ketika ini.\nSila semak tab 'SEMUA PERLAWANAN' untuk sepak mula seterusnya.");
            } else {
                empty.setText("Tiada perlawanan dalam senarai bagi kategori ini.");
            }
            empty.setTextColor(Color.parseColor("#78909C"));
            empty.setTextSize(13);
            empty.setPadding(0, 50, 0, 50);
            empty.setGravity(Gravity.CENTER);
            container.addView(empty);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        for (MatchItem match : filteredList) {
            // Inflates against the container for its layout params but with attach false, because
            // the view is added explicitly at the end of the loop.
            View itemView = inflater.inflate(R.layout.item_multi_score_card, container, false);

            TextView tvCategory = itemView.findViewById(R.id.tvMultiCategory);
            TextView tvStatusBadge = itemView.findViewById(R.id.tvMultiStatusBadge);
            TextView tvHomeName = itemView.findViewById(R.id.tvMultiHomeName);
            TextView tvAwayName = itemView.findViewById(R.id.tvMultiAwayName);
            TextView tvScoreText = itemView.findViewById(R.id.tvMultiScoreText);
            TextView tvTimeDetail = itemView.findViewById(R.id.tvMultiTimeDetail);
            TextView tvChannels = itemView.findViewById(R.id.tvMultiChannels);
            TextView btnWatch = itemView.findViewById(R.id.btnMultiWatch);

            String fullTitle = match.getTitle();
            String[] teams = parseTeams(fullTitle);
            String homeName = teams[0];
            String awayName = teams[1];

            tvHomeName.setText(homeName);
            // When no away team could be parsed, the category fills the away slot so it is not
            // left blank.
            tvAwayName.setText(awayName.isEmpty() ? match.getCategory() : awayName);
            tvCategory.setText(match.getCategory().toUpperCase(Locale.ROOT) + " • " + match.getDate());
            tvChannels.setText("📺 " + match.getChannels());

            LiveScoreManager.ScoreInfo score = LiveScoreManager.getScoreInfo(fullTitle);
            if (score != null) {
                tvScoreText.setText(score.scoreText);
                if (score.isLive) {
                    tvScoreText.setTextColor(Color.parseColor("#FF5252"));
                    tvStatusBadge.setText("🔴 LIVE " + score.statusText);
                    tvStatusBadge.setTextColor(Color.parseColor("#FF5252"));
                    tvTimeDetail.setText("Sedang Bersiaran Langsung");
                    tvTimeDetail.setTextColor(Color.parseColor("#FF5252"));
                } else {
                    // A non-live feed status containing "ft" or "tamat" is shown as a full-time
                    // result; for example, "FT" lowercases to "ft". Any other status is shown as
                    // it is, with the scheduled time.
                    String status = score.statusText.toLowerCase(Locale.ROOT);
                    if (status.contains("ft") || status.contains("tamat")) {
                        tvScoreText.setTextColor(Color.parseColor("#00FF66"));
                        tvStatusBadge.setText("🏁 TAMAT (FT)");
                        tvStatusBadge.setTextColor(Color.parseColor("#FFD600"));
                        tvTimeDetail.setText("Keputusan Penuh");
                        tvTimeDetail.setTextColor(Color.parseColor("#FFD600"));
                    } else {
                        tvScoreText.setTextColor(Color.parseColor("#00E5FF"));
                        tvStatusBadge.setText(score.statusText);
                        tvTimeDetail.setText(match.getTime());
                    }
                }
            } else {
                // Fallback status based on timestamp if match is not matched with remote score feed
                if (match.isLive()) {
                    tvScoreText.setText("LIVE");
                    tvScoreText.setTextColor(Color.parseColor("#FF5252"));
                    tvStatusBadge.setText("🔴 SEDANG LIVE");
                    tvStatusBadge.setTextColor(Color.parseColor("#FF5252"));
                    tvTimeDetail.setText("Masa Permainan Sedang Berlangsung");
                } else if (match.hasEnded()) {
                    tvScoreText.setText("FT");
                    tvScoreText.setTextColor(Color.parseColor("#00FF66"));
                    tvStatusBadge.setText("🏁 TAMAT");
                    tvStatusBadge.setTextColor(Color.parseColor("#FFD600"));
                    tvTimeDetail.setText("Perlawanan Selesai");
                } else {
                    tvScoreText.setText("VS");
                    tvScoreText.setTextColor(Color.parseColor("#00E5FF"));
                    tvStatusBadge.setText("⏰ " + match.getTime());
                    tvStatusBadge.setTextColor(Color.parseColor("#90A4AE"));
                    tvTimeDetail.setText("Sepak Mula: " + match.getTime());
                }
            }

            btnWatch.setOnClickListener(v -> {
                // Passes this card's own match, captured per loop iteration, so each button opens
                // its own channels.
                MatchAdapter.launchOttChannel(context, match.getChannels(), match.getTitle());
            });

            container.addView(itemView);
        }
    }

    /**
     * Tries the separators " vs ", " v ", " - " and " lawan " in that order against the lowercased
     * title and splits at the first one found. The check index > 0 requires text before the
     * separator. The away part is cut at its first "(", so "Selangor vs JDT (Liga Super)" gives
     * "Selangor" and "JDT". A null title gives two empty strings, and a title with no separator
     * returns itself with an empty away name.
     */
    private static String[] parseTeams(String title) {
        if (title == null) return new String[]{"", ""};
        String[] separators = {" vs ", " v ", " - ", " lawan "};
        for (String sep : separators) {
            int index = title.toLowerCase(Locale.ROOT).indexOf(sep);
            if (index > 0) {
                String home = title.substring(0, index).trim();
                String away = title.substring(index + sep.length()).trim();
                int parenIndex = away.indexOf("(");
                // A "(" at position 0 of the away part is not cut, so the away name is never
                // reduced to empty text here.
                if (parenIndex > 0) {
                    away = away.substring(0, parenIndex).trim();
                }
                return new String[]{home, away};
            }
        }
        return new String[]{title, ""};
    }
}
