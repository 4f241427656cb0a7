package com.valtedor.tv.siaran;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adds weekly template events that are missing from the scraped EPG list, then drops started
 * entries without Malaysian broadcast and sorts by start time.
 */
public class UpcomingEventManager {
    private static final String TAG = "UpcomingEventManager";
    public static final String PENDING_CHANNEL_LABEL = "📺 Saluran Menyusul (Menanti Kemas Kini EPG)";

    /**
     * targetDayOfWeek takes a Calendar.SUNDAY..SATURDAY constant. startHour is in 24-hour MYT, and
     * durationMinutes sets the end time.
     */
    public static class TemplateEvent {
        public final String title;
        public final String category;
        public final String badge;
        public final String color;
        public final int targetDayOfWeek;
        public final int startHour;
        public final int startMinute;
        public final int durationMinutes;

        public TemplateEvent(String title, String category, String badge, String color, int targetDayOfWeek, int startHour, int startMinute, int durationMinutes) {
            this.title = title;
            this.category = category;
            this.badge = badge;
            this.color = color;
            this.targetDayOfWeek = targetDayOfWeek;
            this.startHour = startHour;
            this.startMinute = startMinute;
            this.durationMinutes = durationMinutes;
        }
    }

    /**
     * List order decides the insertion order of forecasts. Because the final sort is stable,
     * templates with the same start, such as Formula 1 and Gegar Vaganza on Sunday at 21:00, keep
     * this order.
     */
    private static final List<TemplateEvent> UPCOMING_TEMPLATES = new ArrayList<>();

    static {
        // 1. MMA (Jumaat) - ONE Friday Fights
        UPCOMING_TEMPLATES.add(new TemplateEvent("(L) ONE Friday Fights: ONE Championship", "MMA", "🥊 MMA", "#FF5722", Calendar.FRIDAY, 20, 30, 210));
        
        // 2. MMA (Sabtu) - ONE Fight Night
        UPCOMING_TEMPLATES.add(new TemplateEvent("(L) ONE Fight Night: ONE Championship", "MMA", "🥊 MMA", "#FF5722", Calendar.SATURDAY, 9, 0, 240));

        // 3. MMA (Ahad) - UFC Main Card
        UPCOMING_TEMPLATES.add(new TemplateEvent("(L) UFC Main Card: World Championship", "MMA", "🥊 MMA", "#FF5722", Calendar.SUNDAY, 10, 0, 210));

        // 4. MMA Boxing (Riyadh Season)
        UPCOMING_TEMPLATES.add(new TemplateEvent("(L) Tinju Dunia / Riyadh Season: World Championship Boxing", "MMA", "🥊 TINJU", "#FF5722", Calendar.SUNDAY, 5, 0, 240));

        // 5. Bola Sepak Antarabangsa (Skuad Harimau Malaya)
        UPCOMING_TEMPLATES.add(new TemplateEvent("(L) Perlawanan Antarabangsa: Harimau Malaya Skuad Kebangsaan", "BOLA SEPAK", "⚽ BOLA SEPAK", "#2979FF", Calendar.THURSDAY, 21, 0, 120));

        // 6. Bola Sepak Domestik (Liga Super Malaysia)
        UPCOMING_TEMPLATES.add(new TemplateEvent("(L) Liga Super Malaysia: Perlawanan Tumpuan Mingguan", "BOLA SEPAK", "⚽ BOLA SEPAK", "#2979FF", Calendar.SATURDAY, 20, 15, 120));

        // 7. Bola Sepak Eropah (Premier League Live)
        UPCOMING_TEMPLATES.add(new TemplateEvent("(L) Premier League: Super Sunday Blockbuster Match", "BOLA SEPAK", "⚽ BOLA SEPAK", "#2979FF", Calendar.SUNDAY, 23, 30, 120));

        // 8. UEFA Champions League
        UPCOMING_TEMPLATES.add(new TemplateEvent("(L) UEFA Champions League: Pusingan Kalah Mati (UCL)", "BOLA SEPAK", "⚽ BOLA SEPAK", "#2979FF", Calendar.WEDNESDAY, 3, 0, 120));

        // 9. Badminton (BWF World Tour - Separuh Akhir)
        UPCOMING_TEMPLATES.add(new TemplateEvent("(L) BWF World Tour: Peringkat Separuh Akhir", "BADMINTON", "🏸 BADMINTON", "#00E676", Calendar.SATURDAY, 13, 0, 360));

        // 10. Badminton (BWF World Tour - Final)
        UPCOMING_TEMPLATES.add(new TemplateEvent("(L) BWF World Tour: Pentas Akhir (Finals)", "BADMINTON", "🏸 BADMINTON", "#00E676", Calendar.SUNDAY, 13, 0, 360));

        // 11. Motorsport (MotoGP - Grand Prix Race)
        UPCOMING_TEMPLATES.add(new TemplateEvent("(L) MotoGP: Perlumbaan Utama (Grand Prix Race Day)", "MOTORSPORT", "🏁 MOTORSPORT", "#FF7043", Calendar.SUNDAY, 19, 0, 120));

        // 12. Motorsport (Formula 1 - Grand Prix Race)
        UPCOMING_TEMPLATES.add(new TemplateEvent("(L) Formula 1: Perlumbaan Utama (Grand Prix Race Day)", "MOTORSPORT", "🏁 MOTORSPORT", "#FF7043", Calendar.SUNDAY, 21, 0, 150));

        // 13. Sepak Takraw (CelcomDigi Sepak Takraw League)
        UPCOMING_TEMPLATES.add(new TemplateEvent("(L) CelcomDigi Sepak Takraw League (STL): Pentas Akhir GP", "SEPAK TAKRAW", "⚡ SEPAK TAKRAW", "#FFD600", Calendar.SUNDAY, 16, 30, 150));

        // 14. E-Sukan (Mobile Legends: Bang Bang - MPL Playoffs)
        UPCOMING_TEMPLATES.add(new TemplateEvent("(L) Mobile Legends: Bang Bang (MPL MY / M-Series) Playoffs", "E-SUKAN", "🎮 E-SUKAN", "#9C27B0", Calendar.SATURDAY, 15, 0, 240));

        // 15. Hiburan TV (Konsert Mingguan)
        UPCOMING_TEMPLATES.add(new TemplateEvent("(L) Gegar Vaganza: Konsert Mingguan Siaran Langsung", "ACARA LIVE TV", "⭐ ACARA LIVE TV", "#FF4081", Calendar.SUNDAY, 21, 0, 180));
    }

