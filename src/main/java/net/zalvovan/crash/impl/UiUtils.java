/*
 * Small UI helpers: toasts and any Runnable are posted to the main looper so callers on any thread
 * can use them, and dp values are converted to pixels.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.Toast;

class UiUtils
{
    static void showToast(Context context, int resId)
    {
        //noinspection AnonymousClassCanBeLambda
        runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Scales by densityDpi / 160 and truncates, e.g. 10 dp at 480 dpi gives 30 px.
     */
    static int dpToPx(Context context, float dp)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = (int) (dp * (displayMetrics.densityDpi / 160f));
        return px;
    }

    /**
     * Always posts asynchronously, even from the main thread, so the runnable runs after the
     * caller returns.
     */
    static void runOnMainThread(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
