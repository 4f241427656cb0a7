/*
 * Turns a match-reminder broadcast into a toast and a high-importance notification. onReceive
 * ignores any other action, then reads the title, channel and id extras, filling in defaults where
 * they are missing. It shows a toast, registers the notification channel and posts a notification
 * whose tap and full-screen intents both open MainActivity. The id extra serves as both the
 * notification id and the PendingIntent request code, so each reminder id gets its own
 * notification and its own pending intent.
 */
package com.valtedor.tv.siaran;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

public class ReminderReceiver extends BroadcastReceiver {
    /**
     * The action and extra keys are the contract with the code that sends the broadcast, which
     * must use these same constants.
     */
    public static final String ACTION_MATCH_REMINDER = "com.valtedor.tv.siaran.ACTION_MATCH_REMINDER";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_CHANNEL = "extra_channel";
    public static final String EXTRA_TIME = "extra_time";
    public static final String EXTRA_ID = "extra_id";

    /**
     * The system fixes a channel's importance, lights and vibration once it is created, so changed
     * settings below only take effect under a new channel id.
     */
    private static final String CHANNEL_ID = "channel_match_reminder_v2";
    private static final String CHANNEL_NAME = "Peringatan Siaran Bola & TV";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (!ACTION_MATCH_REMINDER.equals(action)) return;

        String title = intent.getStringExtra(EXTRA_TITLE);
        String channel = intent.getStringExtra(EXTRA_CHANNEL);
        // Without an id extra, the fallback is the current milliseconds mod 100000 (1700000012345
        // gives 12345). Fallback ids therefore range over 0..99999, and two of them can coincide
        // and replace each other.
        int notificationId = intent.getIntExtra(EXTRA_ID, (int) (System.currentTimeMillis() % 100000));

        if (title == null) title = "Siaran Langsung";
        if (channel == null) channel = "Saluran TV";

        android.util.Log.i("ReminderReceiver", "Menerima penggera peringatan perlawanan: " + title);

        // Paparkan Toast popup terus di kaca TV
        try {
            // A failing toast is swallowed so that the notification is still posted.
            android.widget.Toast.makeText(context, "⏰ PERINGATAN LIVE:\n" + title + "\nBermula dalam 10 minit di " + channel, android.widget.Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {}

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        android.net.Uri defaultSoundUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);

        // Cipta kanal notifikasi berkepentingan tinggi dengan bunyi, lampu dan getaran
        android.app.NotificationChannel channelNotif = new android.app.NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
        );
        channelNotif.setDescription("Notifikasi peringatan sebelum perlawanan sukan LIVE bermula");
        channelNotif.enableLights(true);
        channelNotif.setLightColor(Color.CYAN);
        channelNotif.enableVibration(true);
        channelNotif.setBypassDnd(true);
        channelNotif.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Creating an existing channel id again keeps the user's settings for it, so running this
        // on every broadcast is harmless.
        nm.createNotificationChannel(channelNotif);

        Intent tapIntent = new Intent(context, MainActivity.class);
        tapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Using the reminder id as the request code keeps pending intents distinct per reminder.
        // FLAG_UPDATE_CURRENT refreshes one with the same id, and FLAG_IMMUTABLE is required when
        // targeting Android 12 and later.
        PendingIntent tapPendingIntent = PendingIntent.getActivity(context, notificationId, tapIntent, flags);

        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID);
        builder.setContentTitle("⏰ PERLAWANAN BERMULA DALAM 10 MINIT!")
               .setContentText(title)
               .setSubText(channel)
               .setSmallIcon(R.mipmap.ic_launcher)
               .setContentIntent(tapPendingIntent)
               .setAutoCancel(true)
               .setSound(defaultSoundUri)
               .setPriority(Notification.PRIORITY_MAX)
               .setVisibility(Notification.VISIBILITY_PUBLIC)
               .setCategory(Notification.CATEGORY_EVENT);
        
        // Pop-up skrin penuh (Full Screen Intent)
        builder.setFullScreenIntent(tapPendingIntent, true);

        // Posting again with an earlier reminder's id replaces that notification instead of adding
        // a second one.
        nm.notify(notificationId, builder.build());
    }
}
