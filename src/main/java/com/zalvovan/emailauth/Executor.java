package com.zalvovan.emailauth;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.emailauth.uiview.EmailAuthContents;
import com.zalvovan.emailauth.uiview.EmailAuthGlobal;
import com.zalvovan.emailauth.uiview.RecoveryEmailDialog;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;
import com.zalvovan.uiview.internal.WebViewDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

/**
 * Runs EmailAuth's requests for the signed-in player: 22 shows the email-auth page
 * ({emailAuthUrl}?gameCode&gameToken&language), 23 the recovery-email dialog with the address that
 * {emailAuthUrl}/players/{playerId}/recoveryEmail gives. The callback hears 0 for the page's sign-in
 * or the dialog's confirm, -1 for a cancel, and EmailAuthGlobal's error code for a failure.
 */
public class Executor {
    public interface EmailAuthViewListener {
        void onResult(Response response);
    }

    private static final String TAG = Executor.class.getName();

    public static void execute(final Request request) {
        EmailAuthViewListener listener = response -> {
            Log.APICallback("void EmailAuth.execute()", response.resultCode + " " + response.resultMessage);
            if (request.callback != null) request.callback.onReceived(response);
        };
        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            listener.onResult(failure(1, null));
        } else if (request.action == 22) {
            showEmailAuth(listener);
        } else if (request.action == 23) {
            showRecoveryEmail(listener);
        } else {
            Log.w(TAG, "unknown action " + request.action);
            listener.onResult(response(-2, "unknown action " + request.action));
        }
    }

    private static void showEmailAuth(EmailAuthViewListener listener) {
        SessionImpl session = SessionImpl.getInstance();
        String base = session.getUrl("emailAuthUrl");
        String url = TextUtils.isEmpty(base) ? "" : Uri.parse(base).buildUpon()
                .appendQueryParameter("gameCode", Configuration.getGameCode())
                .appendQueryParameter("gameToken", session.getGameToken())
                .appendQueryParameter("language", Configuration.getLanguage().getValue())
                .build().toString();

        WebView.contents(new EmailAuthContents(url, UUID.randomUUID().toString())).listener((state, result) -> {
            if (state == WebViewState.CLOSED && result.getResultCode() == 0 && result.getData() instanceof Map) {
                // The sign-in's login (userKey, accessToken, ...), kept under its own names for the EmailAuth channel.
                @SuppressWarnings("unchecked")
                Map<String, Object> login = (Map<String, Object>) result.getData();
                AuthDataManager.INSTANCE.set(ActivityManager.getInstance().getApplicationContext(), login);
            }
            if (state == WebViewState.CLOSED || state == WebViewState.FAILED) {
                listener.onResult(response(result.getResultCode(), result.getMessage()));
            }
        }).show();
    }

    private static void showRecoveryEmail(EmailAuthViewListener listener) {
        SessionImpl session = SessionImpl.getInstance();
        HttpAsyncTask task = new HttpAsyncTask(session.getUrl("emailAuthUrl") + "/players/" + session.getPlayerID() + "/recoveryEmail", "GET");
        task.addHeader("AccessToken", session.getGameToken());
        task.execute((result, body) -> {
            Activity activity = ActivityManager.getInstance().getActivity();
            if (!result.isSuccess()) {
                listener.onResult(failure(13, result.getMessage()));
            } else if (activity == null || activity.isFinishing()) {
                listener.onResult(failure(3, null));
            } else {
                try {
                    String emailAddress = new JSONObject(body).getString("emailAddress");
                    new RecoveryEmailDialog(activity, WebViewDialog.Companion.getTHEME(), emailAddress, listener).show();
                } catch (JSONException e) {
                    listener.onResult(failure(4, e.getMessage()));
                }
            }
        });
    }

    private static Response failure(int code, String message) {
        WebViewResult result = EmailAuthGlobal.INSTANCE.getResultFactory().create(code, null, false, null, message);
        return response(result.getResultCode(), result.getMessage());
    }

    private static Response response(int resultCode, String resultMessage) {
        Response response = new Response();
        response.resultCode = resultCode;
        response.resultMessage = resultMessage;
        return response;
    }
}