    /**
     * Menggabungkan senarai EPG dengan template acara mingguan yang belum ada dalam EPG.
     * Template yang sudah bermula tetapi tiada dalam EPG diabaikan; hasilnya disusun mengikut masa mula.
     */
    public static List<MatchItem> mergeWithEpg(Context ctx, List<MatchItem> scrapedItems) {
        List<MatchItem> merged = new ArrayList<>();
        if (scrapedItems != null) {
            merged.addAll(scrapedItems);
        }

        long now = System.currentTimeMillis();
        // All weekday and hour arithmetic is done in Asia/Kuala_Lumpur, so Friday 20:30 means MYT
        // whatever the device time zone is.
        TimeZone tzMyt = TimeZone.getTimeZone("Asia/Kuala_Lumpur");
        // Locale.US gives the AM/PM markers; daySdf gives weekday names in Malay.
        SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mm a 'MYT'", Locale.US);
        timeFormatter.setTimeZone(tzMyt);
        SimpleDateFormat daySdf = new SimpleDateFormat("EEEE", new Locale("ms", "MY"));
        daySdf.setTimeZone(tzMyt);

        for (TemplateEvent template : UPCOMING_TEMPLATES) {
            // Starts from today's date at the template's start time.
            Calendar calEvent = Calendar.getInstance(tzMyt);
            calEvent.set(Calendar.HOUR_OF_DAY, template.startHour);
            calEvent.set(Calendar.MINUTE, template.startMinute);
            calEvent.set(Calendar.SECOND, 0);
            calEvent.set(Calendar.MILLISECOND, 0);

            // Cari tarikh terdekat bagi hari berkenaan
            while (calEvent.get(Calendar.DAY_OF_WEEK) != template.targetDayOfWeek) {
                // Moves forward 0 to 6 days. If today is already the target day, the event stays
                // today even when its start time has passed.
                calEvent.add(Calendar.DAY_OF_YEAR, 1);
            }

            // The multiplication becomes long only at 1000L; 210 minutes gives 12,600,000 ms.
            long eventEndMs = calEvent.getTimeInMillis() + (template.durationMinutes * 60 * 1000L);

            // Periksa sekiranya acara mingguan telah berlalu (habis) hari ini, lompat ke minggu hadapan
            if (now > eventEndMs) {
                // Example: UFC on Sunday at 10:00 for 210 minutes ends at 13:30. At 14:00 that
                // Sunday it moves to the next Sunday, but at 11:00 it stays today even though it
                // has started.
                calEvent.add(Calendar.DAY_OF_YEAR, 7);
                eventEndMs = calEvent.getTimeInMillis() + (template.durationMinutes * 60 * 1000L);
            }

            long eventStartMs = calEvent.getTimeInMillis();

            // Semak sama ada acara ini sudah wujud (sepadan dengan tajuk atau kategori sejajar dalam radius 28 jam, atau 12 jam bagi badminton)
            MatchItem matched = findMatchingEpgItem(merged, template, eventStartMs);

            if (matched != null) {
                // Acara telah wujud dalam senarai EPG siaran sebenar
                android.util.Log.d(TAG, "Acara \"" + template.title + "\" sudah ada dalam EPG pada saluran: " + matched.getChannels());
                continue;
            }

            // Jika waktu semasa telah melebihi masa bermula, tetapi tiada dalam Jadual TV Malaysia (EPG),
            // maka acara ini dipintas serta-merta agar tidak bocor masuk ke senarai.
            if (now >= eventStartMs) {
                android.util.Log.i(TAG, "Abaikan template acara kerana sudah bermula tetapi tiada di siaran TV Malaysia: " + template.title);
                continue;
            }

            // Kira tempoh sehingga acara bermula
            long diffToStartMs = eventStartMs - now;
            // The tag follows MYT calendar dates: an event later today gives "Hari Ini", one on
            // tomorrow's date "Esok", and a later date the weekday name.
            long diffHours = diffToStartMs / (60 * 60 * 1000);
            long diffDays = daysBetween(tzMyt, now, eventStartMs);

            String statusDay;
            // Sesuaikan tag Hari secara manusiawi
            if (diffHours >= -4 && diffDays <= 0) {
                statusDay = "Hari Ini";
            } else if (diffDays == 1) {
                statusDay = "Esok";
            } else {
                statusDay = daySdf.format(new Date(eventStartMs));
            }

            // Semak sama ada acara sudah bermula (sedang disiarkan)
            boolean isLiveNow = now >= eventStartMs && now <= eventEndMs;
            String finalBadge = isLiveNow ? "🔴 LIVE SEKARANG • " + template.category : template.badge;

            // Label YouTube bagi MPL/Mobile Legends,
            // atau tanda 'Menanti Kemas Kini EPG' bagi acara lain
            String customChannelStr = PENDING_CHANNEL_LABEL;
            String titleLower = template.title.toLowerCase(Locale.US);
            
            // findMatchingEpgItem skips any entry whose channels contain "YouTube", so other
            // templates never mistake this forecast for an EPG item either.
            if (titleLower.contains("mpl") || titleLower.contains("mobile legends")) {
                customChannelStr = "▶️ Tonton di YouTube (Saluran TV Menyusul)";
            }

            // String.hashCode is specified by Java, so the same title gives the same id on every
            // run.
            MatchItem forecastItem = new MatchItem(
                    Math.abs(template.title.hashCode()), // id generik stabil
                    template.title,
                    timeFormatter.format(new Date(eventStartMs)), // Masa dalam format h:mm a MYT
                    template.category,
                    finalBadge,
                    template.color,
                    customChannelStr,
                    statusDay,
                    eventStartMs,
                    eventEndMs,
                    isLiveNow
            );

            merged.add(forecastItem);
            android.util.Log.i(TAG, "Menambah perlawanan belum ada dalam EPG: " + template.title + " (" + PENDING_CHANNEL_LABEL + ")");
        }

        // Buang perlawanan yang sudah bermula tanpa siaran TV Malaysia
        List<MatchItem> cleaned = new ArrayList<>();
        // This filter applies to scraped EPG items as well as template forecasts.
        for (MatchItem m : merged) {
            if (m.hasStarted() && !m.hasMalaysianBroadcast()) {
                android.util.Log.i(TAG, "Memadam perlawanan bermula tanpa siaran TV Malaysia: " + m.getTitle() + " [" + m.getChannels() + "]");
                continue;
            }
            cleaned.add(m);
        }

        // Sortir semua hasil akhir mengikut timestamp kronologi mutlak (masa mula)
        Collections.sort(cleaned, new Comparator<MatchItem>() {
            @Override
            public int compare(MatchItem o1, MatchItem o2) {
                // Collections.sort is stable, so entries with equal start times keep insertion
                // order: scraped items first, then templates in list order.
                return Long.compare(o1.getTimestamp(), o2.getTimestamp());
            }
        });

        return cleaned;
    }

