/*
 * Posts one local notification each time the service is started, then stops itself. onStartCommand
 * makes sure the channel exists, reads the message, notification id and optional sound file name
 * into instance fields, checks them with checkRequiredParams, and hands the extras to
 * setNotification. setNotification builds the notification and posts it. It swaps in custom
 * RemoteViews from foldedView and unfoldedTextView when getCustomizedPush, the extras and the API
 * level allow it. It also picks a sound from the app's raw resources. The fields carry values
 * between these calls, so they must be set before setNotification runs.
 */
package com.zalvovan.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.zalvovan.Log;
import com.zalvovan.util.Utils;

import java.util.Set;

public class LocalPushService extends Service {

    private final String TAG = "LocalPushService";

    public final String KEY_MESSAGE = "message";
    public final String KEY_NOTIFICATION_ID = "notificationId";
    public final String KEY_SOUND_FILE_NAME = "soundFileName";

    private static final String NOTIFICATION_CHANNEL_ID = "default";

    /**
     * These are set only when their key is present, so a start without a key keeps the value from
     * an earlier start on this instance. notificationId starts at 0, which passes the check.
     */
    private String message;
    private int notificationId;
    private String soundFileName;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Same rule as the job version: the message must be non-empty and the id must not be negative.
     * An id extra of -1 fails; a missing id (0) passes.
     */
    private boolean checkRequiredParams()
    {
        boolean isPass = true;

        if(TextUtils.isEmpty(message)) isPass = false;
        if(notificationId < 0) isPass = false;

        return isPass;
    }

    private void notificationChannelInit()
    {
        // Runs on every start. The fixed channel id means one channel is reused rather than new
        // ones being added.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null)
            {
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);

                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationChannel.setLightColor(0xFF00FF00);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);

