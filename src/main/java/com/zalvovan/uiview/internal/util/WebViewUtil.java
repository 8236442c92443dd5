/*
 * Android helpers for web view screens: reading a dimension in pixels, building a Context whose
 * resources use the JVM default locale, opening a text share chooser, and blocking a thread until
 * a callback-style function hands back a value. The methods share no fields.
 */
package com.zalvovan.uiview.internal.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import com.zalvovan.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class WebViewUtil {
    public static final WebViewUtil INSTANCE = new WebViewUtil();

    private static final String TAG = WebViewUtil.class.getName();

    private WebViewUtil() {
    }

    /**
     * Returns 0 when the context has no Resources or the id is not found; otherwise it returns the
     * pixel size as rounded by getDimensionPixelSize.
     */
    public final int getDimensionPx(Context context, int dimenID) {
        int size = 0;

        try {
            Resources resources = context.getResources();
            if (resources != null) {
                size = resources.getDimensionPixelSize(dimenID);
            }

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        return size;
    }

    public static Context getLocaleContext(Activity activity) {

        Locale deviceLocaleObject = Locale.getDefault();

        if (deviceLocaleObject == null) {
            Log.w(TAG, "Locale.getDefault() is null");
            return activity.getBaseContext();
        }

        Resources resources = activity.getApplicationContext().getResources();
        Configuration resConfig = resources != null ? resources.getConfiguration() : null;

        if (resConfig == null) {
            Log.w(TAG, "android.contents.res.Configuration is null");
            return activity.getBaseContext();
        }

        // Only the first configured locale is compared: from API 24 the list form is read, and
        // before that the single locale field.
        Locale resLocale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? resConfig.getLocales().get(0) : resConfig.locale;

        String resLocaleValue = resLocale != null ? resLocale.toString() : "";

        Log.d(TAG, "Locale.getDefault(): " + deviceLocaleObject + ", Configuration.locale: " + resLocaleValue);

        // Matched by string form: a default of vi_VN against a configured en_US causes an update,
        // and a missing configured locale (empty text) always does.
        if (!deviceLocaleObject.toString().equals(resLocaleValue)) {
            Log.d(TAG, "Set Default Locale.");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                resConfig.setLocales(new LocaleList(deviceLocaleObject));
            } else {
                resConfig.locale = deviceLocaleObject;
            }

            activity.getBaseContext().getResources().updateConfiguration(resConfig, activity.getResources().getDisplayMetrics());
        }

        // From API 25 a new context is built from the updated configuration; older versions get
        // the base context, which depends on the in-place update above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 ? activity.getBaseContext().createConfigurationContext(resConfig) : activity.getBaseContext();
    }

    public final void share(Context context, String text) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("text/plain");
            Intent chooser = Intent.createChooser(intent, null);
            // Starting an activity from a context that is not an Activity requires a new task, so
            // the flag is added only then.
            if (!(context instanceof Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static <T> T toSync(Function1<? super Continuation<T>, Unit> asyncMethod) {
        // Defaults to a 15-second wait.
        return toSync(asyncMethod, 15);
    }

    // Waits up to timeout seconds for the async method to deliver a result; null if none arrived
    public static <T> T toSync(Function1<? super Continuation<T>, Unit> asyncMethod, long timeout) {
        // The continuation gets the deque and the latch, then this thread blocks, so the value
        // must come from another thread or before invoke returns. After a count-down or a timeout,
        // the head of the deque is returned, or null if it is empty.
        ArrayDeque<T> deque = new ArrayDeque<>();
        CountDownLatch countDownLatch = new CountDownLatch(1);
        asyncMethod.invoke(new Continuation<>(deque, countDownLatch));

        try {
            countDownLatch.await(timeout, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            // An interrupt, even one pending before the wait, gives null whatever the deque holds.
            return null;
        }
        return deque.peek();
    }
}
