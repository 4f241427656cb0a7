/*
 * Builds and shows a TV-oriented dialog that lists the broadcast schedule for one channel at a
 * time, chosen through a row of tab buttons. The match list is loaded once per dialog, and every
 * tab click runs one shared listener that restyles the tabs, maps the clicked tab to a search key
 * and display name, and calls renderSchedule. renderSchedule rebuilds the container from scratch:
 * it filters matches by a case-insensitive substring test on their channel text, sorts them by
 * start time, and inflates one row per match with a status badge. A row launches playback through
 * MatchAdapter and closes the dialog.
 */
package com.valtedor.tv.siaran;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ChannelScheduleDialog {

    public static void show(Context context) {
        if (context == null) return;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent because the AlertDialog, not a view group, hosts this
        // layout.
        View dialogView = inflater.inflate(R.layout.dialog_channel_schedule, null);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .create();

        // The transparent window background lets the layout's own drawable show instead of the
        // default dialog frame.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView btnClose = dialogView.findViewById(R.id.btnScheduleClose);
        TextView tvTitle = dialogView.findViewById(R.id.tvScheduleChannelTitle);
        LinearLayout llScheduleContainer = dialogView.findViewById(R.id.llScheduleContainer);

        TextView tabArena = dialogView.findViewById(R.id.tabChanArena);
        TextView tabArenaBola = dialogView.findViewById(R.id.tabChanArenaBola);
        TextView tabBadminton = dialogView.findViewById(R.id.tabChanBadminton);
        TextView tabSpotv = dialogView.findViewById(R.id.tabChanSpotv);
        TextView tabSpotv2 = dialogView.findViewById(R.id.tabChanSpotv2);
        TextView tabBein1 = dialogView.findViewById(R.id.tabChanBein1);
        TextView tabBein2 = dialogView.findViewById(R.id.tabChanBein2);
        TextView tabBein3 = dialogView.findViewById(R.id.tabChanBein3);
        TextView tabSukanPlus = dialogView.findViewById(R.id.tabChanSukanPlus);
        TextView tabTvOkey = dialogView.findViewById(R.id.tabChanTvOkey);
        TextView tabTvs = dialogView.findViewById(R.id.tabChanTvs);

        // The order here has no effect on matching, because the listener compares views by
        // identity; it only fixes which tabs get reset on each click.
        final TextView[] tabs = {
                tabArena, tabArenaBola, tabBadminton, tabSpotv, tabSpotv2,
                tabBein1, tabBein2, tabBein3, tabSukanPlus, tabTvOkey, tabTvs
        };

        btnClose.setOnClickListener(v -> dialog.dismiss());

        // Fetch all matches
        List<MatchItem> allMatches = MatchData.getMatches(context);

        // One listener serves all eleven tabs and tells them apart with reference comparisons
        // against the local TextView variables. The list loaded above is captured, so switching
        // tabs filters it again but never reloads it.
        View.OnClickListener tabClickListener = v -> {
            // Reset all tabs styling
            for (TextView tab : tabs) {
                tab.setBackgroundResource(R.drawable.btn_action_bg);
                tab.setTextColor(Color.parseColor("#ECEFF1"));
            }

            // Highlight clicked tab
            v.setBackgroundResource(R.drawable.btn_ott_primary_bg);
            ((TextView)v).setTextColor(Color.parseColor("#081018"));

            // These defaults belong to the first tab, which has no branch below and falls through
            // to them.
            String channelKey = "Astro Arena";
            String channelName = "Astro Arena (CH 801)";

            if (v == tabArenaBola) {
                channelKey = "Arena Bola";
                channelName = "Astro Arena Bola (CH 803)";
            } else if (v == tabBadminton) {
                channelKey = "Badminton";
                channelName = "Astro Badminton";
            } else if (v == tabSpotv) {
                channelKey = "SPOTV";
                channelName = "SPOTV (CH 815 / Unifi 706)";
            } else if (v == tabSpotv2) {
                channelKey = "SPOTV2";
                channelName = "SPOTV 2 (CH 816 / Unifi 707)";
            } else if (v == tabBein1) {
                channelKey = "beIN Sports 1";
                channelName = "beIN Sports 1 (CH 818)";
            } else if (v == tabBein2) {
                channelKey = "beIN Sports 2";
                channelName = "beIN Sports 2 (CH 819)";
            } else if (v == tabBein3) {
                channelKey = "beIN Sports 3";
                channelName = "beIN Sports 3 (CH 820)";
            } else if (v == tabSukanPlus) {
                channelKey = "Sukan+";
                channelName = "Sukan+ • RTMKlik";
            } else if (v == tabTvOkey) {
                channelKey = "TV Okey";
                channelName = "TV Okey • RTMKlik";
            } else if (v == tabTvs) {
                channelKey = "TVS";
                channelName = "TVS (CH 122) • MYTV";
            }

            renderSchedule(context, dialog, allMatches, channelKey, channelName, tvTitle, llScheduleContainer);
        };

        for (TextView tab : tabs) {
            tab.setOnClickListener(tabClickListener);
        }

        // Initialize with Astro Arena default
        renderSchedule(context, dialog, allMatches, "Astro Arena", "Astro Arena (CH 801)", tvTitle, llScheduleContainer);

        dialog.show();
        // Focus is requested after show() so that D-pad navigation starts on the first tab.
        tabArena.requestFocus();
    }

    /**
     * Called once when the dialog opens and again on every tab click, always redrawing the whole
     * list for the given key.
     */
    private static void renderSchedule(Context context, AlertDialog dialog, List<MatchItem> allMatches, 
                                       String channelKey, String channelName,
                                       TextView tvTitle, LinearLayout container) {
        // Clearing first is required, because each call appends rows; without it, switching tabs
        // would stack one channel's schedule under another's.
        container.removeAllViews();

        List<MatchItem> filtered = new ArrayList<>();
        // Both the key and each item's channel text are lowercased with Locale.ROOT, which makes
        // the contains() test case-insensitive whatever the device locale.
        String lowerKey = channelKey.toLowerCase(Locale.ROOT);

        for (MatchItem item : allMatches) {
            String chans = item.getChannels();
            // Items with no channel text can never match a tab and are skipped.
            if (chans == null) continue;
            String lowerChans = chans.toLowerCase(Locale.ROOT);

            // The key for the first of the two related tabs is a substring of the second's key, so
            // an item whose channels read "spotv2" would otherwise also appear under the shorter
            // key. Any item whose channel text mentions the longer key is left out, even if it
            // also lists the shorter one.
            if (lowerKey.equals("spotv")) {
                // Exclude SPOTV2 from general SPOTV filter
                if (lowerChans.contains("spotv2")) {
                    continue;
                }
            }
            // Likewise "astro arena" is a substring of "astro arena bola".
            if (lowerKey.equals("astro arena") && lowerChans.contains("arena bola")) {
                continue;
            }

            if (lowerChans.contains(lowerKey)) {
                filtered.add(item);
            }
        }

        // Sort filtered matches by timestamp (in ascending order)
        Collections.sort(filtered, Comparator.comparingLong(MatchItem::getTimestamp));

        // The count is taken after filtering, so it matches the number of rows drawn below.
        tvTitle.setText("Jadual Siaran: " + channelName + " (" + filtered.size() + " Siaran)");

        // With no matches, a single centered message replaces the rows, and the early return skips
        // the inflater setup.
        if (filtered.isEmpty()) {
            TextView tvEmpty = new TextView(context);
            tvEmpty.setText("Tiada data jadual untuk saluran ini pada masa sekarang.\nSila klik 'Kemas Kini Jadual' untuk memuat semula suapan EPG.");
            tvEmpty.setTextColor(Color.parseColor("#90A4AE"));
            tvEmpty.setPadding(0, 40, 0, 40);
            tvEmpty.setGravity(android.view.Gravity.CENTER);
            container.addView(tvEmpty);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        // The clock is read once, so every row's badge is judged against the same instant.
        long nowMs = System.currentTimeMillis();

        for (MatchItem item : filtered) {
            View row = inflater.inflate(R.layout.item_channel_schedule, container, false);

            TextView tvTime = row.findViewById(R.id.tvProgTime);
            TextView tvBadge = row.findViewById(R.id.tvProgBadge);
            TextView tvTitleValue = row.findViewById(R.id.tvProgTitle);
            View btnWatch = row.findViewById(R.id.btnProgWatch);

            tvTime.setText(item.getTime());
            tvTitleValue.setText(item.getTitle());

            // Set Status Badge & Styling
            if (nowMs >= item.getTimestamp() && nowMs <= item.getStopTimestamp()) {
                tvBadge.setText("🔴 LIVE SEKARANG");
                tvBadge.setTextColor(Color.parseColor("#FF5252")); // Red
            } else if (nowMs > item.getStopTimestamp()) {
                tvBadge.setText("TAMAT");
                tvBadge.setTextColor(Color.parseColor("#78909C")); // Muted
            } else {
                // Upcoming rows show the item's date when it has one, and a fixed label otherwise.
                tvBadge.setText(item.getDate() != null ? item.getDate() : "AKAN DATANG");
                tvBadge.setTextColor(Color.parseColor("#00E5FF")); // Cyan
            }

            // The dialog is dismissed before launching, so it does not stay on screen behind the
            // player. The row and its watch button share this listener, so either one opens the
            // same channel.
            View.OnClickListener launchListener = v -> {
                dialog.dismiss();
                MatchAdapter.launchOttChannel(context, item.getChannels(), item.getTitle());
            };

            row.setOnClickListener(launchListener);
            btnWatch.setOnClickListener(launchListener);

            // A small scale-up on focus marks the selected row during remote-control navigation,
            // and losing focus returns it to full size.
            row.setOnFocusChangeListener((v, hasFocus) -> {
                v.animate().scaleX(hasFocus ? 1.02f : 1.0f).scaleY(hasFocus ? 1.02f : 1.0f).setDuration(100).start();
            });

            container.addView(row);
        }
    }
}
