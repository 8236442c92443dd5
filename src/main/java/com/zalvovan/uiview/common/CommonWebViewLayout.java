/*
 * Binds the views of a web view dialog's inflated layout to behavior and to a shared WebView. Each
 * view is looked up by resource name through Utils.getViewId, then given click handlers that
 * either drive the WebView (back, forward, reload, stop, open in browser, share) or act on the
 * dialog (close, not-show-today). Parts of the layout are shown or hidden according to
 * CommonWebViewConfiguration. The constructor runs initLayout when a dialog is given, and
 * initLayout calls the init steps in a fixed order. Static helpers add, save and restore view
 * margins, keeping saved copies in the view's tag, and setKeyboardMode uses them to collapse
 * margins and chrome.
 */
package com.zalvovan.uiview.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.uiview.common.view.BorderRelativeLayout;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds references to the views found in the dialog, so other code can reach them through the
 * getters after initLayout has run. A view that was not found, or whose init step ended early,
 * stays null.
 */
@SuppressWarnings("unused")
public class CommonWebViewLayout {

    /**
     * Log tag shared by every warning and click trace in this class, including those from the
     * static margin helpers.
     */
    private static final String TAG = "com.zalvovan.uiview.common.CommonWebViewLayout";

    // View Components
    private ImageButton backPressedButton;
    private Button closeButton;
    private LinearLayout controllerLayout;
    private View errorView;
    private ImageButton forwardButton;
    private RelativeLayout notShowToday;
    private ProgressBar progressBar;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    private TextView titleTextView;
    private LinearLayout titlebarLayout;
    private FrameLayout webViewView;
    private ImageButton browserButton;
    private ImageButton shareButton;
    /**
     * Public and set only by initStroke, and only when the configuration uses dim; otherwise it
     * stays null, and setKeyboardMode checks for that.
     */
    public BorderRelativeLayout dimmedAreaLayout;
    private CheckBox notShowTodayCheckBox;

    private Button floatingBackButton;

    /**
     * Public and set by initTitleBar; setKeyboardMode saves, zeroes and restores its top and
     * bottom margins.
     */
    public FrameLayout safeAreaLayout;

    private Activity activity;
    /**
     * Used only to look up display strings (the network error text and the not-show-today label);
     * view ids are looked up through the activity's application context instead.
     */
    private Context  resourceContext;

    private CommonWebViewDialog dialog;
    private WebView webView;

    private CommonWebViewConfiguration configuration;

    /**
     * A container supplied by the caller; initWebView moves it into the nm_common_webview_Frame
     * view, after any views that frame already holds.
     */
    private FrameLayout fullScreenView;

    /**
     * Only stores its arguments, apart from running initLayout. With a null dialog nothing is
     * looked up, so every view getter returns null until a dialog exists.
     */
    public CommonWebViewLayout(
            Activity activity,
            Context resourceContext,
            CommonWebViewDialog dialog,
            WebView webView,
            FrameLayout fullScreenView,
            CommonWebViewConfiguration configuration
    ) {
        this.activity = activity;
        this.resourceContext = resourceContext;
        this.dialog = dialog;
        this.webView = webView;
        this.configuration = configuration;
        this.fullScreenView = fullScreenView;

        // initLayout reads views through dialog.findViewById, so it can only run once a dialog is
        // present.
        if (this.dialog != null)
            initLayout();
    }

    /**
     * Adds the display cutout's safe insets to the view's current margins, but only for the edges
     * listed as Gravity constants. For example, edges TOP and BOTTOM with insets of 80 and 40 give
     * addMargin(view, 0, 80, 0, 40). Any other edge value is ignored, and listing an edge twice
     * reads the same inset twice.
     */
    public static void addCutoutMargin( final View view, final DisplayCutout cutout, final int... edges ) {
        if ( view == null )
            return;

        if ( cutout == null )
            return;

        if ( edges == null )
            return;

        // Slots are left, top, right, bottom in that order; edges that were not requested stay 0,
        // so they add nothing.
        final int[] margin = new int[4];

        for ( int i = 0; i < edges.length; ++ i ) {
            switch ( edges[i] ) {
                case Gravity.LEFT:
                    margin[0] = cutout.getSafeInsetLeft();
                    break;

                case Gravity.TOP:
                    margin[1] = cutout.getSafeInsetTop();
                    break;

                case Gravity.RIGHT:
                    margin[2] = cutout.getSafeInsetRight();
                    break;

                case Gravity.BOTTOM:
                    margin[3] = cutout.getSafeInsetBottom();
                    break;

            }
        }

        // Margins are added, not set, so applying the same cutout twice doubles the inset.
        addMargin( view, margin[0], margin[1], margin[2], margin[3] );
    }