    /**
     * Calendar days from the date of from to the date of to in the time zone: 0 for the same
     * date, 1 for the next, whatever the hours between them.
     */
    static long daysBetween(TimeZone tz, long from, long to) {
        long dayMs = 24L * 60 * 60 * 1000;
        return (to + tz.getOffset(to)) / dayMs - (from + tz.getOffset(from)) / dayMs;
    }

    /**
     * Menyemak sama ada acara dalam tapak EPG utama bertepatan (sepadan) dengan
     * senarai template acara pada tempoh minggu tersebut.
     */
    private static MatchItem findMatchingEpgItem(List<MatchItem> merged, TemplateEvent template, long eventStartMs) {
        // Lower-casing with Locale.US keeps keyword matching independent of the device language.
        String tTitle = template.title.toLowerCase(Locale.US);
        
        for (MatchItem m : merged) {
            // Ended entries never count as a match, so a finished broadcast lets the template
            // reappear.
            if (m.hasEnded()) continue;

            // The template's own forecast, already merged into a synced or cached list.
            if (template.title.equals(m.getTitle())) return m;

            // Lewati entri placeholder yang dijana daripada template
            if (PENDING_CHANNEL_LABEL.equals(m.getChannels()) ||
                (m.getChannels() != null && m.getChannels().contains("YouTube"))) {
                continue;
            }

            String mTitle = m.getTitle() != null ? m.getTitle().toLowerCase(Locale.US) : "";
            
            // Periksa beza waktu (kurang daripada 28 jam)
            boolean sameTime = Math.abs(m.getTimestamp() - eventStartMs) < (28L * 60 * 60 * 1000);

            // Branch order matters: the first keyword found in the template title picks the rule.
            // "ONE Friday Fights: ONE Championship" contains both phrases and takes this branch.
            if (tTitle.contains("one friday fights")) {
                if (mTitle.contains("one friday fights") || (mTitle.contains("one lumpinee") && sameTime)) return m;
            } else if (tTitle.contains("one fight night")) {
                // This branch and the next ignore sameTime, so any unended entry with the name
                // matches whatever its date.
                if (mTitle.contains("one fight night")) return m;
            } else if (tTitle.contains("one championship")) {
                if (mTitle.contains("one championship") || mTitle.contains("one friday fights")) return m;
            } else if (tTitle.contains("ufc")) {
                if (mTitle.contains("ufc") && sameTime) return m;
            } else if (tTitle.contains("tinju") || tTitle.contains("boxing")) {
                if ((mTitle.contains("tinju") || mTitle.contains("boxing") || mTitle.contains("riyadh season")) && sameTime) return m;
            } else if (tTitle.contains("harimau malaya")) {
                if ((mTitle.contains("harimau malaya") || mTitle.contains("malaysia lwn") || mTitle.contains("malaysia vs")) && sameTime) return m;
            } else if (tTitle.contains("liga super")) {
                if (mTitle.contains("liga super") && sameTime) return m;
            } else if (tTitle.contains("premier league")) {
                if ((mTitle.contains("premier league") || mTitle.contains("epl")) && sameTime) return m;
            } else if (tTitle.contains("champions league") || tTitle.contains("ucl")) {
                if ((mTitle.contains("champions league") || mTitle.contains("ucl")) && sameTime) return m;
            } else if (tTitle.contains("bwf") || tTitle.contains("badminton")) {
                // Padanan badminton memerlukan kategori BADMINTON dan masa yang hampir. The window
                // is 12 hours, because the semi-final and final templates are 24 hours apart.
                if ((mTitle.contains("bwf") || mTitle.contains("badminton") || mTitle.contains("open") || mTitle.contains("cup")) && "BADMINTON".equalsIgnoreCase(m.getCategory()) && Math.abs(m.getTimestamp() - eventStartMs) < (12L * 60 * 60 * 1000)) return m;
            } else if (tTitle.contains("formula 1") || tTitle.contains("f1")) {
                // The spaces in " f1 " stop it matching f1 inside a longer word; "f1:" covers
                // titles that start with it.
                if ((mTitle.contains("formula 1") || mTitle.contains(" f1 ") || mTitle.contains("f1:") || mTitle.contains("grand prix")) && sameTime) return m;
            } else if (tTitle.contains("motogp")) {
                if (mTitle.contains("motogp") && sameTime) return m;
            } else if (tTitle.contains("stl") || tTitle.contains("takraw")) {
                if ((mTitle.contains("stl") || mTitle.contains("takraw")) && sameTime) return m;
            } else if (tTitle.contains("mpl") || tTitle.contains("mobile legends") || tTitle.contains("m-series")) {
                if ((mTitle.contains("mpl") || mTitle.contains("mobile legends") || mTitle.contains("mlbb")) && sameTime) return m;
            } else if (tTitle.contains("gegar vaganza")) {
                if (mTitle.contains("gegar vaganza") && sameTime) return m;
            }
        }
        return null;
    }
}
