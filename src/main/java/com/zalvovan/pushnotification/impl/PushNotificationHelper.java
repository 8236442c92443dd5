package com.zalvovan.pushnotification.impl;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import androidx.core.app.NotificationCompat.BigPictureStyle;
import androidx.core.app.NotificationCompat.BigTextStyle;
import androidx.core.app.NotificationCompat.Builder;
import androidx.core.app.NotificationCompat.Style;

import com.zalvovan.Log;
import com.zalvovan.pushnotification.PushNotificationPayload;
import com.zalvovan.util.Utils;

/**
 * Stateless singleton that builds every notification on the "default" channel and hands out
 * notification ids.
 */
public final class PushNotificationHelper {
    public static final PushNotificationHelper INSTANCE;
    private static final String NOTIFICATION_DEFAULT_CHANNEL_DESCRIPTION = "this is default channel.";
    private static final String NOTIFICATION_DEFAULT_CHANNEL_ID = "default";
    private static final String NOTIFICATION_DEFAULT_CHANNEL_NAME = "Default channel";
    private static final int NOTIFICATION_ID_LIMIT = 200000000;
    private static final String TAG = "PushNotificationHelper";

    private PushNotificationHelper() {
    }

    private final Spanned fromHtml(String source) {
        Spanned result;
        // API 24 added the flags overload. Flag 0 keeps the legacy parsing that the
        // single-argument call used before.
        if (Build.VERSION.SDK_INT >= 24) {
            result = Html.fromHtml(source, 0);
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
        if (Build.VERSION.SDK_INT > 26) {
            Object systemService = context.getSystemService("notification");
            if (!(systemService instanceof NotificationManager)) {
                systemService = null;
            }
            NotificationManager manager = (NotificationManager) systemService;
            if (manager != null) {
                NotificationChannel notificationChannel = manager.getNotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID);
                // Importance 0 is NotificationManager.IMPORTANCE_NONE, the value the channel has
                // when the user switched it off.
                if (notificationChannel != null) {
                    return Boolean.valueOf(notificationChannel.getImportance() != 0);
                }
            }
        }
        return null;
    }

