/*
 * Shows a dialog over an activity that displays an email address with close and confirm buttons,
 * and reports the choice to an optional listener as a Response: -1 "user cancel" for close or
 * back, 0 "show" for confirm. The constructor copies the activity's system bar visibility and,
 * from Android P, its display cutout mode onto the dialog window. The bar visibility is reapplied
 * whenever the dialog regains focus. Layout, views and background are looked up by resource name
 * at run time.
 */
package com.zalvovan.emailauth.uiview;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.emailauth.Executor;
import com.zalvovan.emailauth.Response;
import com.zalvovan.uiview.internal.util.ViewUtil;
import com.zalvovan.util.Utils;

import kotlin.Pair;

public class RecoveryEmailDialog extends Dialog {

    private static final String TAG = RecoveryEmailDialog.class.getName();

    private Activity activity;
    private Executor.EmailAuthViewListener listener;
    private String emailAddress;

    private final Pair<Boolean, Boolean> activitySystemBarsVisibility;


    public RecoveryEmailDialog(Activity activity, int themeResId, String emailAddress, Executor.EmailAuthViewListener listener) {
        super(activity, themeResId);
        this.activity = activity;
        this.emailAddress = emailAddress;
        this.listener = listener;

        // Window features must be requested before content is set, which here happens later in
        // onCreate; ADJUST_NOTHING keeps the window from resizing or panning for the keyboard.
        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawableResource(
                    Utils.getDrawableId(activity.getApplicationContext(), "nm_email_auth_background_color")
            );
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        // Captured once from the activity window, so later changes in the activity are not picked
        // up; the same pair is reused in onWindowFocusChanged.
        activitySystemBarsVisibility = ViewUtil.INSTANCE.getSystemBarsVisibility(activity.getWindow());
        ViewUtil.INSTANCE.setSystemBarsVisibility(window, activitySystemBarsVisibility);

        // layoutInDisplayCutoutMode exists only from API 28, so older devices skip this copy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            if (layoutParams != null) {
                Window activityWindow = activity.getWindow();
                if (activityWindow != null) {
                    layoutParams.layoutInDisplayCutoutMode = activityWindow.getAttributes().layoutInDisplayCutoutMode;
                }
            }
            window.setAttributes(layoutParams);
        }
    }

    @Override
    public void onBackPressed() {
        // The listener hears the cancel before super.onBackPressed closes the dialog.
        Response response = new Response();
        response.resultCode = -1;
        response.resultMessage = "user cancel";

        if (listener != null) {
            listener.onResult(response);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_email_auth_recovery_view"));

        // A missing view is only logged, leaving that button without a handler.
        Button close = findViewById(Utils.getViewId(getContext(), "nm_email_auth_recovery_close"));
        if (close == null) {
            Log.w(TAG, "nm_email_auth_recovery_close is not found. nm_email_auth_recovery_view.xml is modified?");
        } else {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends the same cancel result as back, but the dialog is dismissed rather
                    // than cancelled.
                    Response response = new Response();
                    response.resultCode = -1;
                    response.resultMessage = "user cancel";

                    if (listener != null) {
                        listener.onResult(response);
                    }
                    dismiss();
                }
            });
        }

        Button confirm = findViewById(Utils.getViewId(getContext(), "nm_email_auth_recovery_confirm"));
        if (confirm == null) {
            Log.w(TAG, "nm_email_auth_recovery_confirm is not found. nm_email_auth_recovery_view.xml is modified?");
        } else {
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Response response = new Response();
                    // Code 0 with "show" is the only non-cancel result this dialog sends.
                    response.resultCode = 0;
                    response.resultMessage = "show";

                    if (listener != null) {
                        listener.onResult(response);
                    }
                    dismiss();
                }
            });
        }

        // An empty or null address leaves the layout's default text in place.
        TextView email = findViewById(Utils.getViewId(getContext(), "nm_email_auth_recovery_email_address"));
        if (email == null) {
            Log.w(TAG, "nm_email_auth_recovery_email_address is not found. nm_email_auth_recovery_view.xml is modified?");
        } else if (!TextUtils.isEmpty(emailAddress)) {
            email.setText(emailAddress);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on each regain of focus so the dialog keeps the bar visibility taken from the
        // activity.
        if (hasFocus) {
            ViewUtil.INSTANCE.setSystemBarsVisibility(getWindow(), activitySystemBarsVisibility);
        }
    }
}
