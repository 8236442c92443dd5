package net.zalvovan.crash.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.zalvovan.crash.CrashReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's agreement to send crash reports: asks the agreement server for it, sets it there, and
 * shows the popup that asks the user. Enabled once initialized, since the exception handler
 * refuses to start without it.
 */
class AgreementChecker extends ComponentBase {
    interface AgreementListener {
        void onAgreementChanged(boolean isAgreed);
    }

    private CrashReportComponent config;
    private AgreementListener agreementListener;
    private CrashReporter.OnGetListener onGetListener;

    AgreementChecker(Context context, CrashReportComponent config) throws Exception {
        if (context == null || !ReflectionUtils.isComponentEnabled(config)) {
            throw new Exception("Invalid construct arguments.");
        }

        this.context = context;
        this.config = config;
    }

    void initialize() {
        enabled.set(true);
        CrashLog.info(AgreementChecker.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
    }

    void setAgreementListener(AgreementListener listener) {
        agreementListener = listener;
    }

    void setOnGetListener(CrashReporter.OnGetListener listener) {
        onGetListener = listener;
    }

    /**
     * Asks the server; errorCode 0 in the reply means agreed. The OnGetListener hears the answer
     * before the callback gets the reply.
     */
    void requestAgreementStatus(final HttpAsyncTask2.ResponseCallback callback) {
        ConsoleLogSender.getAgreementStatus(config.getAgreementUrl(), config.getUserName(), config.getAppId(), new HttpAsyncTask2.ResponseCallback() {
            @Override
            public void onResponse(CallResult result, Map<String, List<String>> headers, String body) {
                if (result.isSuccess() && onGetListener != null) {
                    try {
                        onGetListener.onGet(new JSONObject(body).optInt("errorCode", -1) == 0);
                    } catch (JSONException e) {
                        CrashLog.error("Error to parse agreement status : " + e.getMessage());
                    }
                }
                callback.onResponse(result, headers, body);
            }
        });
    }

    /**
     * Sets the agreement on the server; once it is stored, the agreement listener hears it.
     */
    void setEnabled(final boolean agreed) {
        ConsoleLogSender.updateAgreementStatus(config.getAgreementUrl(), config.getUserName(), config.getAppId(), agreed, new HttpAsyncTask2.ResponseCallback() {
            @Override
            public void onResponse(CallResult result, Map<String, List<String>> headers, String body) {
                CrashLog.info("updateAgreementStatus onReceive : " + result + ", response : " + body);
                if (result.isSuccess() && agreementListener != null) {
                    agreementListener.onAgreementChanged(agreed);
                }
            }
        });
    }

    /**
     * Asks the user, on the main thread, whether to send the crash reports. Sending may be made
     * the rule for this user ("always"), and the send-info page opened.
     */
    void showAgreementPopup() {
        UiUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                int padding = UiUtils.dpToPx(context, 20);
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(padding, padding / 2, padding, 0);

                final CheckBox always = new CheckBox(context);
                always.setText(ResourceUtils.getStringByName(context, "crash_popup_always"));
                layout.addView(always);

                if (config.isAgreementMoreInfoEnabled()) {
                    TextView moreInfo = new TextView(context);
                    moreInfo.setText(ResourceUtils.getStringByName(context, "crash_popup_more_info"));
                    moreInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.getSendInfoUrl())));
                        }
                    });
                    layout.addView(moreInfo);
                }

                new AlertDialog.Builder(context)
                        .setTitle(ResourceUtils.getStringByName(context, "crash_popup_title"))
                        .setMessage(ResourceUtils.getStringByName(context, "crash_popup_message"))
                        .setView(layout)
                        .setCancelable(false)
                        .setPositiveButton(ResourceUtils.getStringByName(context, "crash_popup_send"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                config.setSendButtonFlag(true);
                                config.setAlwaysAgreement(always.isChecked());
                                setEnabled(true);
                            }
                        })
                        .setNegativeButton(ResourceUtils.getStringByName(context, "crash_popup_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setEnabled(false);
                            }
                        })
                        .show();
            }
        });
    }
}
