/*
 * Builds Android notifications for push payloads and manages the single channel they post to. On
 * API 26 and above the "default" channel must exist before posting, because both builders target
 * that channel id. makeNotificationStyle turns a payload into an expanded style. makeNotification
 * attaches that style to a builder carrying the payload's title, message, large icon and group
 * key, and makeGroupNotification builds the summary for the same group key. nextNotificationId
 * supplies ids from a counter persisted through PushNotificationDataManager; the helper itself is
 * a stateless singleton.
 */
package com.zalvovan.pushnotification.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.BigPictureStyle;
import androidx.core.app.NotificationCompat.BigTextStyle;
import androidx.core.app.NotificationCompat.Builder;
import androidx.core.app.NotificationCompat.Style;

import com.zalvovan.Log;
import com.zalvovan.pushnotification.PushNotificationPayload;
import com.zalvovan.util.Utils;

public final class PushNotificationHelper {
    public static final PushNotificationHelper INSTANCE;
    private static final String NOTIFICATION_DEFAULT_CHANNEL_DESCRIPTION = "this is default channel.";
    private static final String NOTIFICATION_DEFAULT_CHANNEL_ID = "default";
    private static final String NOTIFICATION_DEFAULT_CHANNEL_NAME = "Default channel";
    /**
     * The limit itself is never handed out: a stored value at or above it makes nextNotificationId
     * restart at 1.
     */
    private static final int NOTIFICATION_ID_LIMIT = 200000000;
    private static final String TAG = "PushNotificationHelper";

    private PushNotificationHelper() {
    }

