/*
 * Covers live scores at three levels: the badge and its colour on each card, the multi-score
 * dialog with its tabs and 15-second refresh, and goal toasts for favourite live matches. Each
 * test resets the test feeds and stops goal monitoring first. It then writes a three-entry
 * live.json: one match in play, one finished and one at a break. Most tests start the activity and
 * wait on LiveScoreManager's table before asserting. Private helpers of MultiScoreDialog and
 * GoalAlertManager are reached through reflection.
 */
package com.valtedor.tv.siaran;

import static com.valtedor.tv.siaran.TestFeeds.HOUR;
import static com.valtedor.tv.siaran.TestFeeds.cardTitles;
import static com.valtedor.tv.siaran.TestFeeds.match;
import static com.valtedor.tv.siaran.TestFeeds.put;
import static com.valtedor.tv.siaran.TestFeeds.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10, 11 and 12: live scores on the cards, the scoreboard dialog and goal alerts. */
@RunWith(RobolectricTestRunner.class)
public class ScoreTest {

    @Before
    public void setUp() throws Exception {
        TestFeeds.reset();
        // Goal monitoring is stopped here so that each test starts with no monitor running before
        // it builds its own activity.
        GoalAlertManager.stopMonitoring();
        // Only the first entry is live. The other two carry the statuses "FT" and "Rehat", which
        // the card-colour test tells apart.
        put("live.json", "[{\"home\":\"Arsenal\",\"away\":\"Chelsea\",\"score\":\"2-1\",\"status\":\"67'\",\"live\":true},"
                + "{\"home\":\"JDT\",\"away\":\"Selangor\",\"score\":\"1-1\",\"status\":\"FT\",\"live\":false},"
                + "{\"home\":\"Kedah\",\"away\":\"Perak\",\"score\":\"0-0\",\"status\":\"Rehat\",\"live\":false}]");
    }


    /**
     * LiveScoreManager posts the callback even when the read fails, so this wait ends on both
     * success and failure.
     */
    private static void fetchScores() {
        boolean[] done = {false};
        LiveScoreManager.fetchLiveScores(() -> done[0] = true);
        waitFor(() -> done[0]);
    }

    private static TextView scoreBadge(RecyclerView list, String title) {
        return TestFeeds.card(list, title).tvLiveScore;
    }