                notificationManager.createNotificationChannel(notificationChannel);
            }
            else
            {
                Log.e(TAG, "notificationManager is null");
            }
        }
    }

    /**
     * Returns nothing and ends the service itself on both exits: when there is no launch activity,
     * and after posting.
     */
    private void setNotification(Bundle bundle) {

        String packageName = this.getPackageName();
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);

        // Without a launch activity there is nothing to open on tap, so the service stops without
        // posting.
        if (launchIntent == null) {
            this.stopSelf();
            return;
        }

        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.putExtras(bundle);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), notificationId, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        CharSequence label = getPackageManager().getApplicationLabel(getApplicationInfo());

        int iconResourceID;
        iconResourceID = Utils.getDrawableId(this.getApplicationContext(), "push_icon");
        if (0 == iconResourceID)
        {
            iconResourceID = Utils.getIconResourceID(this.getApplicationContext());
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), NOTIFICATION_CHANNEL_ID);

        boolean isCustomized;
        // A missing isCustomized extra counts as true, so custom views are on unless a message
        // turns them off. backgroundColor may be null, and then the custom views keep their layout
        // background.
        isCustomized = bundle.getBoolean("isCustomized", true);
        String backgroundColor = bundle.getString("backgroundColor");

        // Custom views need three things: the stored customizedPush preference must equal "true",
        // isCustomized must not be false, and the API level must be 16 through 23 inclusive. For
        // example, on API 26 the standard layout is used even with both flags set.
        if (true == getCustomizedPush())
        {
            if (true == isCustomized)
            {
                int sdkVersion = Build.VERSION.SDK_INT;
                if (Build.VERSION_CODES.JELLY_BEAN <= sdkVersion && sdkVersion <= Build.VERSION_CODES.M)
                {
                    RemoteViews remoteViewsCustomUnfolded = unfoldedTextView(iconResourceID, label.toString(), message, backgroundColor);
                    RemoteViews remoteViewsCustomFolded = foldedView(iconResourceID, label.toString(), message, backgroundColor);

                    // The folded view serves both the collapsed and the heads-up slots; the
                    // unfolded view is the expanded one.
                    builder.setCustomContentView(remoteViewsCustomFolded);
                    builder.setCustomBigContentView(remoteViewsCustomUnfolded);
                    builder.setCustomHeadsUpContentView(remoteViewsCustomFolded);
                }
            }
        }

        // These standard fields are set in every case, including when custom views were attached
        // above.
        builder.setSmallIcon(iconResourceID);
        builder.setContentTitle(Html.fromHtml((String) label));
        builder.setContentText(Html.fromHtml(message));
        builder.setContentIntent(contentIntent);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        builder.setAutoCancel(true);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(Html.fromHtml(message));
        bigTextStyle.setBigContentTitle(Html.fromHtml((String) label));
        builder.setStyle(bigTextStyle);

        // A sound is chosen only when the notification stream volume is above 0. At 0, the
        // defaults stay as lights plus vibration.
        AudioManager audioManager = (AudioManager) this.getSystemService(Service.AUDIO_SERVICE);
        int streamNotificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        Log.d(TAG, "streamNotificationVolume : " + streamNotificationVolume);
        if (0 != streamNotificationVolume)
        {
            if(!TextUtils.isEmpty(soundFileName))
            {
                String prefix = "android.resource://" + getApplicationContext().getPackageName() + "/raw/";
                // Only the part before the first dot names the raw resource, since resource names
                // have no extension. For example, "chime.ogg" becomes the URI .../raw/chime.
                String[] soundFileNameList = soundFileName.split("\\.");

                Uri soundUri = Uri.parse(prefix + soundFileNameList[0]);

                // If no raw resource has that name, DEFAULT_ALL replaces the earlier defaults and
                // adds the system sound. Otherwise the custom sound plays alongside lights and
                // vibration.
                if(Utils.getResourceId(getApplicationContext(), "raw", soundFileNameList[0]) == 0)
                {
                    Log.d("GameSdk.Push","Sound file not setting. set default.");
                    builder.setDefaults(Notification.DEFAULT_ALL);
                }
                else
                    builder.setSound(soundUri);
            }
        }
        else
        {
            Log.d("GameSdk.Push","streamNotificationVolume is 0. no sound.");
        }

        // Posting under notificationId replaces any showing notification with the same id, and
        // stopSelf then ends the service.
        notificationManager.notify(notificationId, builder.build());
        this.stopSelf();
    }

    /**
     * Fills the folded layout with four things: an optional background color on the root view, the
     * current time through setTime, the icon, and the HTML-rendered title and message. Layout and
     * view ids are looked up by name, so the layout XML must keep these names. A backgroundColor
     * that Color.parseColor cannot read throws IllegalArgumentException.
     */
    private RemoteViews foldedView(int iconResourceID, String title, String message, String backgroundColor)
    {
        int removeViewsFoldedLayoutID = Utils.getLayoutId(this.getApplicationContext(), "nm_push_custom_notification_folded_view");

        RemoteViews remoteViews = new RemoteViews(
                this.getPackageName(),
                removeViewsFoldedLayoutID
        );

        if(!TextUtils.isEmpty(backgroundColor)) {
            remoteViews.setInt(
                    Utils.getViewId(this.getApplicationContext(), "nm_push_custom_notification"),
                    "setBackgroundColor",
                    Color.parseColor(backgroundColor)
            );
        }

        remoteViews.setLong(
                Utils.getViewId(this.getApplicationContext(), "nm_push_time"),
                "setTime",
                Utils.getCurrentTimeMillis()
        );
        remoteViews.setImageViewResource(
                Utils.getViewId(this.getApplicationContext(), "nm_push_icon_image"),
                iconResourceID
        );
        remoteViews.setTextViewText(
                Utils.getViewId(this.getApplicationContext(), "nm_push_title"),
                Html.fromHtml(title)
        );
        remoteViews.setTextViewText(
                Utils.getViewId(this.getApplicationContext(), "nm_push_content"),
                Html.fromHtml(message)
        );

        return remoteViews;
    }

    /**
     * Makes the same bindings as foldedView, but on the unfolded layout. Both views belong to one
     * notification, so the two methods must stay in step.
     */
    private RemoteViews unfoldedTextView(int iconResourceID, String title, String message, String backgroundColor)
    {
        int remoteViewsUnfoldedTextLayoutID = Utils.getLayoutId(this.getApplicationContext(), "nm_push_custom_notification_unfolded_text_view");

        RemoteViews remoteViews = new RemoteViews(
                this.getPackageName(),
                remoteViewsUnfoldedTextLayoutID
        );

        if(!TextUtils.isEmpty(backgroundColor)) {
            remoteViews.setInt(
                    Utils.getViewId(this.getApplicationContext(), "nm_push_custom_notification"),
                    "setBackgroundColor",
                    Color.parseColor(backgroundColor)
            );
        }

        remoteViews.setLong(
                Utils.getViewId(this.getApplicationContext(), "nm_push_time"),
                "setTime",
                Utils.getCurrentTimeMillis()
        );

        remoteViews.setImageViewResource(
                Utils.getViewId(this.getApplicationContext(), "nm_push_icon_image"),
                iconResourceID
        );

        remoteViews.setTextViewText(
                Utils.getViewId(this.getApplicationContext(), "nm_push_title"),
                Html.fromHtml(title)
        );

        remoteViews.setTextViewText(
                Utils.getViewId(this.getApplicationContext(), "nm_push_content"),
                Html.fromHtml(message)
        );

        return remoteViews;
    }

    /**
     * Reads a string rather than a boolean, and gives true only for exactly "true". "TRUE", "1" or
     * a missing key all give false.
     */
    private boolean getCustomizedPush()
    {
        SharedPreferences customizedPushSharedPreference = getApplicationContext().getSharedPreferences("NM_PUSH_CUSTOM", MODE_PRIVATE);
        String value = customizedPushSharedPreference.getString("customizedPush", "");

        if (!TextUtils.isEmpty(value))
        {
            if (true == value.equals("true"))
                return true;
        }

        return false;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.v(TAG,"Local push start");

        notificationChannelInit();

        // A sticky restart brings no intent.
        Bundle bundle = intent != null ? intent.getExtras() : null;

        // With no extras, no field changes, and the check runs on whatever is left. A fresh
        // instance has a null message, so it fails and the service stops.
        if(bundle != null)
        {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                Log.d(TAG, "key : " + key + ", value : " + bundle.get(key));
            }

            if(bundle.containsKey(KEY_MESSAGE))
            {
                message = bundle.getString(KEY_MESSAGE);
                Log.i(TAG, "message : " + message);
            }

            if(bundle.containsKey(KEY_NOTIFICATION_ID))
            {
                notificationId = bundle.getInt(KEY_NOTIFICATION_ID, -1);
                Log.i(TAG, "notificationId : " + notificationId);
            }

            if(bundle.containsKey(KEY_SOUND_FILE_NAME))
            {
                soundFileName = bundle.getString(KEY_SOUND_FILE_NAME);
                Log.i(TAG, "soundFileName : " + soundFileName);
            }
        }

        if(!checkRequiredParams())
        {
            this.stopSelf();
        }
        else
        {
            setNotification(bundle);
        }

        // The base class's return value sets the restart mode after the process is killed.
        return super.onStartCommand(intent,flags, startId);
    }
}
