/*
 * Stores favorites in private SharedPreferences as two string sets: exact match titles, and team
 * names used for substring matching. Entries in both sets are trimmed and lowercased with
 * Locale.US. isFavorite checks the title set first and then the team set. Writes always copy the
 * stored set into a new HashSet before changing it and saving it with apply().
 */
package com.valtedor.tv.siaran;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class FavoriteManager {
    private static final String PREF_NAME = "siaran_favorites";
    private static final String KEY_FAVORITES = "fav_titles";
    private static final String KEY_TEAMS = "fav_teams";

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A title counts as a favorite if its normalized form is stored, or if any saved team name
     * appears inside it. For example, with the team "lions" saved, the title "Lions vs Tigers"
     * matches.
     */
    public static boolean isFavorite(Context context, String title) {
        if (context == null || title == null) return false;
        SharedPreferences prefs = getPrefs(context);
        // This read-only lookup does not modify the returned set, so no copy is taken here.
        Set<String> favs = prefs.getStringSet(KEY_FAVORITES, new HashSet<>());
        String key = cleanKey(title);
        if (favs != null && favs.contains(key)) {
            return true;
        }

        // Check against favorite teams
        Set<String> teams = prefs.getStringSet(KEY_TEAMS, new HashSet<>());
        if (teams != null && !teams.isEmpty()) {
            String lowerTitle = title.toLowerCase(Locale.US);
            for (String team : teams) {
                // Teams that are blank after trimming are skipped, because an empty string is
                // contained in every title and would match everything.
                if (!team.trim().isEmpty() && lowerTitle.contains(team.toLowerCase(Locale.US))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This flips only the stored title entry and returns the new state: true when it was just
     * added. A title that matches only through a team is not in the set, so toggling it adds the
     * title and returns true.
     */
    public static boolean toggleFavorite(Context context, String title) {
        if (context == null || title == null) return false;
        SharedPreferences prefs = getPrefs(context);
        // The stored set is copied because Android requires that the set returned by getStringSet
        // not be modified.
        Set<String> favs = new HashSet<>(prefs.getStringSet(KEY_FAVORITES, new HashSet<>()));
        String key = cleanKey(title);

        boolean isFav = favs.contains(key);
        if (isFav) {
            favs.remove(key);
        } else {
            favs.add(key);
        }

        prefs.edit().putStringSet(KEY_FAVORITES, favs).apply();
        return !isFav;
    }

    public static void addFavoriteTeam(Context context, String teamName) {
        if (context == null || teamName == null || teamName.trim().isEmpty()) return;
        SharedPreferences prefs = getPrefs(context);
        Set<String> teams = new HashSet<>(prefs.getStringSet(KEY_TEAMS, new HashSet<>()));
        // Names are saved trimmed and lowercased, so " Lions " and "lions" end up as a single
        // entry.
        teams.add(teamName.trim().toLowerCase(Locale.US));
        prefs.edit().putStringSet(KEY_TEAMS, teams).apply();
    }

    private static String cleanKey(String title) {
        return title.trim().toLowerCase(Locale.US);
    }
}
