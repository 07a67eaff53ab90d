/*
 * Posts three kinds of notifications, each opening MainActivity: messages, an "update available"
 * notice and an "update ready" notice. Every show method first makes sure both channels exist,
 * then builds a PendingIntent and a notification on the matching channel. Messages may carry a URL
 * extra and get ids hashed from their message id. The update notices use the fixed ids 9201 and
 * 9202, and only the first carries the check-update extra. Separate request codes keep the
 * PendingIntents apart, so one notification's extras never overwrite another's.
 */
package ir.alvedor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Builds notifications for server messages and update availability. */
final class NotificationHelper {
    /**
     * Keys of the extras put on the launch intent for MainActivity.
     */
    static final String EXTRA_CHECK_UPDATE = "ir.alvedor.app.CHECK_UPDATE";
    static final String EXTRA_NOTIFY_URL = "ir.alvedor.app.NOTIFY_URL";

    private static final String CHANNEL_MESSAGES = "avapanel_messages";
    private static final String CHANNEL_UPDATES = "avapanel_updates";
    /**
     * Used both as the notification id and as the request code of the update-available notice;
     * update-ready uses this value plus one.
     */
    private static final int UPDATE_NOTIFICATION_ID = 9201;
    private static final int ACCENT = 0xFF40E0D0;

    private NotificationHelper() {}

    static void ensureChannels(Context context) {
        // Channels exist only from Android 8.0 on; older versions use the channel-less builder
        // below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = manager(context);
        if (nm == null) return;

        // Each channel is created only when missing, so repeated calls cost one lookup per
        // channel.
        if (nm.getNotificationChannel(CHANNEL_MESSAGES) == null) {
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_MESSAGES,
                context.getString(R.string.notify_channel_messages),
                NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription(context.getString(R.string.notify_channel_messages_desc));
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        }
        if (nm.getNotificationChannel(CHANNEL_UPDATES) == null) {
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_UPDATES,
                context.getString(R.string.notify_channel_updates),
                NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription(context.getString(R.string.notify_channel_updates_desc));
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        }
    }

    static void showMessage(Context context, String id, String title, String body, String url) {
        ensureChannels(context);
        NotificationManager nm = manager(context);
        if (nm == null) return;

        Intent open = openAppIntent(context);
        // The URL extra is added only when non-empty, so a message without a link simply opens the
        // app.
        if (url != null && !url.isEmpty()) {
            open.putExtra(EXTRA_NOTIFY_URL, url);
        }
        // A request code taken from the id gives each distinct message its own PendingIntent; with
        // FLAG_UPDATE_CURRENT a shared code would overwrite the earlier intent's URL extra.
        PendingIntent pending = PendingIntent.getActivity(
            context, requestCode(id), open, pendingFlags());

        Notification.Builder b = builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(pending);
        b.setColor(ACCENT);

        nm.notify(notificationId(id), b.build());
    }

    static void showUpdate(Context context, String versionName) {
        ensureChannels(context);
        NotificationManager nm = manager(context);
        if (nm == null) return;

        Intent open = openAppIntent(context);
        open.putExtra(EXTRA_CHECK_UPDATE, true);
        PendingIntent pending = PendingIntent.getActivity(
            context, UPDATE_NOTIFICATION_ID, open, pendingFlags());

        String body = context.getString(R.string.update_notify_body, versionName);
        // Posted under one fixed id with only-alert-once set, so a repeat notice updates the
        // existing entry quietly and does not alert again.
        Notification.Builder b = builder(context, CHANNEL_UPDATES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.update_available_title))
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(pending);
        b.setColor(ACCENT);

        nm.notify(UPDATE_NOTIFICATION_ID, b.build());
    }

    static void showUpdateReady(Context context, String versionName) {
        ensureChannels(context);
        NotificationManager nm = manager(context);
        if (nm == null) return;

        Intent open = openAppIntent(context);
        // Request code 9202 differs from 9201, so this intent, which has no extra, does not
        // replace the check-update extra held by the other PendingIntent.
        PendingIntent pending = PendingIntent.getActivity(
            context, UPDATE_NOTIFICATION_ID + 1, open, pendingFlags());

        String body = context.getString(R.string.update_ready_body, versionName);
        Notification.Builder b = builder(context, CHANNEL_UPDATES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.update_ready_title))
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(pending);
        b.setColor(ACCENT);

        nm.notify(UPDATE_NOTIFICATION_ID + 1, b.build());
    }

    private static Intent openAppIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity instead of
        // stacking a new one; NEW_TASK is required because the caller may be a non-activity
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private static Notification.Builder builder(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(context, channelId);
        }
        return new Notification.Builder(context);
    }

    private static int pendingFlags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The immutable flag exists from Android 6.0; Android 12 and later reject
            // PendingIntents that state no mutability.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    private static int requestCode(String id) {
        // A null id maps to request code 0.
        return id == null ? 0 : id.hashCode();
    }

    private static int notificationId(String messageId) {
        // For example, a hash of 2,000,000 gives 2,000,000 % 900,000 = 200,000, so the id becomes
        // 201,000.
        return 1000 + (Math.abs(requestCode(messageId)) % 900000);
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