    public final void createDefaultChannel(Context context) {
        // Channels exist only from API 26. Below that this method does nothing.
        if (Build.VERSION.SDK_INT >= 26) {
            // Importance 4 is IMPORTANCE_HIGH. Creating a channel that already exists does not
            // reset an importance the user has changed.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID, NOTIFICATION_DEFAULT_CHANNEL_NAME, 4);
            channel.setDescription(NOTIFICATION_DEFAULT_CHANNEL_DESCRIPTION);
            channel.setLockscreenVisibility(0);
            channel.setLightColor(-16711936);
            channel.enableLights(true);
            channel.enableVibration(true);
            Object systemService = context.getSystemService("notification");
            if (!(systemService instanceof NotificationManager)) {
                systemService = null;
            }
            NotificationManager manager = (NotificationManager) systemService;
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Builds the group summary notification, whose title and text are both the app name. Children
     * must carry the same group key to collapse under it.
     */
    public final Builder makeGroupNotification(Context context, PushNotificationPayload payload) {
        String appName = Utils.getApplicationName(context);
        Builder builder = new Builder(context, NOTIFICATION_DEFAULT_CHANNEL_ID);
        builder.setContentTitle(appName);
        builder.setContentText(appName);
        builder.setSmallIcon(getSmallIconResourceId(context));
        // Priority 2 is PRIORITY_MAX. Alert behavior 2 is GROUP_ALERT_CHILDREN, so the summary
        // itself stays silent.
        builder.setPriority(2);
        builder.setGroup(payload.getGroupKey());
        builder.setGroupSummary(true);
        builder.setGroupAlertBehavior(2);
        builder.setAutoCancel(true);
        return builder;
    }

    public final Builder makeNotification(Context context, Style style, PushNotificationPayload payload) {
        Builder builder = new Builder(context, NOTIFICATION_DEFAULT_CHANNEL_ID);
        builder.setContentTitle(fromHtml(payload.getTitle()));
        builder.setContentText(fromHtml(payload.getMessage()));
        builder.setSmallIcon(getSmallIconResourceId(context));
        builder.setPriority(2);
        // 7 is DEFAULT_SOUND 1 | DEFAULT_VIBRATE 2 | DEFAULT_LIGHTS 4, which is all defaults.
        builder.setDefaults(7);
        builder.setAutoCancel(true);
        // Grouping is applied only on API 24 and up. Earlier devices show each message on its own.
        if (Build.VERSION.SDK_INT >= 24) {
            builder.setGroup(payload.getGroupKey());
            builder.setGroupAlertBehavior(2);
        }
        if (payload.getLargeIconBitmap() != null) {
            builder.setLargeIcon(payload.getLargeIconBitmap());
        }
        // A null style leaves the builder's plain title and text layout.
        if (style != null) {
            builder.setStyle(style);
        }
        return builder;
    }

    /**
     * Types 1 and 2 build the same picture style and differ only in the log line. Type 10 uses the
     * payload's big title and message. Any other type expands the normal title and message as
     * text.
     */
    public final Style makeNotificationStyle(PushNotificationPayload payload) {
        Style style;
        switch (payload.getType()) {
            case 1:
                // bigLargeIcon(null) hides the large icon while expanded, so it does not sit
                // beside the picture. A missing image bitmap still yields a picture style with no
                // picture.
                style = (Style) new BigPictureStyle();
                if (payload.getImageBitmap() != null) {
                    Log.d(TAG, "imageBitmap");
                    ((BigPictureStyle) style).bigPicture(payload.getImageBitmap());
                }
                ((BigPictureStyle) style).bigLargeIcon((Bitmap) null);
                ((BigPictureStyle) style).setBigContentTitle(fromHtml(payload.getTitle()));
                ((BigPictureStyle) style).setSummaryText(fromHtml(payload.getMessage()));
                return style;
            case 2:
                style = (Style) new BigPictureStyle();
                if (payload.getImageBitmap() != null) {
                    ((BigPictureStyle) style).bigPicture(payload.getImageBitmap());
                }
                ((BigPictureStyle) style).bigLargeIcon((Bitmap) null);
                ((BigPictureStyle) style).setBigContentTitle(fromHtml(payload.getTitle()));
                ((BigPictureStyle) style).setSummaryText(fromHtml(payload.getMessage()));
                return style;
            case 10:
                style = (Style) new BigTextStyle();
                ((BigTextStyle) style).bigText(fromHtml(payload.getBigMessage()));
                ((BigTextStyle) style).setBigContentTitle(fromHtml(payload.getBigTitle()));
                return style;
            default:
                style = (Style) new BigTextStyle();
                ((BigTextStyle) style).bigText(fromHtml(payload.getMessage()));
                ((BigTextStyle) style).setBigContentTitle(fromHtml(payload.getTitle()));
                return style;
        }
    }

    // Hands out the stored id and advances it, wrapping back to 1 at the limit.
    public final int nextNotificationId(Context context) {
        PushNotificationDataManager dataManager = new PushNotificationDataManager(context);
        int currentID = dataManager.getNotificationID();
        // Stored ids stay in 1..199999999. Example: stored 199999999 is returned and 200000000 is
        // stored. The next call sees the limit, returns 1 and stores 2. The int never overflows.
        if (currentID < NOTIFICATION_ID_LIMIT) {
            dataManager.setNextNotificationID(currentID + 1);
        } else {
            currentID = 1;
            dataManager.setNextNotificationID(2);
        }
        return currentID;
    }

    static {
        // Created eagerly when the class loads, so INSTANCE is never null.
        PushNotificationHelper pushNotificationHelper = new PushNotificationHelper();
        INSTANCE = pushNotificationHelper;
    }
}