    /**
     * Title, message and style texts pass through here, so payload strings may carry HTML markup
     * that ends up as styled spans.
     */
    private final Spanned fromHtml(String source) {
        Spanned result;
        // API 24 added the flags overload. The legacy mode keeps the parsing that the
        // single-argument call used before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(source);
        }
        return result;
    }

    // Falls back to the application icon when no "push_icon" drawable exists.
    private final int getSmallIconResourceId(Context context) {
        int resourceId = Utils.getDrawableId(context, "push_icon");
        if (resourceId != 0) {
            return resourceId;
        }
        return context.getApplicationInfo().icon;
    }

    public final Boolean areDefaultChannelEnabled(Context context) {
        // Only API levels above 26 query the channel. Level 26 and below, a missing
        // NotificationManager or a missing channel yield null rather than a boolean.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                NotificationChannel notificationChannel = manager.getNotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID);
                // IMPORTANCE_NONE is the value the channel has when the user switched it off.
                if (notificationChannel != null) {
                    return Boolean.valueOf(notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE);
                }
            }
        }
        return null;
    }

    /**
     * Does nothing below API 26, where channels do not exist and NotificationCompat ignores the
     * channel id given to the builders.
     */
    public final void createDefaultChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not reset an importance the user has
            // changed.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID, NOTIFICATION_DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(NOTIFICATION_DEFAULT_CHANNEL_DESCRIPTION);
            // VISIBILITY_PRIVATE shows the notification on a secure lock screen with its content
            // hidden.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setLightColor(Color.GREEN);
            channel.enableLights(true);
            channel.enableVibration(true);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a NotificationManager the channel is silently left uncreated.
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Builds the group summary for children sharing payload.getGroupKey(); its title and text are
     * both the plain application name, with no HTML parsing.
     */
    public final Builder makeGroupNotification(Context context, PushNotificationPayload payload) {
        String appName = Utils.getApplicationName(context);
        Builder builder = new Builder(context, NOTIFICATION_DEFAULT_CHANNEL_ID);
        builder.setContentTitle(appName);
        builder.setContentText(appName);
        builder.setSmallIcon(getSmallIconResourceId(context));
        // GROUP_ALERT_CHILDREN keeps the summary itself silent.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setGroup(payload.getGroupKey());
        builder.setGroupSummary(true);
        builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
        builder.setAutoCancel(true);
        return builder;
    }

    /**
     * A null style keeps the builder's default collapsed layout, and the large icon is set only
     * when the payload has a bitmap.
     */
    public final Builder makeNotification(Context context, Style style, PushNotificationPayload payload) {
        Builder builder = new Builder(context, NOTIFICATION_DEFAULT_CHANNEL_ID);
        builder.setContentTitle(fromHtml(payload.getTitle()));
        builder.setContentText(fromHtml(payload.getMessage()));
        builder.setSmallIcon(getSmallIconResourceId(context));
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        // These defaults matter below API 26; from API 26 the channel's own sound, vibration and
        // light settings apply instead.
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
        builder.setAutoCancel(true);
        // Grouping is applied only from API 24; GROUP_ALERT_CHILDREN lets this child, not the
        // summary, make the alert.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setGroup(payload.getGroupKey());
            builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
        }
        if (payload.getLargeIconBitmap() != null) {
            builder.setLargeIcon(payload.getLargeIconBitmap());
        }
        if (style != null) {
            builder.setStyle(style);
        }
        return builder;
    }

    /**
     * Chooses the expanded layout by payload type: types 1 and 2 build the same picture style,
     * except that 1 logs when an image is present. Type 10 shows the separate big title and big
     * message. Any other type expands the ordinary title and message as text.
     */
    public final Style makeNotificationStyle(PushNotificationPayload payload) {
        Style style;
        switch (payload.getType()) {
            case 1:
                style = new BigPictureStyle();
                // Without an image bitmap the style still shows the title and summary but no
                // picture. The null large icon hides the thumbnail while the notification is
                // expanded.
                if (payload.getImageBitmap() != null) {
                    Log.d(TAG, "imageBitmap");
                    ((BigPictureStyle) style).bigPicture(payload.getImageBitmap());
                }
                ((BigPictureStyle) style).bigLargeIcon((Bitmap) null);
                ((BigPictureStyle) style).setBigContentTitle(fromHtml(payload.getTitle()));
                ((BigPictureStyle) style).setSummaryText(fromHtml(payload.getMessage()));
                return style;
            case 2:
                style = new BigPictureStyle();
                if (payload.getImageBitmap() != null) {
                    ((BigPictureStyle) style).bigPicture(payload.getImageBitmap());
                }
                ((BigPictureStyle) style).bigLargeIcon((Bitmap) null);
                ((BigPictureStyle) style).setBigContentTitle(fromHtml(payload.getTitle()));
                ((BigPictureStyle) style).setSummaryText(fromHtml(payload.getMessage()));
                return style;
            case 10:
                style = new BigTextStyle();
                ((BigTextStyle) style).bigText(fromHtml(payload.getBigMessage()));
                ((BigTextStyle) style).setBigContentTitle(fromHtml(payload.getBigTitle()));
                return style;
            default:
                style = new BigTextStyle();
                ((BigTextStyle) style).bigText(fromHtml(payload.getMessage()));
                ((BigTextStyle) style).setBigContentTitle(fromHtml(payload.getTitle()));
                return style;
        }
    }

    // Hands out the stored id and advances it, wrapping back to 1 at the limit.
    public final int nextNotificationId(Context context) {
        // The counter is read and written through a new PushNotificationDataManager on each call;
        // this class keeps no copy.
        PushNotificationDataManager dataManager = new PushNotificationDataManager(context);
        int currentID = dataManager.getNotificationID();
        // Example: stored 7 returns 7 and stores 8. Stored 199999999 returns itself and stores
        // 200000000, so the next call takes the else branch, returns 1 and stores 2.
        if (currentID < NOTIFICATION_ID_LIMIT) {
            dataManager.setNextNotificationID(currentID + 1);
        } else {
            currentID = 1;
            dataManager.setNextNotificationID(2);
        }
        return currentID;
    }

    static {
        // Eager singleton created during class initialization; the private constructor keeps it
        // the only instance.
        PushNotificationHelper pushNotificationHelper = new PushNotificationHelper();
        INSTANCE = pushNotificationHelper;
    }
}
