/*
 * An in-process broadcast bus for web view events. Callers register WebViewBroadcastReceiver
 * objects in one static list, and each send turns a Bundle into a fresh Intent for every receiver,
 * called on the sender's thread. Action names and extra keys are shared string constants, and the
 * action is stored under EXTRA_ACTION. Register, unregister and send all synchronize on the list.
 * requestClose packs a WebViewResult into a close broadcast, and sendWithMethodName uses the
 * calling method's name as the action.
 */
package com.zalvovan.uiview.internal.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.uiview.WebViewResult;

import java.util.ArrayList;

public final class WebViewBroadcast {
    /**
     * Called synchronously on the thread that sent, while that thread holds the listener lock; the
     * Intent it gets is built for it alone.
     */
    public interface WebViewBroadcastReceiver {
        void onReceive(Context context, Intent intent);
    }

    /**
     * The only instance, since the constructor is private; sendWithMethodName uses it to reach the
     * instance method getMethodName.
     */
    public static final WebViewBroadcast INSTANCE = new WebViewBroadcast();

    /**
     * Keys under which each broadcast's values sit in the Intent extras; they are assigned in the
     * static block below.
     */
    public static final String EXTRA_ACTION;
    public static final String EXTRA_CLOSE_ID;
    public static final String EXTRA_ACTION_CODE;
    public static final String EXTRA_REQUEST_CODE;
    public static final String EXTRA_PERMISSIONS;
    public static final String EXTRA_GRANT_RESULTS;
    public static final String EXTRA_RESULT_CODE;
    public static final String EXTRA_DATA;
    public static final String EXTRA_EXTRAS;
    public static final String EXTRA_ORIENTATION;
    public static final String EXTRA_MESSAGE;
    /**
     * Values stored under EXTRA_ACTION. Several equal Activity callback names, such as onResume or
     * onActivityResult, so calling sendWithMethodName from a method of that name sends the
     * matching constant.
     */
    public static final String ACTION_CALL_ON_CLOSED;
    public static final String ACTION_CALL_ON_REWARDED;
    public static final String ACTION_CLOSE;
    public static final String ACTION_ON_RESUME;
    public static final String ACTION_ON_PAUSE;
    public static final String ACTION_ON_STOP;
    public static final String ACTION_ON_DESTROY;
    public static final String ACTION_ON_CONFIGURATION_CHANGED;
    public static final String ACTION_ON_ACTIVITY_RESULT;
    public static final String ACTION_ON_REQUEST_PERMISSIONS_RESULT;
    public static final String ACTION_ON_INITIALIZED_SESSION;
    public static final String ACTION_ON_SIGNED_SESSION;
    public static final String ACTION_ON_UPDATED_SESSION;

    static {
        EXTRA_ACTION = "action";
        EXTRA_CLOSE_ID = "closeId";
        EXTRA_ACTION_CODE = "actionCode";
        EXTRA_REQUEST_CODE = "requestCode";

        EXTRA_PERMISSIONS = "permissions";
        EXTRA_GRANT_RESULTS = "grantResults";

        EXTRA_RESULT_CODE = "resultCode";
        EXTRA_DATA = "data";

        EXTRA_EXTRAS = "extras";
        EXTRA_ORIENTATION = "orientation";

        EXTRA_MESSAGE = "message";

        ACTION_CALL_ON_CLOSED = "callOnClosed";
        ACTION_CALL_ON_REWARDED = "callOnRewarded";
        ACTION_CLOSE = "close";

        ACTION_ON_RESUME = "onResume";
        ACTION_ON_PAUSE = "onPause";
        ACTION_ON_STOP = "onStop";
        ACTION_ON_DESTROY = "onDestroy";
        ACTION_ON_CONFIGURATION_CHANGED = "onConfigurationChanged";
        ACTION_ON_ACTIVITY_RESULT = "onActivityResult";
        ACTION_ON_REQUEST_PERMISSIONS_RESULT = "onRequestPermissionsResult";
        ACTION_ON_INITIALIZED_SESSION = "onInitializedSession";
        ACTION_ON_SIGNED_SESSION = "onSignedSession";
        ACTION_ON_UPDATED_SESSION = "onUpdatedSession";

    }

    private static final String TAG = WebViewBroadcast.class.getName();

    /**
     * Registered receivers in registration order, with no duplicates by equals; every read and
     * write synchronizes on this list itself.
     */
    private static final ArrayList<WebViewBroadcastReceiver> mListeners = new ArrayList<>();

    private WebViewBroadcast() {
    }

    /**
     * Static accessors that return the same values as the public constants above.
     */
    public static final String getACTION_CALL_ON_CLOSED() {
        return ACTION_CALL_ON_CLOSED;
    }

    public static final String getACTION_CALL_ON_REWARDED() {
        return ACTION_CALL_ON_REWARDED;
    }

    public static final String getACTION_CLOSE() {
        return ACTION_CLOSE;
    }

    public static final String getACTION_ON_ACTIVITY_RESULT() {
        return ACTION_ON_ACTIVITY_RESULT;
    }

    public static final String getACTION_ON_CONFIGURATION_CHANGED() {
        return ACTION_ON_CONFIGURATION_CHANGED;
    }

    public static final String getACTION_ON_DESTROY() {
        return ACTION_ON_DESTROY;
    }

    public static final String getACTION_ON_INITIALIZED_SESSION() {
        return ACTION_ON_INITIALIZED_SESSION;
    }

    public static final String getACTION_ON_PAUSE() {
        return ACTION_ON_PAUSE;
    }

