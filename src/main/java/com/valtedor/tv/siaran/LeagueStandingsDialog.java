/*
 * Shows league tables in a dialog with four tabs, where index i of the tab views pairs with index
 * i of the league keys. Choosing a tab restyles all tabs and shows a loading message. It then
 * starts a worker thread that reads the whole standings document and takes one league's array from
 * it. The worker posts that array back through the shared main-looper handler, where renderTable
 * draws either a failure message, a no-data message or a header with one weighted row per entry.
 * The container's tag holds the key of the latest choice, and a result whose key no longer matches
 * the tag is dropped.
 */
package com.valtedor.tv.siaran;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * League tables in a tabbed dialog. Each tab reads its league off the main thread from the
 * standings feed: one JSON object keyed epl, laliga, ucl and msl, each an array of
 * {pos, team, played, points}.
 */
public class LeagueStandingsDialog {
    private static final String TAG = "LeagueStandingsDialog";

    // Suapan kedudukan liga
    public static final String STANDINGS_URL = System.getProperty("siaran.standings.url", "https://standings.example/standings.json");

    /**
     * Static, so every dialog shares it. Because it is bound to the main looper, the worker's
     * result touches views only on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void show(Context context) {
        // A null context returns silently: no dialog is built or shown.
        if (context == null) return;

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_league_standings, null);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .create();

        if (dialog.getWindow() != null) {
            // With a transparent window, only the inflated layout's own background is visible
            // around the content.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        LinearLayout container = dialogView.findViewById(R.id.llStandingsContainer);
        // This order must stay in step with leagueKeys below. Swapping one array without the other
        // would make a tab load another league's table.
        final TextView[] tabs = {
                dialogView.findViewById(R.id.tabLeagueEpl),
                dialogView.findViewById(R.id.tabLeagueLaLiga),
                dialogView.findViewById(R.id.tabLeagueUcl),
                dialogView.findViewById(R.id.tabLeagueMsl)
        };
        final String[] leagueKeys = {"epl", "laliga", "ucl", "msl"};

        dialogView.findViewById(R.id.btnClose).setOnClickListener(v -> dialog.dismiss());
        for (int i = 0; i < tabs.length; i++) {
            // The key is copied into a final local on each pass, so each listener keeps its own
            // league rather than the loop's last value.
            final String key = leagueKeys[i];
            tabs[i].setOnClickListener(v -> selectLeague(context, tabs, (TextView) v, key, container));
        }

        // EPL dipilih semasa dibuka
        selectLeague(context, tabs, tabs[0], leagueKeys[0], container);

        // The first league's read is already running before the dialog appears, so its loading
        // message is the first thing shown.
        dialog.show();
        tabs[0].requestFocus();
    }

    /**
     * Called on the main thread by show and by tab clicks. A new worker is started on every call,
     * and earlier workers are never stopped. Their stale results are filtered by the tag check
     * instead, and every call reads the full document again for its one league.
     */
    private static void selectLeague(Context context, TextView[] tabs, TextView selected, String key, LinearLayout container) {
        for (TextView tab : tabs) {
            tab.setBackgroundResource(R.drawable.btn_action_bg);
            tab.setTextColor(Color.parseColor("#ECEFF1"));
        }
        selected.setBackgroundResource(R.drawable.btn_ott_primary_bg);
        selected.setTextColor(Color.parseColor("#081018"));

        // The tag names the league last chosen, so a slow read for an earlier tab is dropped.
        container.setTag(key);
        // Clears the previous table or message so that the loading text stands alone until the
        // result arrives.
        container.removeAllViews();
        container.addView(messageView(context, "⏳ Memuatkan kedudukan liga..."));

        new Thread(() -> {
            // The array stays null when the read or the JSON parse throws. renderTable shows null
            // as a failure, not as "no data".
            JSONArray rows = null;
            try {
                rows = new JSONObject(UpdateManager.fetchUrlString(STANDINGS_URL)).optJSONArray(key);
                // A document without this league's key gives an empty array instead. For example,
                // a document holding only "epl" makes the "msl" tab show the no-data message.
                if (rows == null) rows = new JSONArray();
            } catch (Exception e) {
                Log.w(TAG, "Gagal memuat kedudukan liga: " + e.getMessage());
            }
            // This is an effectively final copy for the posted lambda, because rows is reassigned
            // above.
            final JSONArray result = rows;
            mainHandler.post(() -> {
                // Example: clicking epl and then laliga sets the tag to "laliga", so the late epl
                // result fails this check and is not drawn. Clicking epl, laliga, epl again lets
                // both epl results through, and the later one replaces the earlier.
                if (key.equals(container.getTag())) {
                    renderTable(context, container, result);
                }
            });
        }, "league-standings-worker").start();
    }

    /**
     * A null table means the read failed; an empty one that the league has no rows.
     */
    private static void renderTable(Context context, LinearLayout container, JSONArray rows) {
        // This removes the loading message before any outcome is drawn, so exactly one of the
        // three outcomes is on screen.
        container.removeAllViews();
        if (rows == null) {
            container.addView(messageView(context, "Gagal memuatkan kedudukan liga. Sila cuba lagi."));
            return;
        }
        if (rows.length() == 0) {
            container.addView(messageView(context, "Tiada data kedudukan untuk liga ini."));
            return;
        }
        // The header uses the same colour as message text, and data rows use the colour of an
        // unselected tab.
        container.addView(rowView(context, "#", "Pasukan", "Main", "Mata", "#90A4AE"));
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // Array entries that are not objects are skipped. Missing fields in an object come
            // back from optString as empty strings, so such a row still appears with blank cells.
            if (row == null) continue;
            container.addView(rowView(context, row.optString("pos"), row.optString("team"),
                    row.optString("played"), row.optString("points"), "#ECEFF1"));
        }
    }

    /**
     * Every cell has zero width and a weight, so the four columns split the row in the ratio 1 : 6
     * : 1.5 : 1.5. Out of 10 parts, the team column gets 60 percent. Header and data rows both use
     * these weights, which keeps the columns aligned.
     */
    private static View rowView(Context context, String pos, String team, String played, String points, String color) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Padding values here and in messageView are raw pixels, not density-scaled units.
        row.setPadding(0, 6, 0, 6);
        String[] cells = {pos, team, played, points};
        float[] weights = {1f, 6f, 1.5f, 1.5f};
        for (int i = 0; i < cells.length; i++) {
            TextView cell = new TextView(context);
            cell.setText(cells[i]);
            cell.setTextColor(Color.parseColor(color));
            // The single-argument setTextSize takes scaled pixels (sp).
            cell.setTextSize(14);
            row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weights[i]));
        }
        return row;
    }

    private static TextView messageView(Context context, String text) {
        TextView message = new TextView(context);
        message.setText(text);
        message.setTextColor(Color.parseColor("#90A4AE"));
        message.setPadding(0, 40, 0, 40);
        message.setGravity(Gravity.CENTER);
        return message;
    }
}
