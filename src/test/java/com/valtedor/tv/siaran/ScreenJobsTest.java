/*
 * Drives the main screen through its user-facing jobs: search, date buttons, category tabs,
 * watching a channel, the long-press card menu, the YouTube player choice for MPL titles,
 * favourites, reminder alarms and the channel schedule dialog. Most tests call start with their
 * own items and then read the list back through shown, which keeps only the given titles in list
 * order, so the weekly templates never disturb the assertions. A few tests call MatchAdapter,
 * FavoriteManager, ReminderManager or MatchItem directly against the application instead.
 * Robolectric shadows stand in for the started intents, toasts, dialogs, alarms and notifications
 * that the tests inspect.
 */
package com.valtedor.tv.siaran;

import static com.valtedor.tv.siaran.TestFeeds.HOUR;
import static com.valtedor.tv.siaran.TestFeeds.cardTitles;
import static com.valtedor.tv.siaran.TestFeeds.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 to 9: search, date filter, category tabs, watch, card actions, reminders, channel schedule. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * Always set; unlike activity and list, it does not depend on start, so the manager-only tests
     * can use it.
     */
    private Application app;
    /**
     * Filled only by start, and stays null in the tests that never call it.
     */
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestFeeds.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Most items share this channel line. The schedule dialog's first tab lists exactly the three
     * items that carry it.
     */
    private static final String ARENA = "Astro Arena (CH 801) • sooka";

    /** Starts the app on these matches (no feed answers, so the list stays on them and the templates). */
    private void start(MatchItem... items) {
        MatchData.setDynamicMatches(null, List.of(items));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for sync and then idling the looper lets every posted list update land before
        // the test reads cards.
        TestFeeds.awaitSyncIdle();
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.rvMatches);
    }

    private String subtitle() {
        return ((TextView) activity.findViewById(R.id.tvSubtitle)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** The list's titles among those given, so that the weekly templates stay out of the way. */
    private List<String> shown(String... titles) {
        List<String> shown = new ArrayList<>();
        for (String title : cardTitles(list)) if (List.of(titles).contains(title)) shown.add(title);
        return shown;
    }

    @Test
    public void searchFiltersByEveryFieldAndTheClearButtonEmptiesIt() {
        start(item("(L) Liga Super: JDT vs Sabah", "BOLA SEPAK", ARENA, "Hari Ini", HOUR),
                item("(L) BWF: Malaysia Open", "BADMINTON", "Astro Badminton", "Esok", 20 * HOUR),
                item("(L) Netball: Final", "SUKAN LIVE", "Sukan+ • RTMKlik", "Sabtu", 50 * HOUR));
        EditText search = activity.findViewById(R.id.etSearch);
        View clear = activity.findViewById(R.id.btnClearSearch);
        assertEquals(View.GONE, clear.getVisibility());

        // Each query hits a different field: the title, the channel line, the category and the
        // date word. The last query is padded and in lower case, which shows that search trims the
        // query and ignores case.
        String[][] queries = {{"jdt", "(L) Liga Super: JDT vs Sabah"}, {"rtmklik", "(L) Netball: Final"},
                {"badminton", "(L) BWF: Malaysia Open"}, {"esok", "(L) BWF: Malaysia Open"}, {"  sukan live ", "(L) Netball: Final"}};
        for (String[] query : queries) {
            search.setText(query[0]);
            assertEquals(List.of(query[1]), shown("(L) Liga Super: JDT vs Sabah", "(L) BWF: Malaysia Open", "(L) Netball: Final"));
        }
        // The subtitle quotes the trimmed query, not the padded text that was typed.
        assertEquals("Hasil carian \"sukan live\": 1 siaran", subtitle());
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        assertEquals(3, shown("(L) Liga Super: JDT vs Sabah", "(L) BWF: Malaysia Open", "(L) Netball: Final").size());
    }

    @Test
    public void dateButtonsFilterByDateWordsOrMalaysianTimestamps() {
        // Days from today (MYT) to the first weekday at least two days ahead, and to such a Saturday.
        Calendar myt = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kuala_Lumpur"));
        int today = myt.get(Calendar.DAY_OF_WEEK);
        // The first weekday at least two days ahead: from Thursday that is Monday, 4 days on; from
        // Friday, Monday, 3 days on; from any other day, 2 days on (Saturday gives Monday,
        // Wednesday gives Friday). So A's timestamp is never today, tomorrow or a weekend, and
        // only its word "Hari Ini" can put it under today.
        int weekday = today == Calendar.THURSDAY ? 4 : today == Calendar.FRIDAY ? 3 : 2;
        // With Saturday = 7 and Sunday = 1, from Monday (2) this gives (7 - 2 + 5) % 7 + 2 = 5
        // days, which lands on Saturday. From Thursday it gives 2, and from Friday 8, so D is
        // always a Saturday at least two days away and never collides with tomorrow.
        int saturday = (Calendar.SATURDAY - today + 5) % 7 + 2;
        start(item("(L) A: Today By Word", "BOLA SEPAK", ARENA, "Hari Ini", noonIn(myt, weekday)),
                item("(L) B: Tomorrow By Time", "BOLA SEPAK", ARENA, "Khamis", noonIn(myt, 1)),
                item("(L) C: Weekend By Word", "BOLA SEPAK", ARENA, "Ahad", noonIn(myt, weekday + 7)),
                item("(L) D: Weekend By Time", "BOLA SEPAK", ARENA, "Nanti", noonIn(myt, saturday)));
        String[] all = {"(L) A: Today By Word", "(L) B: Tomorrow By Time", "(L) C: Weekend By Word", "(L) D: Weekend By Time"};

        click(R.id.btnDateToday);
        assertEquals(List.of("(L) A: Today By Word"), shown(all));
        assertTrue(subtitle().endsWith(" siaran • Hari Ini"));
        click(R.id.btnDateTomorrow);
        assertEquals(List.of("(L) B: Tomorrow By Time"), shown(all));
        assertTrue(subtitle().endsWith(" • Esok"));
        click(R.id.btnDateWeekend);
        // B is left out: tomorrow may itself be a Saturday or a Sunday.
        assertEquals(List.of("(L) D: Weekend By Time", "(L) C: Weekend By Word"), shown(all[0], all[2], all[3]));
        assertTrue(subtitle().startsWith("Siaran: ") && subtitle().endsWith(" • Hujung Minggu"));
        click(R.id.btnDateAll);
        assertEquals(4, shown(all).size());
        assertTrue(subtitle().startsWith("Dikemas kini: "));
    }

    /** The offset from now to noon MYT, days after today. */
    private static long noonIn(Calendar now, int days) {
        Calendar noon = (Calendar) now.clone();
        noon.add(Calendar.DAY_OF_YEAR, days);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        return noon.getTimeInMillis() - now.getTimeInMillis();
    }

    /**
     * The main tab hides the news, religious and women's items, even though the women's final has
     * the football category. The football tab shows that women's final, but not the cricket item
     * that shares the category. The Malaysia tab leaves out the religious and tennis items.
     * Clicking favourites again after a toggle picks up the new favourite. Finally, search on the
     * all tab still finds the news and religious items that the main tab hides.
     */
    @Test
    public void categoryTabsShowTheirCategoryAndTheMainTabHidesNewsTalkReligionAndWomen() {
        String[] titles = {"(L) Liga Super: JDT vs Sabah", "(L) Cricket T20: MAS vs SGP", "(L) MotoGP: Sepang",
                "(L) Berita Perdana", "(L) Forum Perdana", "(L) UEFA Women: Final", "(L) ATP: Sinner vs Alcaraz"};
        start(item(titles[0], "BOLA SEPAK", ARENA, "Hari Ini", HOUR), item(titles[1], "BOLA SEPAK", ARENA, "Hari Ini", HOUR),
                item(titles[2], "MOTOGP", ARENA, "Hari Ini", HOUR), item(titles[3], "BERITA", "TV1 • RTMKlik", "Hari Ini", HOUR),
                item(titles[4], "ISLAMIK", "TV AlHijrah (CH 114) • MYTV", "Hari Ini", HOUR),
                item(titles[5], "BOLA SEPAK", ARENA, "Hari Ini", HOUR), item(titles[6], "TENIS", "SPOTV • SPOTV NOW", "Hari Ini", HOUR));

        assertEquals(List.of(titles[0], titles[1], titles[2], titles[6]), shown(titles));
        click(R.id.tabFootball);
        assertEquals(List.of(titles[0], titles[5]), shown(titles));
        assertTrue(subtitle().startsWith("Kategori: BOLA SEPAK ("));
        click(R.id.tabMotorsport);
        assertEquals(List.of(titles[2]), shown(titles));
        click(R.id.tabNews);
        assertEquals(List.of(titles[3]), shown(titles));
        click(R.id.tabIslamic);
        assertEquals(List.of(titles[4]), shown(titles));
        click(R.id.tabWSport);
        assertEquals(List.of(titles[5]), shown(titles));
        click(R.id.tabTennis);
        assertEquals(List.of(titles[6]), shown(titles));
        click(R.id.tabMalaysia);
        assertEquals(List.of(titles[0], titles[1], titles[2], titles[3], titles[5]), shown(titles));
        click(R.id.tabFavorites);
        assertEquals(List.of(), shown(titles));
        FavoriteManager.toggleFavorite(app, titles[6]);
        click(R.id.tabFavorites);
        assertEquals(List.of(titles[6]), shown(titles));
        click(R.id.tabAll);
        ((EditText) activity.findViewById(R.id.etSearch)).setText("perdana");
        assertEquals(List.of(titles[3], titles[4]), shown(titles));
    }

    @Test
    public void aGlobalHideAndAStartedMatchWithoutMalaysianBroadcastStayOffEveryTab() {
        // The adapter is built directly, with no activity. None of the three items may show in any
        // category, whether search is empty or matches them, so neither the tab nor the search
        // brings a hidden item back. The third item even has a known channel and a future start.
        MatchAdapter adapter = new MatchAdapter(app, List.of(item("(L) Tamil News: Live", "BERITA", "TV2 • RTMKlik", "Hari Ini", HOUR),
                item("(L) Abroad: A vs B", "BOLA SEPAK", "Foreign TV", "Hari Ini", -HOUR),
                item("(L) Nadi Bola Malam", "BOLA SEPAK", ARENA, "Hari Ini", HOUR)));
        for (String category : new String[]{"SEMUA", "BERITA", "BOLA SEPAK"}) {
            adapter.filterCategory(category);
            adapter.search("");
            assertEquals(0, adapter.getItemCount());
            adapter.search("a");
            assertEquals(0, adapter.getItemCount());
        }
    }

    /**
     * Tapping a card sends a search intent to MatchAdapter.OTT_NAVIGATOR_PKG. Its query is the
     * channel name without its brand prefix and channel number, and the number travels separately
     * as the auto-open id. The open button sends a plain launcher intent in the leanback category.
     */
    @Test
    public void watchStartsOttNavigatorWithTheCleanedChannelAndItsNumber() {
        start(item("(L) Liga Super: JDT vs Sabah", "BOLA SEPAK", "Astro Arena Bola (CH 803) • sooka", "Hari Ini", HOUR));
        list.measure(0, 0);
        list.layout(0, 0, 1280, 4000);
        list.findViewHolderForAdapterPosition(cardTitles(list).indexOf("(L) Liga Super: JDT vs Sabah")).itemView.performClick();
        Intent watch = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, watch.getAction());
        assertEquals(MatchAdapter.OTT_NAVIGATOR_PKG, watch.getComponent().getPackageName());
        assertEquals("Arena Bola", watch.getStringExtra("query"));
        assertEquals("803", watch.getStringExtra("_auto_open_ch_id"));

        click(R.id.btnOpenOtt);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, open.getAction());
        assertTrue(open.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));

        // With this switch on, Robolectric throws for intents that no installed activity can
        // resolve. The open button then shows its please-open toast, and a direct launch shows the
        // please-install toast.
        shadowOf(app).checkActivities(true);
        click(R.id.btnOpenOtt);
        assertEquals("Sila buka OTT Navigator untuk menonton saluran secara langsung", ShadowToast.getTextOfLatestToast());
        MatchAdapter.launchOttChannel(activity, ARENA, "(L) Liga Super");
        assertEquals("Sila pasang OTT Navigator", ShadowToast.getTextOfLatestToast());
    }

    private Intent watch(String channels, String title) {
        MatchAdapter.launchOttChannel(app, channels, title);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void theWatchQueryIsTheBareChannelNameOrTheTitle() {
        // Each row gives the channel line, the title, the expected query and the expected channel
        // id. The rows show several rules. A numbered name loses its inner space. A number in "(CH
        // n)" becomes the id. The title can set the channel, as the STL title does on the TV2
        // line, but not on the Arena Bola line. The pending label falls back to the title without
        // "(L) ". An empty channel keeps the title whole.
        String[][] cases = {
                {"Unifi Sports 1 (CH 701) • SPOTV", "(L) UFC", "Sports 1", "701"},
                {"SPOTV 2 • SPOTV NOW", "(L) MotoGP", "SPOTV2", null},
                {"Sukan RTM / RTMKlik", "(L) Hoki", "Sukan+", null},
                {"TV2 • RTMKlik", "(L) STL: KED lwn ATM", "Arena", "801"},
                {"Astro Arena Bola", "(L) Newcastle STL Cup", "Arena Bola", null},
                {UpcomingEventManager.PENDING_CHANNEL_LABEL, "(L) JDT vs Sabah", "JDT vs Sabah", null},
                {"", "(L) Tiada Saluran", "(L) Tiada Saluran", null},
        };
        for (String[] c : cases) {
            Intent intent = watch(c[0], c[1]);
            // The channel line is the assertion message, so a failure names the case that broke.
            assertEquals(c[0], c[2], intent.getStringExtra("query"));
            assertEquals(c[0], c[3], intent.getStringExtra("_auto_open_ch_id"));
        }
        // The YouTube-pending wording gives a chooser that wraps a view of
        // MatchAdapter.MPL_YOUTUBE_URL instead of a search.
        Intent youtube = watch("▶️ Tonton di YouTube (Saluran TV Menyusul)", "(L) MPL MY: Final");
        assertEquals(Intent.ACTION_CHOOSER, youtube.getAction());
        assertEquals(MatchAdapter.MPL_YOUTUBE_URL, youtube.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getDataString());
    }

    private AlertDialog longPress(String title) {
        // The list must be laid out before findViewHolderForAdapterPosition can return a holder
        // whose view can be long-pressed.
        list.measure(0, 0);
        list.layout(0, 0, 1280, 4000);
        list.findViewHolderForAdapterPosition(cardTitles(list).indexOf(title)).itemView.performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> options(AlertDialog dialog) {
        List<String> options = new ArrayList<>();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) options.add(items.getAdapter().getItem(i).toString());
        return options;
    }

    /**
     * Clicks the first option whose label starts with the prefix, then idles so the click's posted
     * work finishes. If no option matches, the AssertionError lists the options that were offered.
     */
    private static void choose(AlertDialog dialog, String prefix) {
        List<String> options = options(dialog);
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).startsWith(prefix)) {
                shadowOf(dialog).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(prefix + " not in " + options);
    }

    private View card(String title) {
        return TestFeeds.card(list, title).itemView;
    }

    @Test
    public void cardActionsToggleFavouriteWithItsReminderAndTheReminderAlone() {
        String title = "(L) Liga Super: JDT vs Sabah";
        start(item(title, "BOLA SEPAK", ARENA, "Hari Ini", HOUR));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);

        AlertDialog actions = longPress(title);
        // A non-MPL title gets exactly three actions, in this order.
        assertEquals(List.of("📺 Tonton di OTT Navigator", "⭐ Tambah ke Kegemaran", "⏰ Tetapkan Peringatan (10 minit sebelum siaran)"), options(actions));
        choose(actions, "📺");
        assertEquals("Arena", shadowOf(app).getNextStartedActivity().getStringExtra("query"));

        // Adding a favourite also sets the reminder, so one alarm is scheduled and both card
        // indicators appear.
        choose(longPress(title), "⭐ Tambah");
        assertTrue(FavoriteManager.isFavorite(app, title));
        assertTrue(ReminderManager.isReminderSet(app, title));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals("Ditambah ke Kegemaran ⭐ & Peringatan 10 minit diaktifkan ⏰", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, card(title).findViewById(R.id.tvFavIndicator).getVisibility());
        assertEquals(View.VISIBLE, card(title).findViewById(R.id.tvReminderIndicator).getVisibility());
        click(R.id.tabFavorites);
        assertEquals(List.of(title), shown(title));

        // Removing the favourite clears the reminder and its alarm too. Because the favourites tab
        // is still selected, the card also leaves the list.
        choose(longPress(title), "⭐ Buang");
        assertFalse(FavoriteManager.isFavorite(app, title));
        assertFalse(ReminderManager.isReminderSet(app, title));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(List.of(), shown(title));

        click(R.id.tabAll);
        // On the all tab the reminder can be set and then cancelled on its own, and only the
        // reminder indicator changes.
        choose(longPress(title), "⏰ Tetapkan");
        assertEquals("Peringatan dijadualkan 10 minit sebelum sepak mula ⏰", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, card(title).findViewById(R.id.tvReminderIndicator).getVisibility());
        choose(longPress(title), "⏰ Batalkan");
        assertEquals("Peringatan dibatalkan", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, card(title).findViewById(R.id.tvReminderIndicator).getVisibility());
    }

    /**
     * Registers a package with a fixed label, so the player chooser can list it and show the
     * label.
     */
    private void installPlayer(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * An MPL title adds a YouTube action. With two players installed, the chooser lists three
     * options, and picking the first installed player saves it. Afterwards the menu names that
     * player and opens the stream in it directly. The settings option lists the saved player first
     * with a star, 🔄 clears the saved choice, and 🌐 falls back to the system chooser.
     */
    @Test
    public void mplTitlesOfferYouTubeAndThePlayerChooserSavesMarksAndResets() {
        String title = "(L) MPL MY S15: Team Vamos vs Selangor Red Giants";
        start(item(title, "E-SUKAN", "Astro Arena (CH 801) • sooka", "Hari Ini", HOUR));
        installPlayer("com.teamsmart.videomanager.tv", "PipePipe");
        installPlayer("com.google.android.youtube", "YouTube");

        AlertDialog actions = longPress(title);
        assertTrue(options(actions).contains("▶️ Tonton Siaran Langsung di YouTube"));
        choose(actions, "▶️");
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // There are three options: the two installed players plus one more, which the 🌐 choice
        // below shows is the system chooser.
        assertEquals(3, options(chooser).size());
        choose(chooser, "📺");
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals("com.teamsmart.videomanager.tv", play.getPackage());
        assertEquals(MatchAdapter.MPL_YOUTUBE_URL, play.getDataString());
        assertEquals("Pemain ditetapkan: PipePipe", ShadowToast.getTextOfLatestToast());

        actions = longPress(title);
        assertEquals("PipePipe", MatchAdapter.getSavedYouTubePlayerName(app));
        assertTrue(options(actions).contains("▶️ Tonton di YouTube (PipePipe)"));
        choose(actions, "▶️");
        assertEquals("com.teamsmart.videomanager.tv", shadowOf(app).getNextStartedActivity().getPackage());

        choose(longPress(title), "⚙️");
        chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(options(chooser).get(0).startsWith("⭐ [Pilihan Utama] "));
        choose(chooser, "🔄");
        assertNull(MatchAdapter.getSavedYouTubePlayerPkg(app));
        choose(longPress(title), "⚙️");
        choose((AlertDialog) ShadowDialog.getLatestDialog(), "🌐");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void favouriteTeamsMakeMatchingTitlesFavourites() {
        // The team is trimmed and then matched case-insensitively inside titles. The blank team is
        // ignored: the Kedah title is not a favourite, although an empty team would occur in every
        // title.
        FavoriteManager.addFavoriteTeam(app, "  JDT ");
        FavoriteManager.addFavoriteTeam(app, "   ");
        assertTrue(FavoriteManager.isFavorite(app, "(L) Liga Super: jdt vs Sabah"));
        assertFalse(FavoriteManager.isFavorite(app, "(L) Liga Super: Kedah vs Sabah"));
        // toggleFavorite returns the new state. A title stored padded is found in lower case, and
        // a second toggle with different spacing removes it, so titles are compared trimmed and
        // without regard to case.
        assertTrue(FavoriteManager.toggleFavorite(app, " (L) Kedah vs Sabah "));
        assertTrue(FavoriteManager.isFavorite(app, "(l) kedah vs sabah"));
        assertFalse(FavoriteManager.toggleFavorite(app, "(L) Kedah vs Sabah"));
    }

    @Test
    public void theReminderAlarmFiresTenMinutesAheadAndShowsAToastAndANotification() throws Exception {
        // Exact alarms are allowed here, so the reminder is scheduled at an exact time.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        MatchItem match = item("(L) Liga Super: JDT vs Sabah", "BOLA SEPAK", ARENA, "Hari Ini", HOUR);
        assertTrue(ReminderManager.setReminder(app, match));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // For a match an hour away, the wakeup alarm fires 600,000 ms, which is ten minutes,
        // before its timestamp.
        assertEquals(match.getTimestamp() - 600_000, alarm.getTriggerAtMs());

        // Sending the alarm's PendingIntent directly runs the receiver, which should show the
        // toast and a notification that opens MainActivity.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("⏰ PERINGATAN LIVE:\n(L) Liga Super: JDT vs Sabah\nBermula dalam 10 minit di " + ARENA,
                ShadowToast.getTextOfLatestToast());
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("(L) Liga Super: JDT vs Sabah", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void nearKickOffTheAlarmMovesCloserAndABegunMatchGetsNone() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        long now = System.currentTimeMillis();
        MatchItem inFive = item("(L) A: In Five", "BOLA SEPAK", ARENA, "Hari Ini", 5 * 60_000);
        assertTrue(ReminderManager.setReminder(app, inFive));
        // Five minutes before start there is no room for the ten-minute lead, so the alarm moves
        // to one minute (60,000 ms) before start.
        assertEquals(inFive.getTimestamp() - 60_000, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        MatchItem inHalf = item("(L) B: In Thirty Seconds", "BOLA SEPAK", ARENA, "Hari Ini", 30_000);
        assertTrue(ReminderManager.setReminder(app, inHalf));
        long trigger = shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs();
        // Thirty seconds before start, the alarm is set for about ten seconds from now. The bounds
        // use the time before and after the call.
        assertTrue(trigger >= now + 10_000 && trigger <= System.currentTimeMillis() + 10_000);
        // A match that began a minute ago gets no reminder and no alarm, which leaves the two
        // alarms from above.
        assertFalse(ReminderManager.setReminder(app, item("(L) C: Begun", "BOLA SEPAK", ARENA, "Hari Ini", -60_000)));
        assertFalse(ReminderManager.isReminderSet(app, "(L) C: Begun"));
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void channelScheduleTabsListTheirChannelsRowsSortedWithBadgesAndWatch() {
        // The six items are spread over four channel lines, and three of them share ARENA at
        // different times.
        start(item("(L) Later: Arena", "BOLA SEPAK", ARENA, "Esok", 20 * HOUR),
                item("(L) Now: Arena", "BOLA SEPAK", ARENA, "Hari Ini", -HOUR),
                item("(L) Ended: Arena", "BOLA SEPAK", ARENA, "Hari Ini", -5 * HOUR),
                item("(L) Arena Bola", "BOLA SEPAK", "Astro Arena Bola (CH 803) • sooka", "Hari Ini", HOUR),
                item("(L) MotoGP", "MOTORSPORT", "SPOTV2 (Unifi CH 707 • Astro CH 816)", "Hari Ini", HOUR),
                item("(L) Tennis", "TENIS", "SPOTV (Unifi CH 706 • Astro CH 815)", "Hari Ini", HOUR));
        click(R.id.btnChannelSchedule);
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout rows = dialog.findViewById(R.id.llScheduleContainer);
        TextView title = dialog.findViewById(R.id.tvScheduleChannelTitle);

        // The dialog opens on the ARENA tab. Its heading drops the part after the bullet and
        // counts the three items on that channel.
        assertEquals("Jadual Siaran: Astro Arena (CH 801) (3 Siaran)", title.getText().toString());
        // Rows go by time: the one that ended five hours ago, then the one that started an hour
        // ago, then tomorrow's. Their badges are an ended marker, a live marker and the date word.
        String[][] expected = {{"(L) Ended: Arena", "TAMAT"}, {"(L) Now: Arena", "🔴 LIVE SEKARANG"}, {"(L) Later: Arena", "Esok"}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], ((TextView) rows.getChildAt(i).findViewById(R.id.tvProgTitle)).getText().toString());
            assertEquals(expected[i][1], ((TextView) rows.getChildAt(i).findViewById(R.id.tvProgBadge)).getText().toString());
        }
        dialog.findViewById(R.id.tabChanArenaBola).performClick();
        assertEquals(1, rows.getChildCount());
        assertEquals("(L) Arena Bola", ((TextView) rows.getChildAt(0).findViewById(R.id.tvProgTitle)).getText().toString());
        dialog.findViewById(R.id.tabChanSpotv).performClick();
        assertEquals(1, rows.getChildCount());
        // The SPOTV tab lists only the tennis item, so a SPOTV2 line does not count under the
        // shorter name.
        assertEquals("(L) Tennis", ((TextView) rows.getChildAt(0).findViewById(R.id.tvProgTitle)).getText().toString());
        dialog.findViewById(R.id.tabChanSpotv2).performClick();
        assertEquals("(L) MotoGP", ((TextView) rows.getChildAt(0).findViewById(R.id.tvProgTitle)).getText().toString());
        dialog.findViewById(R.id.tabChanBein3).performClick();
        assertTrue(((TextView) rows.getChildAt(0)).getText().toString().startsWith("Tiada data jadual untuk saluran ini"));

        dialog.findViewById(R.id.tabChanSpotv2).performClick();
        // The watch button closes the dialog. It sends the SPOTV2 query with 707, the first
        // channel number in that line.
        rows.getChildAt(0).findViewById(R.id.btnProgWatch).performClick();
        assertFalse(dialog.isShowing());
        Intent watch = shadowOf(app).getNextStartedActivity();
        assertEquals("SPOTV2", watch.getStringExtra("query"));
        assertEquals("707", watch.getStringExtra("_auto_open_ch_id"));
    }

    @Test
    public void malaysianBroadcastNeedsAKnownChannelAndNoPendingWording() {
        assertTrue(item("x", "", "Astro Arena (CH 801)", "", 0).hasMalaysianBroadcast());
        assertTrue(item("x", "", "  beIN Sports 3 ", "", 0).hasMalaysianBroadcast());
        // A known channel name followed by the pending wording "(menyusul)" still has no Malaysian
        // broadcast. Blank and null lines have none either.
        assertFalse(item("x", "", "Astro (menyusul)", "", 0).hasMalaysianBroadcast());
        assertFalse(item("x", "", "Foreign TV", "", 0).hasMalaysianBroadcast());
        assertFalse(item("x", "", "   ", "", 0).hasMalaysianBroadcast());
        assertFalse(item("x", "", null, "", 0).hasMalaysianBroadcast());
    }
}
