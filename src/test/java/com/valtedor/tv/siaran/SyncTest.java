/*
 * Robolectric tests of the EPG sync path. Each test writes XMLTV files into the folder TestFeeds
 * serves, then builds MainActivity, whose setup starts a sync, or calls EpgSyncJobService and
 * TvHomeChannelManager directly. It then pumps the main looper with waitFor until the card list,
 * the cache, MatchProvider's cursor or the TvContract tables show the expected titles. Tests share
 * static state such as MatchData's dynamic list and EpgSyncManager's isSyncing flag, so setUp
 * clears it first, and the one test that forces the flag restores it in a finally block.
 */
package com.valtedor.tv.siaran;

import static com.valtedor.tv.siaran.TestFeeds.HOUR;
import static com.valtedor.tv.siaran.TestFeeds.cardTitles;
import static com.valtedor.tv.siaran.TestFeeds.programme;
import static com.valtedor.tv.siaran.TestFeeds.put;
import static com.valtedor.tv.siaran.TestFeeds.waitFor;
import static com.valtedor.tv.siaran.TestFeeds.xmltv;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.TvProviderStandIn;

/** Jobs 2, 16, 17 and 18: the EPG sync from the stand-in server, the provider, the job, the home channel. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The Robolectric application, used for the content resolver, the package manager and the job
     * scheduler.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Must run before any activity is built: it deletes every feed file so only this test's
        // feeds answer, and waits for a sync an earlier test left running.
        TestFeeds.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Keeps order and duplicates, so assertEachOnce can spot a title that appears twice.
     */
    private static List<String> titles(List<MatchItem> items) {
        List<String> titles = new ArrayList<>();
        for (MatchItem item : items) titles.add(item.getTitle());
        return titles;
    }

    /**
     * A two-hour match starting startOffset ms from now; for example -5 * HOUR ends three hours
     * ago and 2 * HOUR is still to come.
     */
    private static MatchItem match(String title, long startOffset) {
        return TestFeeds.match(title, startOffset, startOffset + 2 * HOUR);
    }

    @Test
    public void startSyncsTheFeedsIntoTheListAndTheCache() throws Exception {
        // Starts one hour ago and lasts two, so it is live when the sync runs; the second
        // programme in this file is expected to be left out of both the list and the cache.
        put("unifitv.xml", xmltv(programme("708", -1, 2, "(L) Premier League: Arsenal vs Chelsea", ""),
                programme("hbo", 2, 2, "(L) Konsert Raya", "")));
        // Starts 26 hours ahead, and the test expects the list to keep it.
        put("sooka.xml", xmltv(programme("astroarenabola", 26, 2, "(L) Liga Super: JDT vs Selangor", "")));
        // rtmklik.xml is missing (404); astro.xml breaks after its first programme.
        put("astro.xml", xmltv(programme("astrobadminton", 30, 3, "(L) BWF World Tour: Final", ""))
                .replace("</tv>", "<programme channel="));
        // Starts 170 hours ahead, a little over seven days, and is expected to be absent from the
        // list.
        put("epg.xml", xmltv(programme("beinsports2", 170, 2, "(L) UEFA Champions League: Real vs Bayern", "")));

        // setup() runs the activity through its start, which begins the sync; the test never
        // starts it by hand.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvMatches);
        // The sync finishes off the main thread, so the looper is pumped until the live match's
        // card is bound.
        waitFor(() -> cardTitles(list).contains("(L) Premier League: Arsenal vs Chelsea"));

        List<String> shown = cardTitles(list);
        assertTrue(shown.contains("(L) Liga Super: JDT vs Selangor"));
        assertTrue(shown.contains("(L) BWF World Tour: Final"));
        assertFalse(shown.contains("(L) Konsert Raya"));
        assertFalse(shown.contains("(L) UEFA Champions League: Real vs Bayern"));
        // The cache is read back on its own to show that the sync saved the same kept set that the
        // list shows.
        List<String> cached = titles(EpgSyncManager.loadCachedMatches(activity));
        assertTrue(cached.containsAll(List.of("(L) Premier League: Arsenal vs Chelsea", "(L) Liga Super: JDT vs Selangor",
                "(L) BWF World Tour: Final")));
        assertFalse(cached.contains("(L) Konsert Raya"));
        // The subtitle must report exactly as many broadcasts as the list holds cards.
        assertTrue(((TextView) activity.findViewById(R.id.tvSubtitle)).getText().toString()
                .startsWith("Dikemas kini: " + shown.size() + " siaran"));
    }

    private static void assertEachOnce(List<String> titles) {
        // More than one title is required so that an empty or single-item list cannot pass
        // trivially.
        assertTrue(titles.toString(), titles.size() > 1);
        // A set drops repeats, so [A, B, A] gives 2 against 3 and fails.
        assertEquals(titles.toString(), new java.util.HashSet<>(titles).size(), titles.size());
    }

    @Test
    public void eachWeeklyTemplateShowsOnceAfterASyncAndInAStartFromTheCache() throws Exception {
        put("sooka.xml", xmltv(programme("astroarenabola", 3, 2, "(L) Liga Super: JDT vs Selangor", "")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> cardTitles(activity.findViewById(R.id.rvMatches)).contains("(L) Liga Super: JDT vs Selangor"));
        assertEachOnce(titles(MatchData.getMatches(activity)));
        List<String> rows = new ArrayList<>();
        // Column 1 of each provider row is read as the title.
        try (Cursor cursor = app.getContentResolver().query(MatchProvider.CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) rows.add(cursor.getString(1));
        }
        assertEachOnce(rows);

        // With its feed file gone, the next sync cannot fetch this programme, so the second
        // activity can only show it from the cache.
        java.nio.file.Files.delete(TestFeeds.DIR.resolve("sooka.xml"));
        // Clears the in-memory list so the new activity has to load from the cache.
        MatchData.setDynamicMatches(null, null);
        MainActivity fromCache = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both waits are needed: first for the sync to end, then for its posted UI updates to run.
        TestFeeds.awaitSyncIdle();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = cardTitles(fromCache.findViewById(R.id.rvMatches));
        assertTrue(shown.contains("(L) Liga Super: JDT vs Selangor"));
        assertEachOnce(shown);
    }

    @Test
    public void withoutAnsweringFeedsTheListStaysOnTheFallback() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestFeeds.awaitSyncIdle();
        shadowOf(Looper.getMainLooper()).idle();

        // With every feed failing, the list must equal MatchData's own list exactly, order
        // included.
        assertEquals(titles(MatchData.getMatches(activity)), cardTitles(activity.findViewById(R.id.rvMatches)));
        assertTrue(EpgSyncManager.loadCachedMatches(activity).isEmpty());
    }

    @Test
    public void refreshShowsTheSyncingTextAndASecondTapOnlyToasts() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestFeeds.awaitSyncIdle();
        shadowOf(Looper.getMainLooper()).idle();
        TextView refresh = activity.findViewById(R.id.btnRefresh);

        // The first tap starts a sync and toasts the number of feeds, five.
        refresh.performClick();
        assertEquals("Memulakan penyegerakan 5 suapan EPG...", ShadowToast.getTextOfLatestToast());
        // onSyncStarted is posted before the worker starts, so it runs before the completion.
        for (int i = 0; i < 50 && !refresh.getText().toString().startsWith("⏳"); i++) {
            // Runs one task at a time, at most 50, because idle() would run straight through to
            // completion and the temporary syncing label would never be seen.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("⏳ MENGEMAS KINI...", refresh.getText().toString());
        assertEquals("Sedang memuat turun & memproses 5 suapan XMLTV EPG...",
                ((TextView) activity.findViewById(R.id.tvSubtitle)).getText().toString());
        // Completion puts the button back to its resting label.
        waitFor(() -> refresh.getText().toString().equals("🔄 KEMAS KINI JADUAL"));

        // Forcing the private static flag imitates a running sync without racing a real one;
        // finally clears it, or the next test's awaitSyncIdle would wait out its 15-second limit.
        Field syncing = EpgSyncManager.class.getDeclaredField("isSyncing");
        syncing.setAccessible(true);
        syncing.set(null, true);
        try {
            refresh.performClick();
            assertEquals("Penyegerakan sedang berjalan...", ShadowToast.getTextOfLatestToast());
        } finally {
            syncing.set(null, false);
        }
    }

    @Test
    public void providerGivesTheNotEndedMatchesAndItsChangeReloadsTheList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestFeeds.awaitSyncIdle();
        shadowOf(Looper.getMainLooper()).idle();

        // The ended match (start -5 h, stop -3 h) and an upcoming one; the card appearing after
        // idling shows this change reloads the list.
        MatchData.setDynamicMatches(app, List.of(match("(L) Ended: A vs B", -5 * HOUR), match("(L) Coming: C vs D", 2 * HOUR)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cardTitles(activity.findViewById(R.id.rvMatches)).contains("(L) Coming: C vs D"));

        List<String> rows = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(MatchProvider.CONTENT_URI, null, null, null, null)) {
            // The cursor's columns must match ALL_COLUMNS in order.
            assertArrayEquals(MatchProvider.ALL_COLUMNS, cursor.getColumnNames());
            while (cursor.moveToNext()) rows.add(cursor.getString(1));
        }
        assertTrue(rows.contains("(L) Coming: C vs D"));
        // The provider filters out matches whose stop time has passed.
        assertFalse(rows.contains("(L) Ended: A vs B"));
        assertEquals("vnd.android.cursor.dir/vnd.com.valtedor.tv.siaran.provider.matches",
                app.getContentResolver().getType(MatchProvider.CONTENT_URI));
    }

    @Test
    public void periodicJobIsScheduledOnceAndItsRunSyncsAndUpdatesTheHomeChannel() throws Exception {
        EpgSyncJobService.schedulePeriodicJob(app);
        EpgSyncJobService.schedulePeriodicJob(app);
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        // Scheduling twice must leave a single pending job under JOB_ID, repeating every 4 hours
        // (14,400,000 ms).
        assertEquals(1, jobs.size());
        assertEquals(EpgSyncJobService.JOB_ID, jobs.get(0).getId());
        assertEquals(4 * HOUR, jobs.get(0).getIntervalMillis());

        // The home channel is only written when the leanback feature is reported, so it is
        // switched on here.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        // Registers TvProviderStandIn under TvContract's authority, so channel and preview-program
        // writes land where homeTitles can query them.
        Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
        put("sooka.xml", xmltv(programme("astroarenabola", 3, 2, "(L) Liga Super: JDT vs Selangor", "")));
        EpgSyncJobService service = Robolectric.setupService(EpgSyncJobService.class);

        // Null job parameters are passed; returning true means the work goes on after onStartJob
        // returns.
        assertTrue(service.onStartJob(null));
        waitFor(() -> shadowOf(service).getIsJobFinished());
        // A successful sync finishes the job without asking for a retry.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        waitFor(() -> homeTitles().contains("(L) Liga Super: JDT vs Selangor"));
    }

    @Test
    public void failedJobSyncAsksForAReschedule() {
        EpgSyncJobService service = Robolectric.setupService(EpgSyncJobService.class);
        // After reset no feed file exists, so the sync fails and the job should ask to be
        // rescheduled.
        service.onStartJob(null);
        waitFor(() -> shadowOf(service).getIsJobFinished());
        assertTrue(shadowOf(service).getIsRescheduleNeeded());
    }

    @Test
    public void homeChannelIsCreatedOnceAndHoldsAtMostTenCurrentMatches() {
        Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
        List<MatchItem> matches = new ArrayList<>();
        matches.add(match("(L) Ended: A vs B", -5 * HOUR));
        // Twelve matches starting 1 to 12 hours ahead, after one ended match.
        for (int i = 0; i < 12; i++) matches.add(match("(L) Match " + i, (i + 1) * HOUR));

        TvHomeChannelManager.updateTvChannels(app, matches);
        // A condition that always holds only drains the looper once.
        waitFor(() -> true);
        // Without the leanback feature no channel row is written.
        assertEquals(0, count(TvContract.Channels.CONTENT_URI));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        TvHomeChannelManager.updateTvChannels(app, matches);
        // Twelve upcoming matches are cut to ten previews, and the ended one is not among them.
        waitFor(() -> homeTitles().size() == 10);
        assertFalse(homeTitles().contains("(L) Ended: A vs B"));
        // The first four items are the ended match plus three upcoming ones, so three previews
        // must remain: old previews are replaced, not added to, and the channel count stays at
        // one.
        TvHomeChannelManager.updateTvChannels(app, matches.subList(0, 4));
        waitFor(() -> homeTitles().size() == 3);
        assertEquals(1, count(TvContract.Channels.CONTENT_URI));
    }

    private int count(android.net.Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private List<String> homeTitles() {
        List<String> titles = new ArrayList<>();
        // Titles are read by column name, since the column order of the preview table is not fixed
        // here.
        try (Cursor cursor = app.getContentResolver().query(TvContract.PreviewPrograms.CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) titles.add(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        }
        return titles;
    }
}