    public static final String getACTION_ON_REQUEST_PERMISSIONS_RESULT() {
        return ACTION_ON_REQUEST_PERMISSIONS_RESULT;
    }

    public static final String getACTION_ON_RESUME() {
        return ACTION_ON_RESUME;
    }

    public static final String getACTION_ON_SIGNED_SESSION() {
        return ACTION_ON_SIGNED_SESSION;
    }

    public static final String getACTION_ON_STOP() {
        return ACTION_ON_STOP;
    }

    public static final String getACTION_ON_UPDATED_SESSION() {
        return ACTION_ON_UPDATED_SESSION;
    }

    public static final String getEXTRA_ACTION() {
        return EXTRA_ACTION;
    }

    public static final String getEXTRA_ACTION_CODE() {
        return EXTRA_ACTION_CODE;
    }

    public static final String getEXTRA_CLOSE_ID() {
        return EXTRA_CLOSE_ID;
    }

    public static final String getEXTRA_DATA() {
        return EXTRA_DATA;
    }

    public static final String getEXTRA_EXTRAS() {
        return EXTRA_EXTRAS;
    }

    public static final String getEXTRA_GRANT_RESULTS() {
        return EXTRA_GRANT_RESULTS;
    }

    public static final String getEXTRA_MESSAGE() {
        return EXTRA_MESSAGE;
    }

    public static final String getEXTRA_ORIENTATION() {
        return EXTRA_ORIENTATION;
    }

    public static final String getEXTRA_PERMISSIONS() {
        return EXTRA_PERMISSIONS;
    }

    public static final String getEXTRA_REQUEST_CODE() {
        return EXTRA_REQUEST_CODE;
    }

    public static final String getEXTRA_RESULT_CODE() {
        return EXTRA_RESULT_CODE;
    }

    // Name of the method methodDepth frames above this one on the current stack
    private final String getMethodName(int methodDepth) {
        // Element 0 is getMethodName itself and element 1 its caller, so depth d reads element
        // d+1; a stack too short for that index yields the string unknown.
        StackTraceElement[] trace = new Throwable().fillInStackTrace().getStackTrace();
        if (trace.length <= methodDepth + 1) {
            return "unknown";
        }

        return trace[methodDepth + 1].getMethodName();
    }

    /**
     * Adding a receiver already present by equals does nothing, so it is never notified twice per
     * send.
     */
    public static final void registerReceiver(WebViewBroadcastReceiver receiver) {
        synchronized (mListeners) {
            if (!mListeners.contains(receiver)) {
                mListeners.add(receiver);
            }
        }
    }

    /**
     * Removes the first receiver equal to the argument; a receiver that was never registered is
     * ignored.
     */
    public static final void unregisterReceiver(WebViewBroadcastReceiver receiver) {
        synchronized (mListeners) {
            if (mListeners.contains(receiver)) {
                mListeners.remove(receiver);
            }
        }
    }

    /**
     * The receivers registered when the send starts hear it, in order; one may unregister from
     * inside onReceive (a view closing). Other threads block here until every receiver returns.
     */
    public static final void send(Context context, Bundle extras) {

        synchronized (mListeners) {
            if (mListeners.size() > 0) {
                // The lock is reentrant, so a receiver may call register, unregister or send on
                // this thread; a nested send runs to completion before the next receiver here is
                // called.
                for (WebViewBroadcast.WebViewBroadcastReceiver receiver : new ArrayList<>(mListeners)) {
                    // A new Intent per receiver keeps a receiver that edits its extras from
                    // changing what later receivers see.
                    Intent intent = new Intent();
                    intent.putExtras(extras);

                    receiver.onReceive(context, intent);
                }
            }
        }
    }

    public static final void send(Context context, String action) {
        send(context, action, null);
    }

    /**
     * The action is put first and the caller's bundle is copied over it, so a bundle holding its
     * own action key wins: action close with bundle {action: onPause} sends onPause. A null bundle
     * sends only the action.
     */
    public static final void send(Context context, String action, Bundle bundle) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_ACTION, action);

        if (bundle != null) {
            extras.putAll(bundle);
        }

        send(context, extras);
    }

    /**
     * getMethodName(1) reads the frame two above getMethodName, which is the method that called
     * sendWithMethodName; called from an Activity's onPause, it sends action onPause.
     */
    public static final void sendWithMethodName(Context context) {
        send(context, INSTANCE.getMethodName(1), null);
    }

    public static final void sendWithMethodName(Context context, Bundle bundle) {
        send(context, INSTANCE.getMethodName(1), bundle);
    }

    /**
     * Closes with WebViewResult.RESULT_OK and no close id.
     */
    public static final void requestClose() {
        requestClose(WebViewResult.RESULT_OK);
    }

    public static final void requestClose(WebViewResult result) {
        requestClose(result, null);
    }

    /**
     * Extras hold closeId only when one is given, and resultCode, message and data only when
     * result is non-null; data goes as its String.valueOf text and is left out when null. Every
     * receiver gets the close action through the application context.
     */
    public static final void requestClose(WebViewResult result, String closeId) {
        Bundle extras = new Bundle();

        if (closeId != null) {
            extras.putString(EXTRA_CLOSE_ID, closeId);
        }

        if (result != null) {
            extras.putInt(EXTRA_RESULT_CODE, result.getResultCode());
            extras.putString(EXTRA_MESSAGE, result.getMessage());
            if (result.getData() != null) {
                extras.putString(EXTRA_DATA, String.valueOf(result.getData()));
            }
        }

        send(ActivityManager.getInstance().getApplicationContext(), ACTION_CLOSE, extras);
    }
}
