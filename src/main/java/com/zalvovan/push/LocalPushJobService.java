/*
 * Shows one local notification per scheduled job. onStartJob makes sure the notification channel
 * exists and copies the job's persistable extras into a Bundle. It then reads the message and
 * notification id into fields, checks them with checkRequiredParams, and builds and posts the
 * notification through setNotification. The two fields are state shared between onStartJob and
 * both helpers, so they must be filled before either helper runs. All work happens on the calling
 * thread, and the job reports itself finished on every path.
 */
package com.zalvovan.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zalvovan.Log;
import com.zalvovan.util.Utils;

import java.util.Set;

public class LocalPushJobService extends JobService {

    private final String TAG = "LocalPushService";

    public final String KEY_MESSAGE = "message";
    public final String KEY_NOTIFICATION_ID = "notificationId";

    private static final String NOTIFICATION_CHANNEL_ID = "default";

    /**
     * Only onStartJob sets these, and they stay on the instance. If a job's extras lack a key, the
     * value from an earlier job on the same instance is kept. notificationId starts at 0, which
     * passes the check.
     */
    private String message;
    private int notificationId;


    /**
     * Needs a non-empty message and a non-negative id. For example, an id extra of -1 fails, and
     * so does a non-int value, which getInt turns into -1. A missing id leaves the field at 0,
     * which passes.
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
        // Channels exist only from API 26 on. The channel id is fixed, so calling this on every
        // job reuses one channel instead of adding more.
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
     * Returns false without posting when the package has no launch activity. Otherwise it wraps
     * that activity's intent, which carries all job extras, in a PendingIntent keyed by
     * notificationId, and posts under the same id. A later job with the same id therefore replaces
     * both the notification and, through FLAG_UPDATE_CURRENT, the intent extras.
     */
    private boolean setNotification(Bundle bundle)
    {
        boolean isSuccess = false;

        String packageName = this.getPackageName();
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);

        if(launchIntent == null) return false;

        // SINGLE_TOP with CLEAR_TOP hands a tap to a launch activity that is already running,
        // through onNewIntent, instead of stacking a second copy.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.putExtras(bundle);

        // FLAG_IMMUTABLE exists only from API 23, so older versions add 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), notificationId, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        CharSequence label = getPackageManager().getApplicationLabel(getApplicationInfo());

        int iconResourceID;
        // A drawable named push_icon is used when present. A result of 0 means it was not found,
        // so the app icon is used instead.
        iconResourceID = Utils.getDrawableId(this.getApplicationContext(), "push_icon");
        if (0 == iconResourceID)
        {
            iconResourceID = Utils.getIconResourceID(this.getApplicationContext());
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(iconResourceID);
        builder.setContentTitle(Html.fromHtml((String) label));
        builder.setContentText(Html.fromHtml(message));
        builder.setContentIntent(contentIntent);
        // Priority and defaults apply below API 26. From 26 on, the channel's high importance,
        // lights and vibration decide instead.
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        builder.setAutoCancel(true);

        // The big-text style repeats the title and message so a long message can expand past one
        // line.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(Html.fromHtml(message));
        bigTextStyle.setBigContentTitle(Html.fromHtml((String) label));
        builder.setStyle(bigTextStyle);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != notificationManager)
        {
            notificationManager.notify(notificationId, builder.build());
            isSuccess = true;
        }
        else
        {
            Log.d(TAG, "notificationManager is null");
        }

        return isSuccess;
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        Log.i(TAG, "on start job: " + params.getJobId());

        Log.v(TAG,"Local push start");

        notificationChannelInit();

        PersistableBundle persistableBundle = params.getExtras();

        // The copy turns the persistable extras into a plain Bundle, which setNotification can
        // attach to the launch intent.
        Bundle bundle = new Bundle(persistableBundle);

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

        boolean isPass = checkRequiredParams();
        Log.v(TAG, "isPass : " + isPass);

        if(!isPass)
        {
            return false;
        }

        boolean isSuccess = setNotification(bundle);
        Log.i(TAG, "setNotification isSuccess : " + isSuccess);

        // Returns false even after posting, because no work goes on past this method.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        Log.i(TAG, "on stop job: " + params.getJobId());

        // Returning false tells the scheduler not to retry a job that was stopped.
        return false;
    }
}