    @Test
    public void cardsShowTheFeedScoreInTheColourOfItsState() {
        // The titles show that matching ignores case ("jdt vs SELANGOR") and accepts "lwn" between
        // the sides. The fourth title shares only its away side with a feed entry, so it finds no
        // entry and its badge must stay hidden.
        MatchData.setDynamicMatches(null, List.of(match("(L) EPL: Arsenal vs Chelsea", -HOUR, HOUR),
                match("(L) Liga Super: jdt vs SELANGOR", 2 * HOUR, 4 * HOUR),
                match("(L) Piala FA: Kedah lwn Perak", 3 * HOUR, 5 * HOUR), match("(L) Piala FA: Sabah lwn Perak", 3 * HOUR, 5 * HOUR)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity starts its own score read. Waiting until a title resolves ensures the
        // badges were drawn from the feed.
        waitFor(() -> LiveScoreManager.getScoreInfo("Arsenal vs Chelsea") != null);
        RecyclerView list = activity.findViewById(R.id.rvMatches);

        TextView live = scoreBadge(list, "(L) EPL: Arsenal vs Chelsea");
        assertEquals("⚽ 2-1 (67')", live.getText().toString());
        // Each of the three feed states (live, finished, break) has its own badge colour, and
        // these three assertions pin them down.
        assertEquals(Color.parseColor("#FF5252"), live.getCurrentTextColor());
        assertEquals(Color.parseColor("#FFD600"), scoreBadge(list, "(L) Liga Super: jdt vs SELANGOR").getCurrentTextColor());
        assertEquals(Color.parseColor("#00FF66"), scoreBadge(list, "(L) Piala FA: Kedah lwn Perak").getCurrentTextColor());
        assertEquals(View.GONE, scoreBadge(list, "(L) Piala FA: Sabah lwn Perak").getVisibility());
    }

    @Test
    public void theThirtySecondLoopRefreshesScoresAndPrunesOnlyWhileResumed() throws Exception {
        // The first match's last argument is 1_500. The test sleeps 1_600 ms before running the
        // 30-second loop and expects that card to be gone afterwards.
        MatchData.setDynamicMatches(null, List.of(match("(L) EPL: Arsenal vs Chelsea", -HOUR, 1_500),
                match("(L) Piala FA: Kedah lwn Perak", 3 * HOUR, 5 * HOUR)));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.rvMatches);
        waitFor(() -> LiveScoreManager.getScoreInfo("Arsenal vs Chelsea") != null);
        // After the swap, only the third entry is in the feed, now live at 1-0. Its badge should
        // change on the next loop pass.
        put("live.json", "[{\"home\":\"Kedah\",\"away\":\"Perak\",\"score\":\"1-0\",\"status\":\"10'\",\"live\":true}]");
        Thread.sleep(1_600);

        // This advances the paused main looper's clock by 30 seconds, so a refresh posted with
        // that delay runs at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> scoreBadge(list, "(L) Piala FA: Kedah lwn Perak").getText().toString().equals("⚽ 1-0 (10')"));
        assertFalse(cardTitles(list).contains("(L) EPL: Arsenal vs Chelsea"));

        MatchData.setDynamicMatches(RuntimeEnvironment.getApplication(), List.of(match("(L) Piala FA: Kedah lwn Perak", -HOUR, 1_500)));
        // Lets the new match list apply before the pause, so that only the paused state explains
        // why the card survives.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause();
        Thread.sleep(1_600);
        // Two loop periods pass while paused. The card whose time has run out must still be
        // listed, which shows that pruning happens only while resumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(cardTitles(list).contains("(L) Piala FA: Kedah lwn Perak"));
    }

    /**
     * The dialog opens on its live tab, so only the one live match gets a card. That card's title
     * splits at " vs ": the home side keeps the "(L) EPL: " prefix, and the away side loses the
     * trailing parenthesis. The watch button must target MatchAdapter.OTT_NAVIGATOR_PKG.
     */
    @Test
    public void scoreboardTabsShowTheirCardsAndRefreshEveryFifteenSeconds() throws Exception {
        MatchData.setDynamicMatches(null, List.of(match("(L) EPL: Arsenal vs Chelsea (Minggu 16)", -HOUR, HOUR),
                match("(L) Piala FA: Kedah lwn Perak", 3 * HOUR, 5 * HOUR)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> LiveScoreManager.getScoreInfo("Arsenal vs Chelsea") != null);
        activity.findViewById(R.id.btnMultiScore).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout cards = dialog.findViewById(R.id.llMultiScoreContainer);

        assertEquals("🔴 1 perlawanan sedang berlangsung langsung sekarang (Auto-sync 15s)",
                ((TextView) dialog.findViewById(R.id.tvMultiScoreSubtitle)).getText().toString());
        assertEquals(1, cards.getChildCount());
        View card = cards.getChildAt(0);
        assertEquals("(L) EPL: Arsenal", ((TextView) card.findViewById(R.id.tvMultiHomeName)).getText().toString());
        assertEquals("Chelsea", ((TextView) card.findViewById(R.id.tvMultiAwayName)).getText().toString());
        assertEquals("2-1", ((TextView) card.findViewById(R.id.tvMultiScoreText)).getText().toString());
        assertEquals("🔴 LIVE 67'", ((TextView) card.findViewById(R.id.tvMultiStatusBadge)).getText().toString());
        card.findViewById(R.id.btnMultiWatch).performClick();
        Intent watch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MatchAdapter.OTT_NAVIGATOR_PKG, watch.getPackage());

        dialog.findViewById(R.id.tabMultiAll).performClick();
        // More than two cards appear because the all tab also lists the weekly templates next to
        // the two given matches.
        assertTrue(cards.getChildCount() > 2);
        dialog.findViewById(R.id.tabMultiMalaysia).performClick();
        // A weekly template may start at the same time, so the card is found by its title.
        View kedah = null;
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView home = cards.getChildAt(i).findViewById(R.id.tvMultiHomeName);
            if (home.getText().toString().equals("(L) Piala FA: Kedah lwn Perak")) kedah = cards.getChildAt(i);
        }
        assertEquals("0-0", ((TextView) kedah.findViewById(R.id.tvMultiScoreText)).getText().toString());
        dialog.findViewById(R.id.tabMultiFav).performClick();
        // With no favourites, the container holds a single TextView with the empty message instead
        // of cards.
        assertEquals("Tiada perlawanan dalam senarai bagi kategori ini.", ((TextView) cards.getChildAt(0)).getText().toString());

        dialog.findViewById(R.id.tabMultiLive).performClick();
        put("live.json", "[{\"home\":\"Arsenal\",\"away\":\"Chelsea\",\"score\":\"3-1\",\"status\":\"80'\",\"live\":true}]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // The 15-second refresh reads on a worker thread, so the new score appears only after a
        // further wait, not right after idleFor.
        waitFor(() -> ((TextView) cards.getChildAt(0).findViewById(R.id.tvMultiScoreText)).getText().toString().equals("3-1"));

        dialog.findViewById(R.id.btnMultiClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The refresh loop lives in a private static field. After close it must be null, which
        // shows the loop was taken down.
        java.lang.reflect.Field loop = MultiScoreDialog.class.getDeclaredField("autoRefreshRunnable");
        loop.setAccessible(true);
        assertNull(loop.get(null));

        // A scoreboard opened over another keeps refreshing once the first one closes.
        activity.findViewById(R.id.btnMultiScore).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.btnMultiScore).performClick();
        LinearLayout secondCards = ShadowDialog.getLatestDialog().findViewById(R.id.llMultiScoreContainer);
        // Dismissing the older dialog must not stop the loop that the newer one still needs. The
        // 4-1 update reaching the second dialog proves that.
        first.dismiss();
        put("live.json", "[{\"home\":\"Arsenal\",\"away\":\"Chelsea\",\"score\":\"4-1\",\"status\":\"85'\",\"live\":true}]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor(() -> ((TextView) secondCards.getChildAt(0).findViewById(R.id.tvMultiScoreText)).getText().toString().equals("4-1"));
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void aRisingGoalTotalOfAFavouriteLiveMatchToasts() throws Exception {
        // The match must be both a favourite and live in the feed before the goal monitor can
        // toast for it.
        String title = "(L) Liga Super: Sabah vs Penang";
        put("live.json", "[{\"home\":\"Sabah\",\"away\":\"Penang\",\"score\":\"0-0\",\"status\":\"10'\",\"live\":true}]");
        MatchData.setDynamicMatches(null, List.of(match(title, -HOUR, HOUR)));
        FavoriteManager.toggleFavorite(RuntimeEnvironment.getApplication(), title);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> LiveScoreManager.getScoreInfo(title) != null);
        // Sleeping and then idling gives background reads time to post to the main looper, so a
        // zero count here is not merely early.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());

        // The totals go 0, then 1, 1 and 0. Only the first step rises, so the toast count goes to
        // 1 and stays there. A repeated score and a falling score both give no toast.
        String[] scores = {"1-0", "1-0", "0-0"};
        int[] toasts = {1, 1, 1};
        for (int i = 0; i < scores.length; i++) {
            put("live.json", "[{\"home\":\"Sabah\",\"away\":\"Penang\",\"score\":\"" + scores[i] + "\",\"status\":\"50'\",\"live\":true}]");
            String expected = scores[i];
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            // This confirms the 30-second pass has read the new score before the toast count is
            // checked.
            waitFor(() -> LiveScoreManager.getScoreInfo(title).scoreText.equals(expected));
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(toasts[i], ShadowToast.shownToastCount());
        }
        String text = ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
        // The latest toast comes from the 0-0 to 1-0 rise: it holds the status, the title and the
        // new score.
        assertEquals("⚽ GOOLLL! (50')\n" + title + "\nSkor Terkini: 1-0", text);

        controller.pause().stop().destroy();
        put("live.json", "[{\"home\":\"Sabah\",\"away\":\"Penang\",\"score\":\"5-0\",\"status\":\"90'\",\"live\":true}]");
        // After destroy, even a jump to 5-0 over two loop periods must leave the count at 1, so
        // monitoring ends with the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aTitleMatchesAFeedEntryWhenBothTeamsOccurInIt() {
        fetchScores();
        // The title is in upper and lower case while the feed names are mixed case, yet the lookup
        // still finds the live entry.
        assertEquals("2-1", LiveScoreManager.getScoreInfo("(L) EPL: ARSENAL vs chelsea").scoreText);
        // Only the home side occurs in this title, and one side alone is not enough for a match.
        assertNull(LiveScoreManager.getScoreInfo("(L) EPL: Arsenal vs Spurs"));
        assertNull(LiveScoreManager.getScoreInfo(null));
        assertEquals("⚽ 1-1 (FT)", LiveScoreManager.getScoreInfo("JDT lwn Selangor").getFormatted());
    }

    @Test
    public void aFailedReadKeepsTheOldTable() throws Exception {
        fetchScores();
        // A body that is not a JSON array makes the parse throw, so the table keeps its earlier
        // three entries.
        put("live.json", "not json");
        fetchScores();
        assertEquals("2-1", LiveScoreManager.getScoreInfo("Arsenal vs Chelsea").scoreText);
    }

    @Test
    public void teamsAreCutFromTheTitleAtTheFirstSeparator() throws Exception {
        // The first two cases show that " vs " and an upper-case "LAWAN" are both accepted as
        // separators and that a trailing parenthesis is dropped. A title with no separator comes
        // back whole with an empty away side, and null gives two empty strings.
        Method parseTeams = MultiScoreDialog.class.getDeclaredMethod("parseTeams", String.class);
        parseTeams.setAccessible(true);
        assertArrayEquals(new String[]{"Arsenal", "Chelsea"}, (String[]) parseTeams.invoke(null, "Arsenal vs Chelsea (EPL)"));
        assertArrayEquals(new String[]{"KED", "ATM"}, (String[]) parseTeams.invoke(null, "KED LAWAN ATM"));
        assertArrayEquals(new String[]{"Formula 1", ""}, (String[]) parseTeams.invoke(null, "Formula 1"));
        assertArrayEquals(new String[]{"", ""}, (String[]) parseTeams.invoke(null, (Object) null));
    }

    @Test
    public void aGoalIsARiseOfTheSummedScore() throws Exception {
        Method isGoalScored = GoalAlertManager.class.getDeclaredMethod("isGoalScored", String.class, String.class);
        Method parseTotalGoals = GoalAlertManager.class.getDeclaredMethod("parseTotalGoals", String.class);
        isGoalScored.setAccessible(true);
        parseTotalGoals.setAccessible(true);
        // Spaces around the dash are accepted ("2 - 1" gives 3). A score with three parts gives 0.
        assertEquals(3, parseTotalGoals.invoke(null, "2 - 1"));
        assertEquals(0, parseTotalGoals.invoke(null, "2-1-0"));
        // The arguments are the old score and then the new one. A total going from 1 to 2 is a
        // goal, and going from 3 to 2 is not. The last pair has no numeric totals, yet the change
        // between them is still reported as a goal.
        assertEquals(true, isGoalScored.invoke(null, "1-0", "1-1"));
        assertEquals(false, isGoalScored.invoke(null, "2-1", "1-1"));
        assertEquals(true, isGoalScored.invoke(null, "1-?", "0-?"));
    }
}
