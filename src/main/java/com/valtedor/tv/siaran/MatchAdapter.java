/*
 * Drives a scrollable list of match cards from a master list of matches that have not yet ended,
 * and shows only the subset that passes the current filters. Every setter (category, date, search,
 * data update, pruning) stores its value and then calls applyFilter, which rebuilds the visible
 * list from the master list in fixed stages and redraws. Binding fills each card and wires three
 * actions: a click opens the channel in the external OTT player through a search intent, a long
 * click opens an action dialog, and focus enlarges the card. Static helpers build the intents for
 * that player and for YouTube. The chosen YouTube player is remembered in the "siaran_bola_prefs"
 * shared preferences and is tried before any chooser.
 */
package com.valtedor.tv.siaran;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchAdapter extends RecyclerView.Adapter<MatchAdapter.ViewHolder> {

    /**
     * Package of the external OTT player. launchOttChannel and launchOttNavigator address its
     * MainActivity explicitly and fall back to its launch intent.
     */
    public static final String OTT_NAVIGATOR_PKG = "studio.scillarium.ottnavigator";
    /**
     * Default URL whenever a caller passes a null or blank YouTube link.
     * getInstalledYouTubePlayers also uses it as the sample link for finding apps that handle
     * YouTube URLs.
     */
    public static final String MPL_YOUTUBE_URL = "https://www.youtube.com/@mpl-malaysia/streams";
    /**
     * Preference keys in "siaran_bola_prefs". saveYouTubePlayer always writes the package and the
     * display name together, and a reset clears both by writing null to each.
     */
    private static final String PREF_YT_PLAYER_PKG = "pref_yt_player_pkg";
    private static final String PREF_YT_PLAYER_NAME = "pref_yt_player_name";

    /**
     * What the RecyclerView shows; adapter positions index into this list. applyFilter clears and
     * refills it on every call, so it is never edited piecemeal.
     */
    private final List<MatchItem> displayedItems = new ArrayList<>();
    /**
     * Master copy that every filter pass reads from. Because filters never remove anything here,
     * widening a filter brings hidden items back.
     */
    private final List<MatchItem> originalItems = new ArrayList<>();
    private final Context context;
    /**
     * Defaults mean "no restriction". "SEMUA" selects the main-tab branch of applyFilter, "ALL"
     * passes every date, and an empty query skips the search stage.
     */
    private String currentCategoryFilter = "SEMUA";
    private String currentDateFilter = "ALL";
    private String currentSearchQuery = "";

    /**
     * Copies the given items into both lists without filtering, so ended or hidden programmes stay
     * visible until the first filter or update call. The context is kept for favourite lookups
     * during filtering.
     */
    public MatchAdapter(Context context, List<MatchItem> items) {
        this.context = context;
        if (items != null) {
            this.originalItems.addAll(items);
            this.displayedItems.addAll(items);
        }
    }

    /**
     * Keeps only items that have not ended at load time, then reruns the filter with the stored
     * category. The date filter and search query carry over because applyFilter reads them from
     * fields. A null list empties the adapter.
     */
    public void updateData(List<MatchItem> items) {
        originalItems.clear();
        if (items != null) {
            for (MatchItem item : items) {
                if (!item.hasEnded()) originalItems.add(item);
            }
        }
        applyFilter(currentCategoryFilter);
    }

    /**
     * Removes matches that have ended and refreshes the visible list if any were removed.
     */
    public void pruneFinishedMatches() {
        // Rebuilds the master list and redraws only when at least one item has ended. Calling this
        // when nothing has finished leaves both the list and the view untouched.
        List<MatchItem> stillNeeded = new ArrayList<>();
        boolean removedAny = false;
        for (MatchItem item : originalItems) {
            if (item.hasEnded()) {
                removedAny = true;
            } else {
                stillNeeded.add(item);
            }
        }
        if (removedAny) {
            originalItems.clear();
            originalItems.addAll(stillNeeded);
            applyFilter(currentCategoryFilter);
        }
    }

    public void filterCategory(String category) {
        // The category is stored exactly as passed, so it may be null. applyFilter treats a null
        // category like "SEMUA".
        currentCategoryFilter = category;
        applyFilter(category);
    }

    public void filterDate(String dateFilter) {
        // A null date filter resets to "ALL" instead of being stored, so matchesDateFilter always
        // receives a string from here.
        currentDateFilter = dateFilter != null ? dateFilter : "ALL";
        applyFilter(currentCategoryFilter);
    }

    public String getCurrentCategoryFilter() {
        return currentCategoryFilter;
    }

    public String getCurrentDateFilter() {
        return currentDateFilter;
    }

    public void search(String query) {
        // Only trimmed here. Lowercasing happens in applyFilter, so the getter returns the text in
        // the user's case.
        currentSearchQuery = query != null ? query.trim() : "";
        applyFilter(currentCategoryFilter);
    }

    public String getCurrentSearchQuery() {
        return currentSearchQuery;
    }

    /**
     * Counts the master list, not the visible one, so items hidden by any filter are included.
     * Matches that ended since the last prune or update are counted too.
     */
    public int getTotalCount() {
        return originalItems.size();
    }

    /**
     * Decides in two stages. A keyword in the item's free-text date label accepts the item at
     * once, whatever its timestamp. Otherwise the timestamp is compared as a calendar day in the
     * Kuala Lumpur time zone. Filter names other than TODAY, TOMORROW and WEEKEND never reject an
     * item.
     */
    private boolean matchesDateFilter(MatchItem item, String dateFilter) {
        if (dateFilter == null || dateFilter.equalsIgnoreCase("ALL")) {
            return true;
        }

        long ts = item.getTimestamp();
        String date = item.getDate() != null ? item.getDate().toLowerCase(Locale.US) : "";

        if (dateFilter.equalsIgnoreCase("TODAY")) {
            if (date.contains("hari ini")) {
                return true;
            }
        } else if (dateFilter.equalsIgnoreCase("TOMORROW")) {
            if (date.contains("esok")) {
                return true;
            }
        } else if (dateFilter.equalsIgnoreCase("WEEKEND")) {
            // These are substring tests, so a label such as "Sabtu, 12 Jul" or "Sun 13" passes the
            // weekend tab without consulting the timestamp.
            if (date.contains("sabtu") || date.contains("ahad") || date.contains("sat") || date.contains("sun")) {
                return true;
            }
        }

        // With no usable timestamp the item is kept rather than hidden. An item with neither a
        // matching label nor a timestamp therefore appears on every date tab.
        if (ts <= 0) {
            return true;
        }

        // Both calendars use the same fixed zone, so days begin at Malaysian midnight whatever the
        // device zone. For example, 16:30 UTC is 00:30 the next day at UTC+8, so such an item
        // counts as the following day.
        java.util.Calendar todayCal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Kuala_Lumpur"));
        java.util.Calendar itemCal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Kuala_Lumpur"));
        itemCal.setTimeInMillis(ts);

        // Year and day-of-year are compared as a pair because the day number alone would also
        // match the same date in another year.
        int todayYear = todayCal.get(java.util.Calendar.YEAR);
        int todayDay = todayCal.get(java.util.Calendar.DAY_OF_YEAR);
        int itemYear = itemCal.get(java.util.Calendar.YEAR);
        int itemDay = itemCal.get(java.util.Calendar.DAY_OF_YEAR);

        if (dateFilter.equalsIgnoreCase("TODAY")) {
            return todayYear == itemYear && todayDay == itemDay;
        } else if (dateFilter.equalsIgnoreCase("TOMORROW")) {
            // Calendar.add rolls over the year. On 31 December, "tomorrow" becomes day 1 of the
            // next year, so the pair comparison still holds.
            todayCal.add(java.util.Calendar.DAY_OF_YEAR, 1);
            return todayCal.get(java.util.Calendar.YEAR) == itemYear && todayCal.get(java.util.Calendar.DAY_OF_YEAR) == itemDay;
        } else if (dateFilter.equalsIgnoreCase("WEEKEND")) {
            // Only the item's weekday is checked, not its distance from today, so a Saturday or
            // Sunday weeks ahead also passes.
            int dayOfWeek = itemCal.get(java.util.Calendar.DAY_OF_WEEK);
            return dayOfWeek == java.util.Calendar.SATURDAY || dayOfWeek == java.util.Calendar.SUNDAY;
        }

        // Reached only for an unrecognised filter name, which therefore shows everything.
        return true;
    }

    /**
     * The stages run in a fixed order: ended or started-without-local-broadcast, the global hide
     * list, date, search, and finally category. The first stage that rejects an item stops its
     * processing. The category comes in as a parameter, but every caller passes the current
     * filter, which filterCategory sets just before calling.
     */
    private void applyFilter(String category) {
        displayedItems.clear();
        // Lowercased once with Locale.US so that case folding does not depend on the device
        // language.
        String query = currentSearchQuery.toLowerCase(Locale.US);

        for (MatchItem item : originalItems) {
            // Skip ended items and started ones without a Malaysian broadcast
            if (item.hasEnded() || (item.hasStarted() && !item.hasMalaysianBroadcast())) {
                continue;
            }

            String itemTitle = item.getTitle() != null ? item.getTitle().toLowerCase(Locale.US) : "";
            String itemChannels = item.getChannels() != null ? item.getChannels().toLowerCase(Locale.US) : "";
            // Title and channels are joined so one set of keyword tests covers both, with missing
            // fields treated as empty. This stage runs before search and category, so a matching
            // item cannot be reached from any tab or search. The final "nadi" test uses word
            // boundaries: a standalone "Nadi" is hidden, but a word that merely contains those
            // letters, such as "canadian", is not.
            String combinedText = itemTitle + " " + itemChannels;

            // Global hide for news bulletins, pre/post shows and similar programmes
            if (combinedText.contains("tamil news") || combinedText.contains("berita tamil") || combinedText.contains("seithigal") || combinedText.contains("seithi") || (combinedText.contains("tamil") && (combinedText.contains("news") || combinedText.contains("berita"))) ||
                    combinedText.contains("mandarin news") || combinedText.contains("berita mandarin") || combinedText.contains("re bao") || combinedText.contains("hua yu") || combinedText.contains("huayu") || (combinedText.contains("mandarin") && (combinedText.contains("news") || combinedText.contains("berita"))) ||
                    combinedText.contains("berita iban") || combinedText.contains("iban news") || (combinedText.contains("iban") && (combinedText.contains("berita") || combinedText.contains("tvs"))) ||
                    combinedText.contains("preshow") || combinedText.contains("pre-show") || combinedText.contains("pre show") || combinedText.contains("pre match") || combinedText.contains("pre-match") ||
                    combinedText.contains("postshow") || combinedText.contains("post-show") || combinedText.contains("post show") || combinedText.contains("post match") || combinedText.contains("post-match") ||
                    combinedText.contains("prime talk") || combinedText.contains("nadi arena") || combinedText.contains("nadi weekend") || combinedText.contains("nadi world") || combinedText.contains("nadi bola") || combinedText.matches(".*\\bnadi\\b.*")) {
                continue;
            }

            // Enforce local date tab filter
            if (!matchesDateFilter(item, currentDateFilter)) {
                // Applied before the category branch, so the date tab also narrows the favourites
                // and every specialised tab.
                continue;
            }

            // Optional search query filter
            if (!query.isEmpty()) {
                // A query passes if it is a substring of any of the five lowercased fields. For
                // example, "esok" matches through the date label alone even when the title has no
                // such word.
                String t = item.getTitle() != null ? item.getTitle().toLowerCase(Locale.US) : "";
                String ch = item.getChannels() != null ? item.getChannels().toLowerCase(Locale.US) : "";
                String cat = item.getCategory() != null ? item.getCategory().toLowerCase(Locale.US) : "";
                String badge = item.getBadge() != null ? item.getBadge().toLowerCase(Locale.US) : "";
                String date = item.getDate() != null ? item.getDate().toLowerCase(Locale.US) : "";
                
                if (!t.contains(query) && !ch.contains(query) && !cat.contains(query) && !badge.contains(query) && !date.contains(query)) {
                    continue;
                }
            }

            // Favourites accept either tab label. Membership is looked up only by title, so two
            // items that share a title also share favourite state.
            if ("KEGEMARAN".equalsIgnoreCase(category) || "⭐ KEGEMARAN".equalsIgnoreCase(category)) {
                if (FavoriteManager.isFavorite(context, item.getTitle())) {
                    displayedItems.add(item);
                }
            } else if (category == null || category.equalsIgnoreCase("SEMUA")) {
                // Without a search, the main tab hides news, talk, religious and women's sport programmes
                if (query.isEmpty()) {
                    // These exclusions apply only when there is no search, so typing a query makes
                    // news, talk, religious and women's sport items visible on the main tab again.
                    // Category names must match exactly, while titles and channels use substrings.
                    // "wanita hari ini" is carved out of the "wanita" rule so that one title stays
                    // listed.
                    String t = item.getTitle() != null ? item.getTitle().toLowerCase(Locale.US) : "";
                    String cat = item.getCategory() != null ? item.getCategory().toLowerCase(Locale.US) : "";
                    String ch = item.getChannels() != null ? item.getChannels().toLowerCase(Locale.US) : "";

                    if ("berita".equalsIgnoreCase(cat) || "bual bicara".equalsIgnoreCase(cat) || "islamik".equalsIgnoreCase(cat) ||
                        t.contains("tvs tengah") || t.contains("tengahari") || t.contains("sana sini") || t.contains("bernama news") ||
                        t.contains("malaysia petang ini") || t.contains("tahajud") || t.contains("dakwah") ||
                        "w-sport".equalsIgnoreCase(cat) || "w sport".equalsIgnoreCase(cat) || "wsport".equalsIgnoreCase(cat) ||
                        cat.contains("w-sport") || ch.contains("w-sport") || ch.contains("wsport") ||
                        t.contains("women") || t.contains("woman") || (t.contains("wanita") && !t.contains("wanita hari ini")) ||
                        t.contains("wsl") || t.contains("aflw") || t.contains("indw") || t.contains("zimw") ||
                        t.contains("women's champions league") || t.contains("uefa women")) {
                        continue;
                    }
                }
                displayedItems.add(item);
            } else {
                // Subcategory/category filter match
                if ("BOLA SEPAK".equalsIgnoreCase(category) || "⚽ BOLA SEPAK".equalsIgnoreCase(category)) {
                    // The item's own category must be exactly "BOLA SEPAK". The keyword list below
                    // then removes news, cricket and show segments that carry that category.
                    if ("BOLA SEPAK".equalsIgnoreCase(item.getCategory())) {
                        String t = item.getTitle() != null ? item.getTitle().toLowerCase(Locale.US) : "";
                        String ch = item.getChannels() != null ? item.getChannels().toLowerCase(Locale.US) : "";
                        // The "odi" test uses word boundaries, so the word "odi" excludes an item
                        // while a longer word containing those letters, such as "melodi", does
                        // not.
                        String combined = t + " " + ch;

                        // Strictly exclude news/talk shows from live football tab
                        if (combined.contains("news") || combined.contains("berita") || combined.contains("buletin") || 
                            combined.contains("cricbuzz") || combined.contains("t20") || combined.matches(".*\\bodi\\b.*") || 
                            combined.contains("cricket") || combined.contains("kriket") || combined.contains("pycl") || 
                            combined.contains("easl") || combined.contains("prime talk") || combined.contains("interupsi") || 
                            combined.contains("preshow") || combined.contains("postshow") || combined.contains("pre match") || 
                            combined.contains("post match")) {
                            continue; // Exclude from bola sepak
                        }
                        displayedItems.add(item);
                    }
                } else if (item.getCategory() != null && item.getCategory().equalsIgnoreCase(category)) {
                    displayedItems.add(item);
                } else if ("MOTORSPORT".equalsIgnoreCase(category) || "MOTOGP / F1".equalsIgnoreCase(category) || "🏁 MOTORSPORT".equalsIgnoreCase(category)) {
                    if ("MOTORSPORT".equalsIgnoreCase(item.getCategory()) || "MOTOGP".equalsIgnoreCase(item.getCategory()) || "F1".equalsIgnoreCase(item.getCategory())) {
                        displayedItems.add(item);
                    }
                } else if ("MMA".equalsIgnoreCase(category) || "🥊 MMA".equalsIgnoreCase(category)) {
                    String title = item.getTitle() != null ? item.getTitle().toLowerCase(Locale.US) : "";
                    // The MMA tab also takes items filed under other categories when the title
                    // names certain fighters or promotions.
                    if ("MMA".equalsIgnoreCase(item.getCategory()) || title.contains("ufc") || title.contains("volkanovski")) {
                        displayedItems.add(item);
                    }
                } else if ("TENIS / PADEL".equalsIgnoreCase(category) || "TENIS".equalsIgnoreCase(category) || "PADEL".equalsIgnoreCase(category)) {
                    // Fallback for Tenis & Padel tab
                    if ("TENIS".equalsIgnoreCase(item.getCategory()) || "PADEL".equalsIgnoreCase(item.getCategory())) {
                        displayedItems.add(item);
                    }
                } else if ("RUGBI".equalsIgnoreCase(category) || "RAGBI".equalsIgnoreCase(category)) {
                    // Fallback for Rugbi tab
                    if ("RUGBI".equalsIgnoreCase(item.getCategory()) || "RAGBI".equalsIgnoreCase(item.getCategory())) {
                        displayedItems.add(item);
                    }
                } else if ("BESBOL".equalsIgnoreCase(category) || "BASEBALL".equalsIgnoreCase(category)) {
                    // Fallback for Besbol tab
                    if ("BESBOL".equalsIgnoreCase(item.getCategory()) || "BASEBALL".equalsIgnoreCase(item.getCategory()) || "MLB".equalsIgnoreCase(item.getCategory())) {
                        displayedItems.add(item);
                    }
                } else if ("W-SPORT".equalsIgnoreCase(category) || "W SPORT".equalsIgnoreCase(category) || "🏃‍♀️ W-SPORT".equalsIgnoreCase(category)) {
                    // Fallback for W-Sport tab (women's sport)
                    String title = item.getTitle() != null ? item.getTitle().toLowerCase(Locale.US) : "";
                    // The title keywords mirror the main-tab exclusion, so women's sport hidden
                    // from "SEMUA" surfaces here. Titles containing "wanita hari ini" or "dari
                    // hati wanita" are kept out despite the word "wanita".
                    if ("W-SPORT".equalsIgnoreCase(item.getCategory()) || title.contains("women") || title.contains("woman") || (title.contains("wanita") && !title.contains("wanita hari ini") && !title.contains("dari hati wanita")) || title.contains("wsl") || title.contains("aflw") || title.contains("indw") || title.contains("zimw") || title.contains("women's champions league") || title.contains("uefa women")) {
                        displayedItems.add(item);
                    }
                } else if ("SUKAN AIR".equalsIgnoreCase(category) || "DRAGON BOAT".equalsIgnoreCase(category) || "PERAHU NAGA".equalsIgnoreCase(category)) {
                    if ("SUKAN AIR".equalsIgnoreCase(item.getCategory()) || "DRAGON BOAT".equalsIgnoreCase(item.getCategory()) || "PERAHU NAGA".equalsIgnoreCase(item.getCategory())) {
                        displayedItems.add(item);
                    }
                } else if ("BERITA".equalsIgnoreCase(category) || "NEWS".equalsIgnoreCase(category) || "📰 BERITA".equalsIgnoreCase(category)) {
                    String title = item.getTitle() != null ? item.getTitle().toLowerCase(Locale.US) : "";
                    // Besides the news categories, the same bulletin titles that the main tab
                    // hides are collected here by substring.
                    if ("BERITA".equalsIgnoreCase(item.getCategory()) || "NEWS".equalsIgnoreCase(item.getCategory()) || title.contains("bernama news") || title.contains("tvs tengah") || title.contains("tvs tengahari") || title.contains("tengahari") || title.contains("tvs sana sini") || title.contains("sana sini") || title.contains("malaysia petang ini")) {
                        displayedItems.add(item);
                    }
                } else if ("BUAL BICARA".equalsIgnoreCase(category) || "PROGRAM BUAL BICARA".equalsIgnoreCase(category) || "TALK SHOW".equalsIgnoreCase(category) || "🎙️ BUAL BICARA".equalsIgnoreCase(category)) {
                    // Fallback for Bual Bicara tab
                    String title = item.getTitle() != null ? item.getTitle().toLowerCase(Locale.US) : "";
                    // This empty branch takes precedence over the category test below, so a news
                    // title is skipped even when its category says talk show.
                    if (title.contains("tvs tengah") || title.contains("tvs tengahari") || title.contains("tengahari") || title.contains("sana sini") || title.contains("bernama news")) {
                        // News programs belong in the BERITA tab, not Bual Bicara
                    } else if ("BUAL BICARA".equalsIgnoreCase(item.getCategory()) || "PROGRAM BUAL BICARA".equalsIgnoreCase(item.getCategory()) || "TALK SHOW".equalsIgnoreCase(item.getCategory()) || title.contains("darah muda") || title.contains("kami bah ini") || title.contains("interupsi")) {
                        displayedItems.add(item);
                    }
                } else if ("ISLAMIK".equalsIgnoreCase(category) || "ISLAM".equalsIgnoreCase(category) || "🕌 ISLAMIK".equalsIgnoreCase(category)) {
                    // Fallback for Islamik tab
                    String title = item.getTitle() != null ? item.getTitle().toLowerCase(Locale.US) : "";
                    // Takes the Islamik category plus the two title keywords that the main tab
                    // hides.
                    if ("ISLAMIK".equalsIgnoreCase(item.getCategory()) || title.contains("tahajud") || title.contains("dakwah")) {
                        displayedItems.add(item);
                    }
                } else if ("ACARA LIVE TV".equalsIgnoreCase(category) || "LIVE TV".equalsIgnoreCase(category) || "⭐ ACARA LIVE TV".equalsIgnoreCase(category)) {
                    // The starred tab label can never equal an item category, so this branch
                    // supplies both plain names.
                    if ("ACARA LIVE TV".equalsIgnoreCase(item.getCategory()) || "LIVE TV".equalsIgnoreCase(item.getCategory())) {
                        displayedItems.add(item);
                    }
                } else if ("🇲🇾 SUKAN MALAYSIA".equalsIgnoreCase(category) || "SUKAN MALAYSIA".equalsIgnoreCase(category) || "MALAYSIA".equalsIgnoreCase(category) || "TEMPATAN".equalsIgnoreCase(category)) {
                    // Fallback for Sukan Malaysia tab (local leagues, clubs and channels)
                    String t = item.getTitle() != null ? item.getTitle().toLowerCase(Locale.US) : "";
                    String ch = item.getChannels() != null ? item.getChannels().toLowerCase(Locale.US) : "";
                    String cat = item.getCategory() != null ? item.getCategory().toLowerCase(Locale.US) : "";
                    
                    // Any one hint in the category, the title or the channel admits an item. The
                    // short tokens are substring tests, so they match inside longer words as well.
                    if (cat.contains("malaysia") || cat.contains("liga super") || cat.contains("mfl") || 
                        t.contains("liga super") || t.contains("piala malaysia") || t.contains("mfl") || t.contains("piala fa") ||
                        t.contains("jdt") || t.contains("selangor") || t.contains("kedah") || t.contains("terengganu") ||
                        t.contains("perak") || t.contains("kl city") || t.contains("sri pahang") || t.contains("sabah") ||
                        t.contains("kuching") || t.contains("pdrm") || t.contains("negeri sembilan") || t.contains("penang") ||
                        t.contains("kelantan") || t.contains("stl") || t.contains("sepak takraw") || t.contains("mpl") || t.contains("mobile legends") ||
                        ch.contains("astro arena") || ch.contains("arena bola") || ch.contains("sukan+") || ch.contains("tvs") || ch.contains("rtmklik")) {
                        displayedItems.add(item);
                    }
                }
            }
        }
        // A full refresh is used because the list was rebuilt wholesale and old positions carry no
        // meaning.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the parent but not attached, so the RecyclerView adds the view itself
        // while the parent's layout parameters still apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_match_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MatchItem item = displayedItems.get(position);

        holder.tvTitle.setText(item.getTitle());
        holder.tvTime.setText(item.getTime());
        // A null date still shows the bullet, followed by an empty string.
        holder.tvDate.setText("• " + (item.getDate() != null ? item.getDate() : ""));

        String channels = item.getChannels() != null ? item.getChannels() : "";
        // Only this exact run-together label is spaced; any other label is shown unchanged.
        if (channels.equalsIgnoreCase("AstroBadminton")) {
            channels = "Astro Badminton";
        }
        // The TV icon is added unless the text already starts with a TV or play marker, which
        // prevents a double icon.
        if (!channels.startsWith("📺") && !channels.startsWith("▶️")) {
            channels = "📺 " + channels;
        }
        holder.tvChannels.setText(channels);
        holder.tvBadge.setText(item.getBadge());

        // Badge colour from the item, white if it cannot be parsed
        try {
            // parseColor takes forms such as "#RRGGBB". Any failure, including a missing colour,
            // falls into the catch and leaves the badge white.
            int color = Color.parseColor(item.getColor());
            holder.tvBadge.setTextColor(color);
        } catch (Exception e) {
            holder.tvBadge.setTextColor(Color.WHITE);
        }

        // Show/Hide Favorite Indicator
        boolean isFav = FavoriteManager.isFavorite(holder.itemView.getContext(), item.getTitle());
        // findViewById returns null when the inflated layout lacks an id, so each indicator is
        // optional and null-checked before use.
        if (holder.tvFavIndicator != null) {
            holder.tvFavIndicator.setVisibility(isFav ? View.VISIBLE : View.GONE);
        }

        // Show/Hide Reminder Indicator
        boolean isReminderSet = ReminderManager.isReminderSet(holder.itemView.getContext(), item.getTitle());
        if (holder.tvReminderIndicator != null) {
            holder.tvReminderIndicator.setVisibility(isReminderSet ? View.VISIBLE : View.GONE);
        }

        // Show/Hide and Format Live Score Indicator Badge
        LiveScoreManager.ScoreInfo score = LiveScoreManager.getScoreInfo(item.getTitle());
        if (holder.tvLiveScore != null) {
            // The score is looked up by title, and null hides the badge. A live status wins first.
            // Otherwise a status containing "ft" or "tamat" counts as finished: "FT" turns gold,
            // while "HT" stays green.
            if (score != null) {
                holder.tvLiveScore.setText(score.getFormatted());
                
                // Color coding: Red (#FF5252) for Live, Gold (#FFD600) for FT, Green (#00FF66) otherwise
                if (score.isLive) {
                    holder.tvLiveScore.setTextColor(Color.parseColor("#FF5252"));
                } else if (score.statusText.toLowerCase(Locale.ROOT).contains("ft") || score.statusText.toLowerCase(Locale.ROOT).contains("tamat")) {
                    holder.tvLiveScore.setTextColor(Color.parseColor("#FFD600"));
                } else {
                    holder.tvLiveScore.setTextColor(Color.parseColor("#00FF66"));
                }
                
                holder.tvLiveScore.setVisibility(View.VISIBLE);
            } else {
                holder.tvLiveScore.setVisibility(View.GONE);
            }
        }

        // Listeners are set on every bind because holders are recycled. Each lambda captures this
        // position's item, so a reused card never opens the previous match.
        holder.itemView.setOnClickListener(v -> launchOttChannel(v.getContext(), item.getChannels(), item.getTitle()));
        holder.itemView.setOnLongClickListener(v -> {
            showMatchActionDialog(v.getContext(), item);
            return true;
        });

        // Focus feedback for D-pad navigation: the card grows 2.5% over 120 ms and shrinks back
        // when focus leaves.
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            v.animate()
                    .scaleX(hasFocus ? 1.025f : 1.0f)
                    .scaleY(hasFocus ? 1.025f : 1.0f)
                    .setDuration(120)
                    .start();
        });
    }

    /**
     * Builds the option list on each long press. Non-MPL items get three entries and MPL items get
     * five, so a choice is dispatched by the prefix of its label rather than by its index.
     */
    private void showMatchActionDialog(Context ctx, MatchItem item) {
        boolean isFav = FavoriteManager.isFavorite(ctx, item.getTitle());
        boolean isReminderSet = ReminderManager.isReminderSet(ctx, item.getTitle());
        
        String favTitle = isFav ? "⭐ Buang daripada Kegemaran" : "⭐ Tambah ke Kegemaran";
        String reminderTitle = isReminderSet ? "⏰ Batalkan Peringatan Perlawanan" : "⏰ Tetapkan Peringatan (10 minit sebelum siaran)";

        String titleCheck = item.getTitle() != null ? item.getTitle().toLowerCase(Locale.US) : "";
        // A plain substring test on the title. The same test in launchOttChannel decides whether
        // YouTube handles the item.
        boolean isMpl = titleCheck.contains("mpl") || titleCheck.contains("mobile legends");

        List<String> optionsList = new ArrayList<>();
        optionsList.add("📺 Tonton di OTT Navigator");
        if (isMpl) {
            String savedName = getSavedYouTubePlayerName(ctx);
            // Once a player has been saved, its name appears in the label. The action is the same
            // either way, since launchYouTube picks the saved player first.
            if (savedName != null && !savedName.isEmpty()) {
                optionsList.add("▶️ Tonton di YouTube (" + savedName + ")");
            } else {
                optionsList.add("▶️ Tonton Siaran Langsung di YouTube");
            }
            optionsList.add("⚙️ Pilih / Tukar Pemain YouTube");
        }
        optionsList.add(favTitle);
        optionsList.add(reminderTitle);
        final String[] options = optionsList.toArray(new String[0]);

        new AlertDialog.Builder(ctx)
                .setTitle(item.getTitle())
                .setItems(options, (dialog, which) -> {
                    // Labels are checked in this order. The favourite label never contains
                    // "Peringatan" and the reminder label never contains "Kegemaran", so each
                    // selection reaches exactly one branch.
                    String selected = options[which];
                    if (selected.startsWith("📺 Tonton")) {
                        launchOttChannel(ctx, item.getChannels(), item.getTitle());
                    } else if (selected.startsWith("▶️ Tonton")) {
                        launchYouTube(ctx, MPL_YOUTUBE_URL);
                    } else if (selected.startsWith("⚙️ Pilih")) {
                        showYouTubePlayerChooserDialog(ctx, MPL_YOUTUBE_URL, null);
                    } else if (selected.contains("Kegemaran")) {
                        // toggleFavorite returns the new state. Favouriting also schedules the
                        // reminder, and unfavouriting cancels it, keeping the two indicators
                        // together.
                        boolean favState = FavoriteManager.toggleFavorite(ctx, item.getTitle());
                        if (favState) {
                            // Favouriting also sets a reminder
                            ReminderManager.setReminder(ctx, item);
                            Toast.makeText(ctx, "Ditambah ke Kegemaran ⭐ & Peringatan 10 minit diaktifkan ⏰", Toast.LENGTH_SHORT).show();
                        } else {
                            // Unfavouriting also cancels the reminder
                            ReminderManager.cancelReminder(ctx, item);
                            Toast.makeText(ctx, "Dibuang daripada Kegemaran ⭐", Toast.LENGTH_SHORT).show();
                        }
                        // Refiltering updates the card indicators immediately. On the favourites
                        // tab it also drops an item that was just unfavourited.
                        applyFilter(currentCategoryFilter);
                    } else if (selected.contains("Peringatan")) {
                        boolean reminderState = ReminderManager.toggleReminder(ctx, item);
                        Toast.makeText(ctx, reminderState ? "Peringatan dijadualkan 10 minit sebelum sepak mula ⏰" : "Peringatan dibatalkan", Toast.LENGTH_SHORT).show();
                        applyFilter(currentCategoryFilter);
                    }
                })
                .setNegativeButton("Tutup", null)
                .show();
    }

    @Override
    public int getItemCount() {
        return displayedItems.size();
    }

    /**
     * Turns the free-text channel field into a search term and an optional channel number. It then
     * sends ACTION_SEARCH to the OTT player with extras "query" and "_auto_open_ch_id", falling
     * back to the player's launch intent and then to a toast. MPL items without a real channel go
     * to YouTube instead.
     */
    public static void launchOttChannel(Context context, String channels, String title) {
        String chName = "";
        String titleCheck = title != null ? title.toLowerCase(Locale.US) : "";
        String channelsCheck = channels != null ? channels.toLowerCase(Locale.US) : "";
        boolean isMpl = titleCheck.contains("mpl") || titleCheck.contains("mobile legends");

        // This path lowercases the channels text before testing, so "menanti" matches here in any
        // case. The test at the placeholder branch below compares "Menanti Kemas Kini" with exact
        // case.
        if (isMpl && (channels == null || channelsCheck.contains("saluran menyusul") || channelsCheck.contains("menanti") || channelsCheck.contains("youtube"))) {
            launchYouTube(context, MPL_YOUTUBE_URL);
            return;
        }

        String chId = null;
        // For a placeholder channel, the search uses the title with a leading "(L)" marker
        // removed. For example, "(L) Team A vs Team B" becomes "Team A vs Team B".
        if (channels != null && (channels.contains("Saluran Menyusul") || channels.contains("Menanti Kemas Kini"))) {
            Toast.makeText(context, "Saluran rasmi menyusul dalam EPG. Membuka carian di OTT Navigator...", Toast.LENGTH_SHORT).show();
            if (title != null) {
                chName = title.replaceAll("(?i)^\\(L\\)\\s*", "").trim();
            }
        } else if (channels != null && !channels.trim().isEmpty()) {
            // The first "CH" followed by digits supplies the channel number, case-insensitively.
            // For example, "ch 123" gives "123".
            Pattern p = Pattern.compile("(?i)CH\\s*(\\d+)");
            Matcher m = p.matcher(channels);
            if (m.find()) {
                chId = m.group(1);
            }

            // Worked example: "Arena Sports (CH 123) [HD] / Other" loses the bracketed parts, then
            // is cut at the first "•", "/" or ",", giving "Arena Sports" with number "123". Listed
            // provider or streaming words are stripped from the front. One trailing provider word
            // is stripped together with everything after it.
            chName = channels.replaceAll("(?i)\\s*\\(.*?\\)", "");
            chName = chName.replaceAll("(?i)\\s*\\[.*?\\]", "");
            chName = chName.split("[•/,]")[0].trim();
            chName = chName.replaceAll("(?i)^astrobadminton$", "Badminton");
            chName = chName.replaceAll("(?i)^(astro|unifi)\\s+", "").trim();
            chName = chName.replaceAll("(?i)^(sooka|rtmklik|unifitv|spotv\\s*now|astro\\s*go|vision\\+)\\s*", "").trim();
            chName = chName.replaceAll("(?i)\\s+(sooka|rtmklik|unifitv|spotv\\s*now|astro\\s*go|vision\\+).*$", "").trim();
            chName = chName.replaceAll("(?i)\\bspotv\\s+2\\b", "SPOTV2");

            // Both spellings of the national sports channel are mapped to the name that the player
            // search expects.
            if (chName.equalsIgnoreCase("Sukan RTM") || chName.equalsIgnoreCase("RTM Sukan")) {
                chName = "Sukan+";
            }
        }

        String cleanChannel = chName;
        // These aliases also apply to a name taken from a title in the placeholder branch, which
        // skips the cleanup above.
        if (chName.equalsIgnoreCase("SPOTV 2")) {
            cleanChannel = "SPOTV2";
        } else if (chName.equalsIgnoreCase("Sukan RTM") || chName.equalsIgnoreCase("RTM Sukan")) {
            cleanChannel = "Sukan+";
        }

        // Overrides whatever was parsed. It applies when the title contains "stl" as a whole word
        // and not "newcastle", or when the title or channels contain "takraw". A null title is
        // covered because titleCheck is then empty.
        if ((title != null && (titleCheck.matches(".*\\bstl\\b.*") && !titleCheck.contains("newcastle")) || titleCheck.contains("takraw")) || (channels != null && channels.toLowerCase(Locale.US).contains("takraw"))) {
            cleanChannel = "Arena";
            chId = "801";
        }

        // Falls back to the number when cleanup leaves no name. For example, channels "(CH 123)"
        // gives an empty name and the query "123".
        if (cleanChannel.isEmpty() && chId != null) {
            cleanChannel = chId;
        }
        
        // The title is the last resort. If title and channel are both missing, an empty query is
        // sent.
        String queryToUse = cleanChannel;
        if (queryToUse.isEmpty() && title != null) {
            queryToUse = title.trim();
        }

        // An explicit component makes the call fail instead of showing a picker when the activity
        // is absent. NEW_TASK is required when starting an activity from a non-Activity context.
        try {
            Intent intent = new Intent(Intent.ACTION_SEARCH);
            intent.setPackage(OTT_NAVIGATOR_PKG);
            intent.setClassName(OTT_NAVIGATOR_PKG, OTT_NAVIGATOR_PKG + ".MainActivity");
            intent.putExtra("query", queryToUse);
            if (chId != null) {
                intent.putExtra("_auto_open_ch_id", chId);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            // startActivity throws when that component is missing. The launch intent is tried
            // next, and a null launch intent means the package cannot be opened, so the user is
            // asked to install it.
            try {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(OTT_NAVIGATOR_PKG);
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                } else {
                    Toast.makeText(context, "Sila pasang OTT Navigator", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Toast.makeText(context, "Sila pasang OTT Navigator", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the OTT player's home screen through the TV launcher category, with the same two-step
     * fallback as launchOttChannel but no query.
     */
    public static void launchOttNavigator(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
            intent.setPackage(OTT_NAVIGATOR_PKG);
            intent.setComponent(new ComponentName(OTT_NAVIGATOR_PKG, OTT_NAVIGATOR_PKG + ".MainActivity"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(OTT_NAVIGATOR_PKG);
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                } else {
                    Toast.makeText(context, "Sila buka OTT Navigator untuk menonton saluran secara langsung", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Toast.makeText(context, "Sila buka OTT Navigator untuk menonton saluran secara langsung", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each of these three helpers tolerates a null context by returning null or doing nothing.
     */
    public static String getSavedYouTubePlayerPkg(Context ctx) {
        if (ctx == null) return null;
        return ctx.getSharedPreferences("siaran_bola_prefs", Context.MODE_PRIVATE).getString(PREF_YT_PLAYER_PKG, null);
    }

    public static String getSavedYouTubePlayerName(Context ctx) {
        if (ctx == null) return null;
        return ctx.getSharedPreferences("siaran_bola_prefs", Context.MODE_PRIVATE).getString(PREF_YT_PLAYER_NAME, null);
    }

    public static void saveYouTubePlayer(Context ctx, String pkg, String name) {
        if (ctx == null) return;
        ctx.getSharedPreferences("siaran_bola_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_YT_PLAYER_PKG, pkg)
                .putString(PREF_YT_PLAYER_NAME, name)
                .apply();
    }

    /**
     * Pairs a display label with the package that receives the YouTube link.
     */
    public static class YouTubePlayerApp {
        public final String name;
        public final String packageName;

        public YouTubePlayerApp(String name, String packageName) {
            this.name = name;
            this.packageName = packageName;
        }
    }

    /**
     * Runs two passes. First, the fixed map is checked in insertion order, which the LinkedHashMap
     * keeps stable. Uninstalled entries are skipped through NameNotFoundException, and installed
     * ones use the system label. Second, every other app that resolves a view intent for the MPL
     * URL is added. The addedPkgs set prevents duplicates between the passes.
     */
    public static List<YouTubePlayerApp> getInstalledYouTubePlayers(Context ctx) {
        List<YouTubePlayerApp> list = new ArrayList<>();
        if (ctx == null) return list;
        PackageManager pm = ctx.getPackageManager();

        // Known YouTube player packages with fallback display names
        java.util.Map<String, String> commonPlayers = new java.util.LinkedHashMap<>();
        commonPlayers.put("com.teamsmart.videomanager.tv", "SmartTube");
        commonPlayers.put("com.liskovsoft.videomanager", "SmartTubeNext");
        commonPlayers.put("com.liskovsoft.smarttubetv.beta", "SmartTube Beta");
        commonPlayers.put("com.morphe.youtube", "YouTube Morphe");
        commonPlayers.put("app.morphe.android.youtube", "YouTube Morphe");
        commonPlayers.put("app.revanced.android.youtube", "YouTube ReVanced");
        commonPlayers.put("app.rvx.android.youtube", "YouTube Morphe / ReVanced Extended");
        commonPlayers.put("com.github.tizentube", "TizenTube");
        commonPlayers.put("tizentube.android", "TizenTube");
        commonPlayers.put("org.tizentube", "TizenTube");
        commonPlayers.put("com.google.android.youtube.tv", "YouTube Android TV");
        commonPlayers.put("org.schabi.newpipe", "NewPipe");
        commonPlayers.put("com.github.libre_tube", "LibreTube");
        commonPlayers.put("com.google.android.youtube", "YouTube");

        java.util.Set<String> addedPkgs = new java.util.HashSet<>();

        // 1. Check preferred known players from our custom map
        for (java.util.Map.Entry<String, String> entry : commonPlayers.entrySet()) {
            String pkg = entry.getKey();
            try {
                android.content.pm.ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
                CharSequence labelCs = pm.getApplicationLabel(info);
                // The map's name is used only when the system returns no label.
                String label = labelCs != null ? labelCs.toString() : entry.getValue();
                list.add(new YouTubePlayerApp(label, pkg));
                addedPkgs.add(pkg);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        // 2. Discover any other installed app capable of handling YouTube URL links
        try {
            Intent queryIntent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(MPL_YOUTUBE_URL));
            List<android.content.pm.ResolveInfo> resolved = pm.queryIntentActivities(queryIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (android.content.pm.ResolveInfo info : resolved) {
                if (info.activityInfo == null || info.activityInfo.packageName == null) continue;
                String pkg = info.activityInfo.packageName;
                // This app's own package is left out so it is never offered as a player.
                if (!addedPkgs.contains(pkg) && !pkg.equals(ctx.getPackageName())) {
                    CharSequence labelCs = info.loadLabel(pm);
                    String label = labelCs != null ? labelCs.toString() : pkg;
                    list.add(new YouTubePlayerApp(label, pkg));
                    addedPkgs.add(pkg);
                }
            }
        } catch (Exception ignored) {
        }

        // If the resolver query throws, the list holds only the known players found in the first
        // pass.
        return list;
    }

    /**
     * Two parallel lists are indexed by the tapped position: nameList holds the labels and pkgList
     * the packages. The sentinels "CHOOSER" and "RESET" stand in for actions. The saved player
     * gets a star prefix, and the reset entry appears only when something has been saved.
     */
    public static void showYouTubePlayerChooserDialog(Context ctx, String youtubeUrl, Runnable onPlayerConfigured) {
        if (youtubeUrl == null || youtubeUrl.trim().isEmpty()) {
            youtubeUrl = MPL_YOUTUBE_URL;
        }
        final String finalUrl = youtubeUrl;

        List<YouTubePlayerApp> players = getInstalledYouTubePlayers(ctx);
        
        List<String> nameList = new ArrayList<>();
        List<String> pkgList = new ArrayList<>();

        String savedPkg = getSavedYouTubePlayerPkg(ctx);
        
        for (YouTubePlayerApp p : players) {
            String prefix = (savedPkg != null && savedPkg.equals(p.packageName)) ? "⭐ [Pilihan Utama] " : "📺 ";
            nameList.add(prefix + p.name);
            pkgList.add(p.packageName);
        }

        // Always offer the system chooser
        nameList.add("🌐 Pemilih Sistem Android (Buka Dengan...)");
        pkgList.add("CHOOSER");

        if (savedPkg != null) {
            nameList.add("🔄 Tetapkan Semula Pilihan Utama");
            pkgList.add("RESET");
        }

        final String[] names = nameList.toArray(new String[0]);

        new AlertDialog.Builder(ctx)
                .setTitle("Pilih Pemain YouTube (MPL Streams)")
                .setItems(names, (dialog, which) -> {
                    String pkg = pkgList.get(which);

                    if ("CHOOSER".equals(pkg)) {
                        launchGenericChooser(ctx, finalUrl);
                    } else if ("RESET".equals(pkg)) {
                        saveYouTubePlayer(ctx, null, null);
                        Toast.makeText(ctx, "Pilihan pemain YouTube telah ditetapkan semula", Toast.LENGTH_SHORT).show();
                    } else {
                        // Selected specific app, save it and launch directly
                        String selectedName = names[which].replaceAll("^(📺 |⭐ \\[Pilihan Utama\\] )", "").trim();
                        saveYouTubePlayer(ctx, pkg, selectedName);
                        Toast.makeText(ctx, "Pemain ditetapkan: " + selectedName, Toast.LENGTH_SHORT).show();
                        launchWithPackage(ctx, pkg, finalUrl);
                    }

                    // The callback runs after any list choice, including the chooser and reset.
                    // Cancel has no listener, so it never triggers the callback.
                    if (onPlayerConfigured != null) {
                        onPlayerConfigured.run();
                    }
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    /**
     * Tries a saved player that is still installed first. A stale saved choice is cleared. After
     * that, exactly one player opens directly, several show the dialog, and none falls back to the
     * system chooser.
     */
    public static void launchYouTube(Context context, String youtubeUrl) {
        if (youtubeUrl == null || youtubeUrl.trim().isEmpty()) {
            youtubeUrl = MPL_YOUTUBE_URL;
        }

        String savedPkg = getSavedYouTubePlayerPkg(context);
        if (savedPkg != null) {
            try {
                // getPackageInfo throws when the saved package is gone. That lands in the catch,
                // which forgets the choice and continues below.
                context.getPackageManager().getPackageInfo(savedPkg, 0);
                Toast.makeText(context, "Membuka siaran MPL di YouTube... ▶️", Toast.LENGTH_SHORT).show();
                launchWithPackage(context, savedPkg, youtubeUrl);
                return;
            } catch (Exception ignored) {
                // Package uninstalled, clear saved configuration
                saveYouTubePlayer(context, null, null);
            }
        }

        List<YouTubePlayerApp> players = getInstalledYouTubePlayers(context);
        if (players.size() == 1) {
            Toast.makeText(context, "Membuka di " + players.get(0).name + "... ▶️", Toast.LENGTH_SHORT).show();
            launchWithPackage(context, players.get(0).packageName, youtubeUrl);
        } else if (players.size() > 1) {
            showYouTubePlayerChooserDialog(context, youtubeUrl, null);
        } else {
            launchGenericChooser(context, youtubeUrl);
        }
    }

    /**
     * Targets the given package first. If that throws, the same link is sent without a package so
     * any default handler can take it. A second failure shows the exception message.
     */
    private static void launchWithPackage(Context context, String pkg, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
            intent.setPackage(pkg);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // If the specific package cannot handle the link,
            // fallback to generic ACTION_VIEW intent resolving
            try {
                Intent fallback = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(fallback);
            } catch (Exception e2) {
                Toast.makeText(context, "Gagal membuka pautan: " + e2.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * createChooser shows the picker every time, even when a default handler exists. NEW_TASK is
     * set on the chooser because that is the intent actually started.
     */
    private static void launchGenericChooser(Context context, String url) {
        try {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent chooser = Intent.createChooser(viewIntent, "Pilih Aplikasi Untuk Membuka YouTube");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (Exception e) {
            Toast.makeText(context, "Sila pasang aplikasi YouTube atau pelayar web", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up every view once per inflated card, so binding only sets values.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView tvBadge;
        public final TextView tvTime;
        public final TextView tvDate;
        public final TextView tvTitle;
        public final TextView tvChannels;
        public final TextView tvFavIndicator;
        public final TextView tvReminderIndicator;
        public final TextView tvLiveScore;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvBadge = itemView.findViewById(R.id.tvBadge);
            tvTime = itemView.findViewById(R.id.tvTime);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvChannels = itemView.findViewById(R.id.tvChannels);
            tvFavIndicator = itemView.findViewById(R.id.tvFavIndicator);
            tvReminderIndicator = itemView.findViewById(R.id.tvReminderIndicator);
            tvLiveScore = itemView.findViewById(R.id.tvLiveScore);
        }
    }
}