    /**
     * Increases each margin by the given amount rather than replacing it. For example, a topMargin
     * of 10 with top 80 becomes 90. The cast requires the view's layout params to be
     * MarginLayoutParams.
     */
    public static void addMargin( final View view, final int left, final int top, final int right, final int bottom ) {
        if ( view == null )
            return;

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        layoutParams.leftMargin += left;
        layoutParams.topMargin += top;
        layoutParams.rightMargin += right;
        layoutParams.bottomMargin += bottom;

        // The modified params are set again so the view is laid out with the new margins.
        view.setLayoutParams( layoutParams );
    }

    /**
     * Reads back the copy that saveMargin stored in the view's tag. It returns null, with a
     * warning, when the view is null or when the tag holds anything other than MarginLayoutParams.
     */
    private static ViewGroup.MarginLayoutParams getSavedMargin ( final View view ) {
        if ( view == null ) {
            Log.w( TAG, "view == null" );
            return null;
        }

        if ( view.getTag() instanceof ViewGroup.MarginLayoutParams ) {
            return (ViewGroup.MarginLayoutParams) view.getTag();
        }

        Log.w( TAG, "margin not saved" );
        return null;
    }

    /**
     * Wires the close button so that a tap closes the dialog. If the view is missing, it only
     * logs, and closeButton stays null.
     */
    private void initCloseButton() {
        closeButton = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_close"));

        if (closeButton == null) {
            Log.w(TAG, "nm_common_webview_close is not found. nm_common_webview.xml is modified?");
            return;
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : closeButton");
                dialog.close();
            }
        });
    }

    /**
     * Looks up the bottom area and the controller bar and wires the navigation buttons in order:
     * back, forward, refresh, stop, browser, share. Then it applies the controller bar settings.
     * The first missing view ends the method, so buttons after it get no listener, and the
     * visibility and enabled settings at the end are never applied.
     */
    private void initController() {
        // Bottom Layout
        this.bottomLayout = this.dialog.findViewById( Utils.getViewId( this.activity.getApplicationContext(), "nm_common_webview_bottom" ) );

        if ( this.bottomLayout == null ) {
            Log.w( TAG, "nm_common_webview_bottom is not found. nm_common_webview.xml is modified?" );
            return;
        }

        // Controller Layout
        this.controllerLayout = this.dialog.findViewById( Utils.getViewId(this.activity.getApplicationContext(), "nm_common_webview_controller" ) );

        if ( this.controllerLayout == null ) {
            Log.w( TAG, "nm_common_webview_controller is not found. nm_common_webview.xml is modified?" );
            return;
        }

        // Controller - Back Button
        backPressedButton = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_backpressed"));

        if (backPressedButton == null) {
            Log.w(TAG, "nm_common_webview_backpressed is not found. nm_common_webview.xml is modified?");
            return;
        }

        // Back only navigates when the WebView has history to go back to; otherwise a tap does
        // nothing.
        backPressedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : backPressedButton");
                if (webView != null) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            }
        });

        // Controller - Forward Button
        forwardButton = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_forward"));

        if (forwardButton == null) {
            Log.w(TAG, "nm_common_webview_forward is not found. nm_common_webview.xml is modified?");
            return;
        }

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : forwardButton");
                if (webView != null) {
                    if (webView.canGoForward()) {
                        webView.goForward();
                    }
                }
            }
        });

        // Controller - Refresh Button
        refreshButton = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_refresh"));

        if (refreshButton == null) {
            Log.w(TAG, "nm_common_webview_refresh is not found. nm_common_webview.xml is modified?");
            return;
        }

        // Refresh and stop work as a pair shown in the same place. Reload hides refresh and shows
        // stop, and stop does the reverse. Both fields are checked for null because stop is looked
        // up only after this listener is set.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : refreshButton");

                if (webView != null) {
                    webView.reload();

                    if (refreshButton != null)
                        refreshButton.setVisibility(View.GONE);

                    if (stopButton != null)
                        stopButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Controller - Stop Button
        stopButton = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_stop"));

        if (stopButton == null) {
            Log.w(TAG, "nm_common_webview_stop is not found. nm_common_webview.xml is modified?");
            return;
        }

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : stopButton");

                if (webView != null) {
                    webView.stopLoading();

                    if (stopButton != null)
                        stopButton.setVisibility(View.GONE);

                    if (refreshButton != null)
                        refreshButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Controller - Browser Button
        browserButton = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_browser"));

        if (browserButton == null) {
            Log.w(TAG, "nm_common_webview_browser is not found. nm_common_webview.xml is modified?");
            return;
        }

        // Opens the page the WebView is currently showing with an ACTION_VIEW intent. An empty or
        // null URL does nothing.
        browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : browserButton");

                if (webView != null) {
                    String url = webView.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // Thrown when no installed app can handle the intent. It is printed
                            // and swallowed, so the tap just has no effect.
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Controller - Share Button
        shareButton = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_share"));

        if (shareButton == null) {
            Log.w(TAG, "nm_common_webview_share is not found. nm_common_webview.xml is modified?");
            return;
        }

        // Offers the current URL as plain text through ACTION_SEND. As with the browser button, a
        // missing handling app is caught and printed.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : shareButton");

                if (webView != null) {
                    String url = webView.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                            shareIntent.setType("text/plain");
                            activity.startActivity(shareIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // configure
        if ( this.configuration != null && this.configuration.isUseControllerBar() ) {
            // Reached only when every controller view was found. Each per-button flag decides
            // whether that button is enabled; the buttons stay visible either way.
            controllerLayout.setVisibility( View.VISIBLE );

            if ( this.configuration.getControllerBarConfiguration().isUseBack() ) {
                backPressedButton.setEnabled( true );
            } else {
                backPressedButton.setEnabled( false );
            }

            if ( this.configuration.getControllerBarConfiguration().isUseForward() ) {
                forwardButton.setEnabled( true );
            } else {
                forwardButton.setEnabled( false );
            }

            // In both branches the stop button starts visible and the refresh button hidden. The
            // refresh flag only decides whether the pair is enabled.
            if ( this.configuration.getControllerBarConfiguration().isUseRefresh() ) {
                stopButton.setVisibility( View.VISIBLE );
                refreshButton.setVisibility( View.GONE );

                stopButton.setEnabled(true);
                refreshButton.setEnabled(true);
            } else {
                stopButton.setVisibility( View.VISIBLE );
                refreshButton.setVisibility( View.GONE );

                stopButton.setEnabled(false);
                refreshButton.setEnabled(false);
            }

            if ( this.configuration.getControllerBarConfiguration().isUseBrowser() ) {
                browserButton.setEnabled( true );
            } else {
                browserButton.setEnabled( false );
            }

            if ( this.configuration.getControllerBarConfiguration().isUseShare() ) {
                shareButton.setEnabled( true );
            } else {
                shareButton.setEnabled( false );
            }

        } else {
            controllerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the error layout, puts the localized network error message on its second child, and
     * makes a tap anywhere on it reload the WebView.
     */
    private void initErrorView() {
        errorView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_error_layout"));

        if (errorView == null) {
            Log.w(TAG, "nm_common_webview_error_layout is not found. nm_common_webview.xml is modified?");
            return;
        }

        // set text
        if (((ViewGroup) errorView).getChildCount() >= 2) {
            // 1 : TextView
            View view = ((ViewGroup) errorView).getChildAt(1);
            // The text is set only when child index 1 exists and is a TextView; otherwise the
            // layout's own text stays.
            if (view != null) {
                if (view instanceof TextView) {
                    if (resourceContext != null) {
                        try {
                            // The string id is resolved against resourceContext rather than the
                            // activity. If the resource is missing, the exception is printed and
                            // the default text stays.
                            String strNetworkError = resourceContext.getString(Utils.getStringId(resourceContext, "nm_uiview_network_error"));
                            if (!TextUtils.isEmpty(strNetworkError)) {
                                ((TextView) view).setText(strNetworkError);
                            }
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // set listener
         errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "errorView click");
                if (webView != null) {
                    webView.reload();
                }
            }
        });
    }

    /**
     * Wires the floating back button to WebView back navigation and adjusts its position and first
     * visibility from the configuration.
     */
    private void initFloatingBack() {
        floatingBackButton = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_floating_back"));

        if (floatingBackButton == null) {
            Log.w(TAG, "floatingBackButton is not found. nm_common_webview.xml is modified?");
            return;
        }

        floatingBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : floatingBackButton");
                if (webView != null) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            }
        });

        if (configuration != null) {
            if (configuration.isUseNotShowToday()) {
                ViewGroup.MarginLayoutParams layoutParams
                        = (ViewGroup.MarginLayoutParams) floatingBackButton.getLayoutParams();

                // With the not-show-today bar in use, the bottom margin is replaced (not added to)
                // with 6 dp converted to pixels for this display.
                layoutParams.bottomMargin = Utils.dpToPixel(6.0F, activity.getApplicationContext());

                floatingBackButton.setLayoutParams(layoutParams);
            }

            // setting floatingBackButton
            if (configuration.isUseFloatingBackButton()) {
                // The button is made visible here only if the WebView already has back history
                // when the layout is built; otherwise its visibility stays as the layout defines
                // it.
                if (webView != null) {
                    if (webView.canGoBack()) {
                        floatingBackButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
    /**
     * Shows or hides the not-show-today bar, then wires both the checkbox and its label to the
     * same action: record the current page with today's date, then close the dialog. A missing
     * checkbox ends the method before the label is looked up.
     */
    private void initNotShowToday() {
        // Not Show Today - Layout
        this.notShowToday = dialog.findViewById(
                Utils.getViewId(this.activity.getApplicationContext(), "nm_common_webview_not_show_today"));

        if (this.notShowToday == null) {
            Log.w(TAG, "nm_common_webview_not_show_today is not found. nm_common_webview.xml is modified?");
            return;
        }

        // Without a configuration, the bar is hidden.
        if (this.configuration != null && this.configuration.isUseNotShowToday())
            this.notShowToday.setVisibility(View.VISIBLE);
        else
            this.notShowToday.setVisibility(View.GONE);

        // CheckBox
        this.notShowTodayCheckBox = dialog.findViewById(
                Utils.getViewId(this.activity.getApplicationContext(), "nm_common_webview_checkbox")
        );

        if (this.notShowTodayCheckBox == null) {
            Log.w(TAG, "nm_common_webview_checkbox is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        this.notShowTodayCheckBox.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A record is saved only when the WebView reports a non-empty URL; the dialog
                // still closes in every case.
                if (webView != null) {
                    if (!TextUtils.isEmpty(webView.getUrl())) {
                        // Gives an eight-digit year, month, day string, formatted in the default
                        // locale and time zone.
                        SimpleDateFormat dateFormat
                                = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

                        String date = dateFormat.format(new Date());

                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("date", date);
                            // The stored url is the dialog's URL, not the WebView's current one,
                            // which may differ after navigation.
                            jsonObject.put("url", dialog.getUrl());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Log.v(TAG, "User clicked checkbox. save info.\n" + jsonObject );

                        // The JSON object holding date and url is handed to
                        // CommonWebViewDataManager for storage.
                        CommonWebViewDataManager.saveTransaction(activity.getApplicationContext(), jsonObject);
                    }
                }
                dialog.close();
            }
        } );

        // TextView
        this.notShowTodayTextView = dialog.findViewById(
                Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_textview")
        );

        // The label gets the localized not-show-today text when the resource resolves, and the
        // same tap behavior as the checkbox.
        if (this.notShowTodayTextView == null) {
            Log.w(TAG, "nm_common_webview_textview is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        if (resourceContext != null) {
            try {
                String str = resourceContext.getString(Utils.getStringId(resourceContext, "nm_common_webview_not_show_today"));
                if (!TextUtils.isEmpty(str))
                    this.notShowTodayTextView.setText(str);
            } catch (android.content.res.Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }

        // Same steps as the checkbox listener, so tapping the text behaves exactly like tapping
        // the box.
        this.notShowTodayTextView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView != null) {
                    if (!TextUtils.isEmpty(webView.getUrl())) {
                        SimpleDateFormat dateFormat
                                = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

                        String date = dateFormat.format(new Date());

                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("date", date);
                            jsonObject.put("url", dialog.getUrl());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Log.v(TAG, "User clicked checkbox. save info.\n" + jsonObject );

                        CommonWebViewDataManager.saveTransaction(activity.getApplicationContext(), jsonObject);
                    }
                }
                dialog.close();
            }
        } );
    }
    /**
     * Finds the progress bar and starts it hidden; other code can reach it through getProgressBar.
     */
    private void initProgressBar() {
        progressBar = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_progressbar"));

        if (progressBar == null) {
            Log.w(TAG, "nm_common_webview_progressbar is not found. nm_common_webview.xml is modified?");
            return;
        }

        progressBar.setVisibility(View.GONE);
    }

    /**
     * Colors the title bar's stroke line and the dimmed area's border with one color taken from
     * the configuration, with #FFCC00 as the default.
     */
    private void initStroke() {
        String hexColor = null;
        Context context = activity.getApplicationContext();

        if ( this.configuration == null )
            hexColor = null;
        else
            hexColor = this.configuration.getStrokeColor();

        // A null configuration or an empty stroke color both fall back to #FFCC00.
        if (TextUtils.isEmpty(hexColor)) {
            hexColor = "#FFCC00";
        }

        // Preset to the opaque form of the default, so a string that Color.parseColor rejects,
        // such as "abc", leaves this yellow instead of failing.
        int strokeColor
                = 0xFFFFCC00;
        try {
            strokeColor = Color.parseColor(hexColor);
        } catch (IllegalArgumentException e) {
            // invalid color code
        }

        // TitleBar Stroke
        if ( this.configuration != null && this.configuration.isUseTitleBar() ) {
            View view = this.dialog.findViewById(Utils.getViewId(context, "nm_common_webview_title_stroke_view"));

            // If the title stroke view is missing, the method returns before the dimmed area is
            // looked up, so dimmedAreaLayout stays null.
            if (view == null) {
                Log.w(TAG, "nm_common_webview_stroke_view is not found. nm_common_webview.xml is modified?");
                return;
            }

            // setting title stroke color
            view.setBackgroundColor(strokeColor);
        }

        // Dimmed Area Stroke
        if ( this.configuration != null && this.configuration.isUseDim() ) {
            // The dimmed area is only looked up when dim is used, which is why its field can be
            // null afterwards.
            this.dimmedAreaLayout = this.dialog.findViewById(Utils.getViewId(context, "nm_common_webview_dimmed_area"));

            if (this.dimmedAreaLayout == null) {
                Log.w(TAG, "nm_common_webview_dimmed_area is not found. nm_common_webview.xml is modified?");
                return;
            }

            this.dimmedAreaLayout.setBorderColor(strokeColor);
        }

    }

    /**
     * Finds the safe area, title bar and title text in that order and then sets the title bar's
     * visibility. A missing view ends the method, leaving the visibility as the layout defines it.
     */
    private void initTitleBar() {
        this.safeAreaLayout = this.dialog.findViewById( Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_safe_area") );

        if ( this.safeAreaLayout == null ) {
            Log.w( TAG, "nm_common_webview_safe_area is not found. nm_common_webview.xml is modified?" );
            return;
        }

        this.titlebarLayout = this.dialog.findViewById( Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_titlebar") );

        if ( this.titlebarLayout == null ) {
            Log.w( TAG, "nm_common_webview_titlebar is not found. nm_common_webview.xml is modified?" );
            return;
        }

        this.titleTextView = this.dialog.findViewById( Utils.getViewId( activity.getApplicationContext (), "nm_common_webview_title" ) );

        if ( this.titleTextView == null ) {
            Log.w( TAG, "nm_common_webview_title is not found. nm_common_webview.xml is modified?" );
            return;
        }

        // Without a configuration, the title bar is hidden.
        if ( this.configuration != null && this.configuration.isUseTitleBar() )
            this.titlebarLayout.setVisibility( View.VISIBLE );
        else
            this.titlebarLayout.setVisibility( View.GONE );
    }

    /**
     * Places the shared WebView into the dialog's web view container and the caller's full-screen
     * container into the frame.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webViewView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_webview"));

        if (webViewView == null) {
            Log.w(TAG, "nm_common_webview_webview is not found. nm_common_webview.xml is modified?");
            return;
        }

        if (webView != null) {
            // A view can have only one parent, so it is detached first. The cast assumes its
            // previous parent is a FrameLayout.
            if (webView.getParent() != null)
                ((FrameLayout) webView.getParent()).removeView(webView);

            // Index 0 makes the WebView the first child, so it is drawn beneath any other views in
            // that container.
            webViewView.addView(webView, 0);
        }

        // A missing frame only logs; unlike the other lookups, it does not stop anything else in
        // this method.
        FrameLayout frameLayout = dialog.findViewById( Utils.getViewId( activity.getApplicationContext(), "nm_common_webview_Frame" ) );

        if ( frameLayout != null ) {
            if ( this.fullScreenView != null ) {
                if ( this.fullScreenView.getParent() != null )
                    ((FrameLayout) this.fullScreenView.getParent()).removeView( this.fullScreenView );

                // Added last, so the full-screen container is drawn above the frame's existing
                // children.
                frameLayout.addView( this.fullScreenView );
            }
        } else {
            Log.w( TAG, "nm_common_webview_Frame is not found. nm_common_webview.xml is modified?" );
        }
    }

    /**
     * Puts back the margins that saveMargin copied into the tag. If nothing was saved, the view is
     * left unchanged. The tag is not cleared, so restoring again gives the same margins.
     */
    public static void restoreMargin( final View view ) {
        if ( view == null ) {
            Log.w( TAG, "view == null" );
            return;
        }

        final ViewGroup.MarginLayoutParams saved = getSavedMargin( view );

        if ( saved == null )
            return;

        ViewGroup.MarginLayoutParams layoutParams
                = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        // Setting all four margins from the copy undoes any changes made since the save, including
        // those from addMargin.
        layoutParams.setMargins(saved.leftMargin, saved.topMargin, saved.rightMargin, saved.bottomMargin);
        view.setLayoutParams( layoutParams );
    }

    /**
     * Stores a copy of the view's current margins in its tag, replacing whatever tag it had. Views
     * whose params are not MarginLayoutParams are skipped with a warning.
     */
    public static void saveMargin( final View view ) {
        if ( view == null ) {
            Log.w( TAG, "view == null" );
            return;
        }

        if ( ( view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams ) == false ) {
            Log.w( TAG, "this view can't use margin" );
            return;
        }

        final ViewGroup.MarginLayoutParams lp
                = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        // A copy is needed because the live params object is changed in place later; storing the
        // same instance would make a restore put back the changed values.
        view.setTag( new ViewGroup.MarginLayoutParams( lp ) );
    }

    public Button getCloseButton() {
        return closeButton;
    }

    public LinearLayout getControllerLayout() {
        return controllerLayout;
    }

    public View getErrorView() {
        return errorView;
    }

    public RelativeLayout getNotShowToday() {
        return notShowToday;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public LinearLayout getTitlebarLayout() {
        return titlebarLayout;
    }

    public WebView getWebView() {
        return webView;
    }

    public FrameLayout getWebViewFrameLayout() {
        return webViewView;
    }

    /**
     * Set by initNotShowToday; it has no getter.
     */
    private TextView notShowTodayTextView;

    public FrameLayout getFullScreenView() {
        return this.fullScreenView;
    }

    public ImageButton getBackPressedButton() { return this.backPressedButton; }
    public ImageButton getRefreshButton() { return this.refreshButton; }
    public ImageButton getForwardButton() { return this.forwardButton; }
    public ImageButton getStopButton() { return this.stopButton; }
    public TextView getTitleTextView() { return this.titleTextView; }

    /**
     * Set by initController from the bottom area view; setKeyboardMode hides and shows it.
     */
    private View bottomLayout;

    public Button getFloatingBackButton() {
        return this.floatingBackButton;
    }

    /**
     * Runs every init step once. initStroke sets dimmedAreaLayout, initTitleBar sets
     * safeAreaLayout and titlebarLayout, and initController sets bottomLayout, so setKeyboardMode
     * depends on this having run.
     */
    public void initLayout() {
        initCloseButton();
        initTitleBar();
        initStroke();
        initErrorView();
        initWebView();
        initFloatingBack();
        initController();
        initProgressBar();
        initNotShowToday();
    }

    /**
     * Only acts when the configuration uses dim. With keyboardMode true, it saves the safe area's
     * and dimmed area's margins, sets their top and bottom margins to 0, and hides the title bar,
     * close button and bottom area. With false, it restores the saved margins and shows those
     * views again.
     */
    public void setKeyboardMode( boolean keyboardMode ) {
        if ( this.configuration == null || !this.configuration.isUseDim() ) {
            Log.v( TAG, "configuration == null or not use dim" );
            return;
        }

        if ( keyboardMode ) {
            // Each true call saves anew, so a later restore gives back whatever margins were in
            // place at the most recent true call.
            saveMargin( this.safeAreaLayout );

            ViewGroup.MarginLayoutParams marginLayoutParams
                    = (ViewGroup.MarginLayoutParams) this.safeAreaLayout.getLayoutParams();

            // Only vertical margins are cleared; left and right keep their values.
            marginLayoutParams.topMargin = 0;
            marginLayoutParams.bottomMargin = 0;

            this.safeAreaLayout.setLayoutParams(marginLayoutParams);

        } else {
            // restoreMargin does nothing when no save has happened, so an initial false call
            // leaves the margins as they are.
            restoreMargin( this.safeAreaLayout );
        }

        // One visibility value drives every chrome view below, so the views all hide together and
        // show together.
        final int newVisibility;

        if ( keyboardMode ) {
            newVisibility = View.GONE;

            if ( this.dimmedAreaLayout != null ) {
                saveMargin(this.dimmedAreaLayout);

                ViewGroup.MarginLayoutParams marginLayoutParams
                        = (ViewGroup.MarginLayoutParams) this.dimmedAreaLayout.getLayoutParams();

                marginLayoutParams.topMargin = 0;
                marginLayoutParams.bottomMargin = 0;

                this.dimmedAreaLayout.setLayoutParams(marginLayoutParams);
            }
        } else {
            newVisibility = View.VISIBLE;

            restoreMargin(this.dimmedAreaLayout);
        }

        // A title bar that the configuration does not use stays hidden even after the keyboard
        // closes.
        if ( this.titlebarLayout != null ) {
            if ( this.configuration != null && this.configuration.isUseTitleBar() )
                this.titlebarLayout.setVisibility( newVisibility );
            else
                this.titlebarLayout.setVisibility( View.GONE );
        }

        if ( this.closeButton != null )
            this.closeButton.setVisibility( newVisibility );

        if ( this.bottomLayout != null )
            this.bottomLayout.setVisibility( newVisibility );

        // The dimmed area's top and bottom borders follow the same visibility, so the stroke
        // disappears while the margins are collapsed.
        if ( this.dimmedAreaLayout != null ) {
            this.dimmedAreaLayout.setBorderVisible(Gravity.TOP, (newVisibility == View.VISIBLE));
            this.dimmedAreaLayout.setBorderVisible(Gravity.BOTTOM, (newVisibility == View.VISIBLE));
        }
    }
}
