/*
 * Schedules and cancels exact wake-up alarms that remind the user of a match, and keeps the set of
 * reminded titles in a SharedPreferences string set. cleanKey normalizes each title by trimming
 * and lowercasing it. The result is used both as the stored key and, through its hash, as the
 * alarm request code, so setting and cancelling with the same title reach the same PendingIntent.
 * toggleReminder checks the stored set to choose between cancelReminder and setReminder.
 */
package com.valtedor.tv.siaran;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ReminderManager {

    private static final String PREF_NAME = "siaran_reminders";
    private static final String KEY_REMINDERS = "active_reminders";

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isReminderSet(Context context, String title) {
        if (context == null || title == null) return false;
        SharedPreferences pref = getPrefs(context);
        // The empty default means a title counts as unset when nothing has been stored yet.
        Set<String> reminders = pref.getStringSet(KEY_REMINDERS, new HashSet<>());
        return reminders != null && reminders.contains(cleanKey(title));
    }

    public static boolean toggleReminder(Context context, MatchItem match) {
        if (context == null || match == null) return false;
        if (isReminderSet(context, match.getTitle())) {
            cancelReminder(context, match);
            return false; // Telah dibuang peringatan
        } else {
            return setReminder(context, match); // Telah ditetapkan peringatan
        }
    }

    public static boolean setReminder(Context context, MatchItem match) {
        if (context == null || match == null) return false;

        long timestamp = match.getTimestamp();
        long now = System.currentTimeMillis();

        // Peringatan didahulukan 10 minit (600,000ms) sebelum siaran/sepak mula
        long alarmTime = timestamp - (10 * 60 * 1000);

        // Jika masa tiba kurang daripada 10 minit, pasang pada yang lebih lewat antara 10 saat dari kini atau 1 minit sebelum sepak mula
        if (alarmTime <= now) {
            // For example, with kick-off 5 minutes away, alarmTime is now minus 5 minutes, so
            // max(now + 10 s, now + 4 min) puts the alarm 1 minute before kick-off. With kick-off
            // 30 s away, the max falls back to now + 10 s.
            alarmTime = Math.max(now + 10000, timestamp - 60000);
        }

        // Jika sepak mula sudah berlalu maka langkau peringatan sepenuhnya
        if (timestamp <= now) {
            // Checked after the adjustment; a past kick-off returns false without scheduling
            // anything or touching the stored set.
            return false;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return false;

        // The same cleaned title always gives the same request code, so with FLAG_UPDATE_CURRENT
        // setting a reminder again replaces the earlier alarm's extras instead of adding a second
        // alarm.
        int alarmId = Math.abs(cleanKey(match.getTitle()).hashCode());
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction(ReminderReceiver.ACTION_MATCH_REMINDER);
        intent.putExtra(ReminderReceiver.EXTRA_TITLE, match.getTitle());
        intent.putExtra(ReminderReceiver.EXTRA_CHANNEL, match.getChannels());
        intent.putExtra(ReminderReceiver.EXTRA_TIME, match.getTime());
        intent.putExtra(ReminderReceiver.EXTRA_ID, alarmId);

        // PendingIntent.FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        try {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);

            // Simpan status peringatan berjaya di Pref
            SharedPreferences pref = getPrefs(context);
            // Copies the set before changing it, because SharedPreferences does not allow the set
            // returned by getStringSet to be modified.
            Set<String> reminders = new HashSet<>(pref.getStringSet(KEY_REMINDERS, new HashSet<>()));
            reminders.add(cleanKey(match.getTitle()));
            pref.edit().putStringSet(KEY_REMINDERS, reminders).apply();

            Log.i("ReminderManager", "Berjaya jadualkan peringatan untuk: " + match.getTitle() + " pada " + alarmTime);
            return true;
        } catch (Exception e) {
            Log.e("ReminderManager", "Gagal menjadualkan penggera: " + e.getMessage());
            return false;
        }
    }

    public static void cancelReminder(Context context, MatchItem match) {
        if (context == null || match == null) return;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        int alarmId = Math.abs(cleanKey(match.getTitle()).hashCode());
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction(ReminderReceiver.ACTION_MATCH_REMINDER);

        // FLAG_NO_CREATE returns null when no matching intent exists. Matching uses the action,
        // component and request code but not extras, so this intent without extras still finds the
        // one built in setReminder.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }

        // Padam keluar dari Pref
        SharedPreferences pref = getPrefs(context);
        // The stored key is removed even when no alarm was found, so a stale entry is still
        // cleared.
        Set<String> reminders = new HashSet<>(pref.getStringSet(KEY_REMINDERS, new HashSet<>()));
        reminders.remove(cleanKey(match.getTitle()));
        pref.edit().putStringSet(KEY_REMINDERS, reminders).apply();
    }

    private static String cleanKey(String title) {
        // Locale.US keeps lowercasing the same regardless of the device language, so keys and
        // request codes stay stable.
        return title.trim().toLowerCase(Locale.US);
    }
}
