package com.valtedor.tv.siaran;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import stubs.FeedServer;

/**
 * The tests' stand-in server: FeedServer on 127.0.0.1:18089 (the port the pom's test properties
 * name), serving target/test-feeds, and helpers to write its files and wait for the app.
 */
final class TestFeeds {
    static final Path DIR = Paths.get("target/test-feeds");
    static final long HOUR = 3_600_000L;

    private TestFeeds() {}

    /** Empties the folder and starts the server once per JVM. */
    static void reset() throws IOException {
        Files.createDirectories(DIR);
        try (var files = Files.list(DIR)) {
            for (Path file : (Iterable<Path>) files::iterator) Files.delete(file);
        }
        FeedServer.gzip = true;
        try {
            FeedServer.start(DIR, 18089);
        } catch (BindException alreadyServing) {
            // Another sandbox of this JVM started it.
        }
        awaitSyncIdle();
        // A score read that an earlier test started would otherwise replace this test's table.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("live-score-worker")));
        MatchData.setDynamicMatches(null, null);
    }

    static void put(String name, String text) throws IOException {
        Files.write(DIR.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    /** An XMLTV document of the given programme elements. */
    static String xmltv(String... programmes) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n" + String.join("\n", programmes) + "\n</tv>\n";
    }

    /** A programme starting startHours from now (whole hours, MYT offset). */
    static String programme(String channel, double startHours, double hours, String title, String desc) {
        SimpleDateFormat xmltv = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        xmltv.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kuala_Lumpur"));
        long start = System.currentTimeMillis() + (long) (startHours * HOUR);
        return "<programme channel=\"" + channel + "\" start=\"" + xmltv.format(new Date(start)) + "\" stop=\""
                + xmltv.format(new Date(start + (long) (hours * HOUR))) + "\"><title>" + title + "</title><desc>"
                + desc + "</desc></programme>";
    }

    /** Runs the main looper until the condition holds, at most 15 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A match on Astro Arena Bola, or on the channels given, live when built between its start and stop. */
    static MatchItem item(String title, String category, String channels, String date, long startOffset, long stopOffset) {
        long now = System.currentTimeMillis();
        return new MatchItem(5, title, "8:00 PM MYT", category, "⚽ " + category, "#2979FF", channels, date,
                now + startOffset, now + stopOffset, startOffset <= 0 && stopOffset >= 0);
    }

    static MatchItem item(String title, String category, String channels, String date, long startOffset) {
        return item(title, category, channels, date, startOffset, startOffset + 2 * HOUR);
    }

    static MatchItem match(String title, long startOffset, long stopOffset) {
        return item(title, "BOLA SEPAK", "Astro Arena Bola (CH 803) • sooka", "Hari Ini", startOffset, stopOffset);
    }

    /** The card the list binds at this position. */
    static MatchAdapter.ViewHolder card(androidx.recyclerview.widget.RecyclerView list, int position) {
        MatchAdapter.ViewHolder holder = ((MatchAdapter) list.getAdapter()).createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder;
    }

    /** The first card with this title. */
    static MatchAdapter.ViewHolder card(androidx.recyclerview.widget.RecyclerView list, String title) {
        return card(list, cardTitles(list).indexOf(title));
    }

    /** The title of every card the list shows, in order. */
    static java.util.List<String> cardTitles(androidx.recyclerview.widget.RecyclerView list) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(card(list, i).tvTitle.getText().toString());
        }
        return titles;
    }

    static void awaitSyncIdle() {
        waitFor(() -> !EpgSyncManager.isSyncing());
    }
}
