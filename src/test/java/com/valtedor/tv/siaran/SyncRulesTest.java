/*
 * Pins the rules of EpgSyncManager and UpcomingEventManager under Robolectric. Some tests call the
 * static helpers directly. The sync tests put XMLTV feeds through TestFeeds, start a sync, wait
 * until it stops, and read the matches from MatchData keyed by title. The cache test writes the
 * shared-preferences JSON that loadCachedMatches reads. The template test passes a hand-built EPG
 * list to mergeWithEpg. Date expectations are worked out in Malaysia time by dayTag and
 * templateStart, which rebuild the day labels and weekly slots on their own, so the assertions
 * hold at whatever hour the tests run.
 */
package com.valtedor.tv.siaran;

import static com.valtedor.tv.siaran.TestFeeds.HOUR;
import static com.valtedor.tv.siaran.TestFeeds.programme;
import static com.valtedor.tv.siaran.TestFeeds.put;
import static com.valtedor.tv.siaran.TestFeeds.xmltv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.FeedServer;

/** The rules the EPG sync rests on. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    /**
     * All day and hour checks use this zone rather than the JVM default, so results do not depend
     * on where the test runs.
     */
    private static final ZoneId MYT = ZoneId.of("Asia/Kuala_Lumpur");
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Resets TestFeeds, so each test starts from the feeds it puts itself.
        TestFeeds.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private static Map<String, MatchItem> byTitle(List<MatchItem> items) {
        Map<String, MatchItem> map = new HashMap<>();
        // putIfAbsent keeps the first item with a given title in list order; a later item with the
        // same title is not reachable through the map.
        for (MatchItem item : items) map.putIfAbsent(item.getTitle(), item);
        return map;
    }

    private Map<String, MatchItem> sync() {
        // The result is read only once isSyncing() reports false.
        EpgSyncManager.startSync(app);
        TestFeeds.waitFor(() -> !EpgSyncManager.isSyncing());
        return byTitle(MatchData.getMatches(app));
    }

    @Test
    public void onlyTitlesLabelledLiveAndNotReplaysAreStrictlyLive() {
        // A live marker in the title counts in three forms: a leading "(L)", a leading "LIVE:" and
        // a trailing "[Live]".
        assertTrue(EpgSyncManager.isStrictlyLive("(L) Liga Super: JDT vs Sabah", null));
        assertTrue(EpgSyncManager.isStrictlyLive("LIVE: Final", "Siaran langsung"));
        assertTrue(EpgSyncManager.isStrictlyLive("Malaysia Open [Live]", ""));
        // A marker only in the description is not enough. A replay word in the description rejects
        // a marked title, and a highlights title or a blank one is rejected too.
        assertFalse(EpgSyncManager.isStrictlyLive("Liga Super: JDT vs Sabah", "Siaran langsung (L)"));
        assertFalse(EpgSyncManager.isStrictlyLive("(L) Liga Super", "Ulangan perlawanan"));
        assertFalse(EpgSyncManager.isStrictlyLive("Highlights: EPL (Live)", ""));
        assertFalse(EpgSyncManager.isStrictlyLive("(L) We Live In Time", ""));
        assertFalse(EpgSyncManager.isStrictlyLive("  ", ""));
    }

    @Test
    public void channelIdsResolveToDisplayNames() {
        // Known ids map to display labels after trimming and regardless of case, as the padded and
        // mixed-case ids show. An unknown id comes back unchanged, and null gives "TV Live".
        assertEquals("beIN Sports 1 (Unifi CH 708 • Astro CH 818) • sooka", EpgSyncManager.resolveChannelName("708"));
        assertEquals("Astro Arena Bola (CH 803) • sooka", EpgSyncManager.resolveChannelName(" AstroArenaBola "));
        assertEquals("SPOTV2 • SPOTV NOW", EpgSyncManager.resolveChannelName("spotv2.id"));
        assertEquals("SPOTV • SPOTV NOW", EpgSyncManager.resolveChannelName("SPOTV.id"));
        assertEquals("Unknown Ch", EpgSyncManager.resolveChannelName("Unknown Ch"));
        assertEquals("TV Live", EpgSyncManager.resolveChannelName(null));
    }

    @Test
    public void liveTitlePrefixBecomesTheLLabel() {
        // A LIVE prefix, in any case and with or without spaces around the colon, becomes a
        // leading "(L) " and the title is trimmed. A trailing "(L)" stays where it is, and null
        // gives an empty string.
        assertEquals("(L) Final", EpgSyncManager.cleanProgramTitle("LIVE : Final"));
        assertEquals("(L) Final", EpgSyncManager.cleanProgramTitle(" live:Final "));
        assertEquals("Final (L)", EpgSyncManager.cleanProgramTitle("Final (L)"));
        assertEquals("", EpgSyncManager.cleanProgramTitle(null));
    }

    @Test
    public void syncDropsAndCategorisesProgrammesServedPlain() throws Exception {
        // The feed is served without gzip, so the plain download path is the one exercised.
        FeedServer.gzip = false;
        // Hours from now to the next MYT midnight, as a fraction. At 22:30 MYT this is 1.5, so the
        // first two programmes start one minute before and one minute after midnight.
        double toMidnight = (LocalDate.now(MYT).plusDays(1).atStartOfDay(MYT).toInstant().toEpochMilli() - System.currentTimeMillis()) / (double) HOUR;
        // Each programme's second argument is its start in hours from now, in the same unit as
        // toMidnight, so the hockey one began half an hour ago.
        put("unifitv.xml", xmltv(
                programme("astroarenabola", toMidnight - 1 / 60.0, 2, "(L) Liga Super: Sabah lwn Perak", ""),
                programme("astroarenabola", toMidnight + 1 / 60.0, 2, "(L) Piala Malaysia: Kedah lwn Terengganu", ""),
                programme("708", -0.5, 2, "(L) Hoki: Malaysia vs India", ""),
                programme("astroarenabola", 20, 2, "(L) Piala FA: KL City lwn Sabah", ""),
                programme("sukan+", 5, 2, "(L) STL: KED lwn ATM", ""),
                programme("tv1", 5, 1, "(L) Solat Maghrib", ""),
                programme("tv2", 6, 1, "(L) Berita Tamil", ""),
                programme("astroarena", 7, 1, "(L) Pre-Match: JDT", ""),
                programme("astroarena", 8, 1, "(L) Nadi Arena", ""),
                programme("astroarena", 9, 1, "(L) Sorotan Liga Super", ""),
                programme("708", 9.5, 1, "(L) Serie A: Inter vs Milan", "Ulangan"),
                programme("tv3", 10, 1, "(L) Drama Cinta", ""),
                programme("astroarena", 11, 1, "(L) Sukan Pagi", ""),
                programme("alhijrah", 12, 1, "(L) Forum Perdana", ""),
                programme("w-sport", 13, 1, "(L) Netball Championship", ""),
                programme("astroarena", 14, 1, "(L) Vision+ Special", ""),
                programme("tvs", 2, 1, "(L) TVS Tengahari", ""),
                programme("708", 50, 2, "LIVE: UFC Fight Night", "")));

        Map<String, MatchItem> synced = sync();

        MatchItem hockey = synced.get("(L) Hoki: Malaysia vs India");
        // The running hockey match is tagged as today, and its badge leads with the live-now text
        // followed by its category.
        assertEquals("HOKI", hockey.getCategory());
        assertEquals("🔴 LIVE SEKARANG • HOKI", hockey.getBadge());
        assertEquals("Hari Ini", hockey.getDate());
        assertTrue(hockey.isLive());
        MatchItem football = synced.get("(L) Piala FA: KL City lwn Sabah");
        assertEquals("BOLA SEPAK", football.getCategory());
        // Day tags follow MYT dates, on either side of midnight as well.
        for (MatchItem dated : new MatchItem[]{football, synced.get("(L) Liga Super: Sabah lwn Perak"), synced.get("(L) Piala Malaysia: Kedah lwn Terengganu")}) {
            assertEquals(dated.getTitle(), dayTag(dated.getTimestamp()), dated.getDate());
        }
        // The sukan+ id also resolves to a channel label.
        assertEquals("Astro Arena (CH 801) • sooka", synced.get("(L) STL: KED lwn ATM").getChannels());
        assertEquals("SEPAK TAKRAW", synced.get("(L) STL: KED lwn ATM").getCategory());
        assertEquals("SUKAN LIVE", synced.get("(L) Sukan Pagi").getCategory());
        assertEquals("ISLAMIK", synced.get("(L) Forum Perdana").getCategory());
        assertEquals("W-SPORT", synced.get("(L) Netball Championship").getCategory());
        assertEquals("BERITA", synced.get("(L) TVS Tengahari").getCategory());
        // The "LIVE: " title is stored in its "(L) " form, as cleanProgramTitle produces.
        MatchItem ufc = synced.get("(L) UFC Fight Night");
        assertEquals("MMA", ufc.getCategory());
        // Fifty hours ahead always lands two or more MYT dates later, so the tag must be a weekday
        // name rather than today or tomorrow.
        assertFalse(ufc.getDate().equals("Hari Ini") || ufc.getDate().equals("Esok"));
        // Every one of these carries "(L)", yet none may appear. The one with the replay
        // description is also rejected by isStrictlyLive.
        for (String dropped : new String[]{"(L) Solat Maghrib", "(L) Berita Tamil", "(L) Pre-Match: JDT", "(L) Nadi Arena",
                "(L) Sorotan Liga Super", "(L) Serie A: Inter vs Milan", "(L) Drama Cinta", "(L) Vision+ Special"}) {
            assertFalse(dropped, synced.containsKey(dropped));
        }
    }

    @Test
    public void duplicatesShareTheFirst22TitleCharactersAndTheHourAndTheFirstFeedWins() throws Exception {
        // Two identical titles at hours 30 and 20 in the first feed. Both stay, since their hours
        // differ.
        put("unifitv.xml", xmltv(programme("astroarenabola", 30, 2, "(L) Piala FA: KL City lwn Sabah", ""),
                programme("astroarenabola", 20, 2, "(L) Piala FA: KL City lwn Sabah", "")));
        // This title shares its first 22 characters, "(L) Piala FA: KL City ", with the first
        // feed's title and starts in the same hour, 30. It therefore counts as a duplicate and is
        // dropped in favour of the first feed's item.
        put("sooka.xml", xmltv(programme("astroarenabola2", 30, 2, "(L) Piala FA: KL City lwn Perak", "")));

        sync();
        List<MatchItem> kept = new ArrayList<>();
        for (MatchItem item : MatchData.getMatches(app)) {
            if (item.getTitle().startsWith("(L) Piala FA")) kept.add(item);
        }
        // That leaves two items, at 20 and 30 hours.
        assertEquals(2, kept.size());
        // Start order is ascending, and the later item must still be the first feed's title with
        // its own channel label.
        assertTrue(kept.get(0).getTimestamp() < kept.get(1).getTimestamp());
        assertEquals("(L) Piala FA: KL City lwn Sabah", kept.get(1).getTitle());
        assertEquals("Astro Arena Bola (CH 803) • sooka", kept.get(1).getChannels());
    }

    @Test
    public void cachedMatchesAreFilteredAndRecategorisedAgainOnLoad() throws Exception {
        long now = System.currentTimeMillis();
        JSONArray cache = new JSONArray();
        Object[][] rows = {
                {"Berita Tamil Malam", "TV2 • RTMKlik", "BERITA", now + HOUR},
                {"(L) Liga Super: Ended", "Astro Arena (CH 801) • sooka", "BOLA SEPAK", now - 4 * HOUR},
                {"(L) EASL: Bay Area vs Ryukyu", "Astro Arena (CH 801) • sooka", "BOLA SEPAK", now + HOUR},
                {"(L) Cricket T20: MAS vs SGP", "Astro Arena (CH 801) • sooka", "BOLA SEPAK", now + 2 * HOUR},
                {"(L) BWF: Final", "AstroBadminton", "BADMINTON", now - HOUR},
                {"(L) Started Abroad", "Foreign TV", "BOLA SEPAK", now - HOUR},
        };
        for (Object[] row : rows) {
            cache.put(new JSONObject().put("title", row[0]).put("channels", row[1]).put("category", row[2])
                    .put("timestamp", row[3]).put("live", false));
        }
        // commit() writes synchronously, so the cache is in place under this file and key before
        // loadCachedMatches reads it.
        app.getSharedPreferences("epg_cache_prefs", 0).edit().putString("cached_matches_json", cache.toString()).commit();

        // Loading filters and recategorises the cached rows again instead of keeping the stored
        // fields.
        Map<String, MatchItem> loaded = byTitle(EpgSyncManager.loadCachedMatches(app));

        // Three of six survive. The news row, the row that began four hours ago and the "Foreign
        // TV" row are dropped, though the last started at the same time as the badminton row that
        // is kept.
        assertEquals(3, loaded.size());
        // Both rows were stored as BOLA SEPAK on the same channel, so their new categories can
        // only come from their titles.
        assertEquals("BOLA KERANJANG", loaded.get("(L) EASL: Bay Area vs Ryukyu").getCategory());
        assertEquals("SUKAN LIVE", loaded.get("(L) Cricket T20: MAS vs SGP").getCategory());
        MatchItem badminton = loaded.get("(L) BWF: Final");
        // The channel label is normalised, and the stored false live flag turns true for this row,
        // which started an hour ago.
        assertEquals("Astro Badminton", badminton.getChannels());
        assertTrue(badminton.isLive());
    }

    @Test
    public void weeklyTemplatesFillOnlyWhatTheEpgLacks() {
        long now = System.currentTimeMillis();
        List<MatchItem> epg = new ArrayList<>();
        // Starts an hour into the Sunday 10:00 slot of 210 minutes, so it lies inside that
        // template's window.
        epg.add(new MatchItem(1, "(L) UFC 320: Main Card", "10:00 AM MYT", "MMA", "🥊 MMA", "#FF5722",
                "SPOTV (Unifi CH 706 • Astro CH 815)", "Ahad", templateStart(Calendar.SUNDAY, 10, 210) + HOUR, false));
        long semiFinal = templateStart(Calendar.SATURDAY, 13, 360);
        // This call also passes a second time, six hours after the Saturday 13:00 start.
        epg.add(new MatchItem(3, "(L) BWF World Tour Finals: Separuh Akhir", "1:00 PM MYT", "BADMINTON", "🏸 BADMINTON", "#00E676",
                "Astro Badminton", "Sabtu", semiFinal, semiFinal + 6 * HOUR, false));
        // A live item from "Foreign TV" that started an hour ago, which mergeWithEpg is expected
        // to leave out.
        epg.add(new MatchItem(2, "(L) Started Abroad", "", "BOLA SEPAK", "", "#2979FF", "Foreign TV", "Hari Ini", now - HOUR, true));

        Map<String, MatchItem> merged = byTitle(UpcomingEventManager.mergeWithEpg(app, epg));

        // The EPG's MMA item is kept, and the template whose slot it fills is not added.
        assertTrue(merged.containsKey("(L) UFC 320: Main Card"));
        assertFalse(merged.containsKey("(L) UFC Main Card: World Championship"));
        assertFalse(merged.containsKey("(L) Started Abroad"));
        // The semi-final in the EPG stands for its own template, not for the final a day later.
        assertFalse(merged.containsKey("(L) BWF World Tour: Peringkat Separuh Akhir"));
        // Checked only while the Sunday 13:00 final's start from templateStart still lies ahead.
        if (templateStart(Calendar.SUNDAY, 13, 360) > now) {
            assertEquals(UpcomingEventManager.PENDING_CHANNEL_LABEL, merged.get("(L) BWF World Tour: Pentas Akhir (Finals)").getChannels());
        }
        // A template is left out while its slot runs without EPG, so then another one is checked.
        MatchItem sunday = merged.get("(L) Premier League: Super Sunday Blockbuster Match");
        // Falls back to the other template when the Sunday one is absent because its slot is
        // running.
        MatchItem forecast = sunday != null ? sunday : merged.get("(L) UEFA Champions League: Pusingan Kalah Mati (UCL)");
        assertEquals(UpcomingEventManager.PENDING_CHANNEL_LABEL, forecast.getChannels());
        assertTrue(forecast.getTimestamp() > now);
        MatchItem mpl = merged.get("(L) Mobile Legends: Bang Bang (MPL MY / M-Series) Playoffs");
        // This template may be absent; when it is present, its channels must mention YouTube.
        assertTrue(mpl == null || mpl.getChannels().contains("YouTube"));
        assertEquals(dayTag(forecast.getTimestamp()), forecast.getDate());
        // Merged a second time to check that the result comes back sorted by start.
        List<MatchItem> sorted = UpcomingEventManager.mergeWithEpg(app, epg);
        for (int i = 1; i < sorted.size(); i++) {
            assertTrue(sorted.get(i - 1).getTimestamp() <= sorted.get(i).getTimestamp());
        }
    }

    /** A weekly template's start: the coming day at the hour MYT, or a week on once today's has ended. */
    private static long templateStart(int day, int hour, int durationMinutes) {
        // Starts from now in MYT, keeping today's date. The loop then walks forward, so today
        // itself matches when it is the wanted weekday.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(MYT));
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        while (cal.get(Calendar.DAY_OF_WEEK) != day) cal.add(Calendar.DAY_OF_YEAR, 1);
        // Asked on a Sunday at 15:00 for Sunday 10:00 with 210 minutes, the slot ended at 13:30,
        // so next Sunday is returned. At 12:00 the same call returns today at 10:00, which has
        // passed but is still running.
        if (System.currentTimeMillis() > cal.getTimeInMillis() + durationMinutes * 60_000L) cal.add(Calendar.DAY_OF_YEAR, 7);
        return cal.getTimeInMillis();
    }

    /** "Hari Ini" for today's MYT date (or earlier), "Esok" for tomorrow's, else the Malay weekday. */
    private static String dayTag(long start) {
        // Counts calendar dates in MYT rather than 24-hour spans, so a start at 00:01 tomorrow is
        // one day away even when only minutes remain.
        long days = ChronoUnit.DAYS.between(LocalDate.now(MYT), Instant.ofEpochMilli(start).atZone(MYT).toLocalDate());
        // Zero or less gives "Hari Ini", one gives "Esok", and two or more give the full weekday
        // name in the Malay locale.
        return days <= 0 ? "Hari Ini" : days == 1 ? "Esok"
                : DateTimeFormatter.ofPattern("EEEE", new Locale("ms", "MY")).format(Instant.ofEpochMilli(start).atZone(MYT));
    }
}
