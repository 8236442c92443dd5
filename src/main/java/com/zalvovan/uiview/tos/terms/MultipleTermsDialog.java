/*
 * Shows several terms items in a list with one agree button and reports the user's choices. The
 * RecyclerView adapter is created lazily, and its enabled callback turns the agree button on or
 * off. Pressing the button runs agree(), which builds a terms-code to checked map from the
 * adapter's items, logs and toasts per item, stores the map, passes it to TermsOfServiceManager
 * and dismisses. The dialog copies the host activity's system bar visibility and, from API 28, its
 * display cutout mode. A main-thread handler delays re-showing in onForeground; onBackground,
 * onForeground and dismiss clear its pending callbacks first.
 */
package com.zalvovan.uiview.tos.terms;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvovan.Log;
import com.zalvovan.termsofservice.R;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.internal.util.ViewUtil;
import com.zalvovan.uiview.tos.TosLog;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MultipleTermsDialog
extends Dialog {

    /**
     * Property references for the two lazy delegates: index 0 is adapter and index 1 is
     * activitySystemBarsVisibility, filled in that order in the static block below.
     */
    static final KProperty[] $$delegatedProperties;
    public static final Companion Companion;

    private final List<TermsData> termsDataList;
    private final Activity activity;
    /**
     * Null until agree() runs or setAgreementMap is called. After agree() it holds one entry per
     * distinct terms code among the adapter's items.
     */
    private Map<String, Boolean> agreementMap;

    private final Lazy adapterDelegate;
    /**
     * Computed on first read, which happens in the constructor. The pair therefore captures the
     * activity's bar visibility at construction time, and that same pair is reapplied on later
     * focus changes.
     */
    private final Lazy systemBarsVisibilityDelegate;
    /**
     * Bound to the main looper so the delayed show() posted by onForeground runs on the UI thread.
     */
    private final Handler handler;

    public static final class Companion {

        private Companion() {}

        public /* synthetic */ Companion(final DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    private static final String TAG;

    static {
        KProperty[] kProperties = new KProperty[2];
        PropertyReference1Impl adapterProperty = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(MultipleTermsDialog.class), "adapter", "getAdapter()Lcom/zalvovan/uiview/tos/terms/MultipleTermsAdapter;");
        Reflection.property1(adapterProperty);
        kProperties[0] = adapterProperty;
        PropertyReference1Impl visibilityProperty = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(MultipleTermsDialog.class), "activitySystemBarsVisibility", "getActivitySystemBarsVisibility()Lkotlin/Pair;");
        Reflection.property1(visibilityProperty);
        kProperties[1] = visibilityProperty;
        $$delegatedProperties = kProperties;

        Companion = new MultipleTermsDialog.Companion(null);

        TAG = MultipleTermsDialog.class.getName();
    }

    public MultipleTermsDialog(
            final Activity activity,
            final List<TermsData> termsDataList) {
        super(activity);

        Intrinsics.checkParameterIsNotNull(activity, "activity");
        Intrinsics.checkParameterIsNotNull(termsDataList, "termsDataList");

        this.activity = activity;
        this.termsDataList = termsDataList;

        this.adapterDelegate = LazyKt.lazy(
            new Function0<MultipleTermsAdapter>() {
                @Override
                public MultipleTermsAdapter invoke() {
                    // Checkbox changes need no handling here beyond the parameter checks; agree()
                    // later reads each item's checked flag from its TermsData.
                    Function4<View, TermsData, Integer, Boolean, Unit> onCheck = new Function4<View, TermsData, Integer, Boolean, Unit>() {
                        @Override
                        public Unit invoke(View view, TermsData termsData, Integer index, Boolean isChecked) {
                            Intrinsics.checkParameterIsNotNull(view, "view");
                            Intrinsics.checkParameterIsNotNull(termsData, "termsData");
                            return Unit.INSTANCE;
                        }
                    };

                    // Opens the item's URL in a separate WebView with a dimmed background and no
                    // title bar, without closing this dialog.
                    Function3<View, TermsData, Integer, Unit> onDetail = new Function3<View, TermsData, Integer, Unit>() {
                        @Override
                        public Unit invoke(View view, TermsData termsData, Integer index) {
                            Intrinsics.checkParameterIsNotNull(view, "view");
                            Intrinsics.checkParameterIsNotNull(termsData, "termsData");
                            WebView.Companion.contents(termsData.getUrl())
                                    .config(new WebViewConfig()
                                            .useDim(Boolean.TRUE)
                                            .useTitleBar(Boolean.FALSE)
                                    )
                                    .show();
                            return Unit.INSTANCE;
                        }
                    };

                    // The adapter reports whether the agree button may be used. The lookup finds
                    // the button because setContentView has inflated it before onCreate asks for
                    // the adapter.
                    Function1<Boolean, Unit> onEnabled = new Function1<Boolean, Unit>() {
                        @Override
                        public Unit invoke(Boolean enabled) {
                            Button button = (Button) MultipleTermsDialog.this.findViewById(R.id.nm_tos_agree_button);
                            Intrinsics.checkExpressionValueIsNotNull(button, "nm_tos_agree_button");
                            button.setEnabled(enabled);
                            return Unit.INSTANCE;
                        }
                    };

                    return new MultipleTermsAdapter(onDetail, onEnabled, onCheck);
                }
            }
        );

        this.handler = new Handler(Looper.getMainLooper());

        this.systemBarsVisibilityDelegate = LazyKt.lazy(
            new Function0<Pair<Boolean, Boolean>>() {
                @Override
                public Pair<Boolean, Boolean> invoke() {
                    // Reads the host activity's window, not this dialog's.
                    return ViewUtil.INSTANCE.getSystemBarsVisibility(MultipleTermsDialog.this.activity.getWindow());
                }
            }
        );

        // Done in the constructor so requestFeature runs before onCreate calls setContentView,
        // which Android requires for window features.
        final Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
            // Semi-transparent black fills the dialog window behind the content panel.
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#7F000000")));
            dialogWindow.setSoftInputMode(48);
        }

        // Reading the lazy pair here also fixes its value for the dialog's lifetime.
        ViewUtil.INSTANCE.setSystemBarsVisibility(getWindow(), getActivitySystemBarsVisibility());

        // From API 28 the dialog copies the activity's display cutout mode, so its content lays
        // out around a cutout the same way the activity does.
        if (Build.VERSION.SDK_INT >= 28) {
            final Window window = getWindow();
            if (window != null) {
                final WindowManager.LayoutParams attributes = window.getAttributes();
                if (attributes != null) {
                    WindowManager.LayoutParams callerAttributes = null;
                    final Window layoutInDisplayCutoutMode = this.activity.getWindow();
                    Integer value = null;
                    if (layoutInDisplayCutoutMode != null) {
                        callerAttributes = layoutInDisplayCutoutMode.getAttributes();
                    }
                    if (callerAttributes != null) {
                        value = callerAttributes.layoutInDisplayCutoutMode;
                    }
                    attributes.layoutInDisplayCutoutMode = value;
                }
            }
        }

        // Taps on the dim area outside the panel do not close the dialog.
        setCanceledOnTouchOutside(false);
    }

    private final MultipleTermsAdapter getAdapter() {
        return (MultipleTermsAdapter) this.adapterDelegate.getValue();
    }

    /**
     * Builds the result from the adapter's current items. Example: item A checked and item B
     * unchecked give {A=true, B=false} and a platform log with value 1 for A and 2 for B. With
     * useAlert on, A's agreed message and B's disagreed message are toasted when non-empty. If two
     * items share a terms code, the later item's flag wins in the map, while both are logged.
     */
    private final void agree() {
        final Context applicationContext = this.activity.getApplicationContext();
        final HashMap agreementMap = new HashMap();
        final Iterator iterator = getAdapter().getItems().iterator();
        while (iterator.hasNext()) {
            final TermsData termsData = (TermsData) iterator.next();
            agreementMap.put(termsData.getTermsCode(), termsData.getChecked());
            TosLog.sendPlatformLog(
                    "TERMS_OF_SERVICE",
                    "AGREE_MULTI",
                    termsData.getChecked() ? 1 : 2,
                    termsData.getTermsCode());
            if (termsData.getUseAlert()
                    && termsData.getChecked()
                    && termsData.getAgreedMessage().length() > 0) {
                Toast.makeText(applicationContext, termsData.getAgreedMessage(), Toast.LENGTH_LONG).show();
            }
            if (termsData.getUseAlert()
                    && !termsData.getChecked()
                    && termsData.getDisagreedMessage().length() > 0) {
                Toast.makeText(applicationContext, termsData.getDisagreedMessage(), Toast.LENGTH_LONG).show();
            }
        }
        // Stored before calling the manager so getAgreementMap returns the submitted choices after
        // the dialog has closed.
        this.agreementMap = agreementMap;
        TermsOfServiceManager.Companion companion = TermsOfServiceManager.Companion;
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "context");
        Map agreementMap2 = this.agreementMap;
        if (agreementMap2 == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        companion.agree(applicationContext, agreementMap2);
        // Closes the dialog only after the manager has received the map.
        dismiss();
    }

    @Override
    public void dismiss() {
        // Drops any delayed show posted by onForeground so the dialog cannot reappear after being
        // dismissed. Any exception thrown by the platform dismiss is swallowed.
        handler.removeCallbacksAndMessages(null);
        try {
            super.dismiss();
        } catch (Exception e) { }
    }

    public final Map<String, Boolean> getAgreementMap() {
        return this.agreementMap;
    }

    private final Pair<Boolean, Boolean> getActivitySystemBarsVisibility() {
        return (Pair) this.systemBarsVisibilityDelegate.getValue();
    }

    /**
     * Hides rather than dismisses, so the views and checked states remain for onForeground to show
     * again. A pending delayed show is cancelled first so it cannot undo the hide.
     */
    public final void onBackground() {
        Log.d(TAG, "onBackground");
        handler.removeCallbacksAndMessages(null);
        hide();
        super.onStop();
    }

    /**
     * Re-reads the panel width from resources, which can give a different value for the new
     * configuration, then rebinds all rows.
     */
    public final void onConfigurationChanged(final Configuration newConfig) {
        Intrinsics.checkParameterIsNotNull(newConfig, "newConfig");
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.nm_tos_background);
        Intrinsics.checkExpressionValueIsNotNull(linearLayout, "nm_tos_background");
        final ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();
        final Context context = getContext();
        Intrinsics.checkExpressionValueIsNotNull(context, "context");
        layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.nm_tos_background_width);
        getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        final Window window = getWindow();
        if (window != null) {
            // Set before setContentView so the content is drawn with hardware acceleration.
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        setContentView(R.layout.nm_tos_multiple);
        // The list needs its layout manager, adapter and data after setContentView has inflated
        // it. getAdapter here creates the adapter if it does not exist yet.
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.nm_tos_list);
        Intrinsics.checkExpressionValueIsNotNull(recyclerView, "nm_tos_list");
        recyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        final RecyclerView recyclerView2 = (RecyclerView) findViewById(R.id.nm_tos_list);
        Intrinsics.checkExpressionValueIsNotNull(recyclerView2, "nm_tos_list");
        recyclerView2.setAdapter(getAdapter());
        getAdapter().submitList(this.termsDataList);
        ((Button) findViewById(R.id.nm_tos_agree_button))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View view) {
                        MultipleTermsDialog.this.agree();
                    }
                });
    }

    /**
     * Clears earlier pending shows so several quick calls lead to a single show, 300 ms after the
     * last call.
     */
    public final void onForeground() {
        Log.d(MultipleTermsDialog.TAG, "onForeground");
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                MultipleTermsDialog.this.show();
            }
        }, 300);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            ViewUtil.INSTANCE.setSystemBarsVisibility(getWindow(), getActivitySystemBarsVisibility());
        }
    }

    /**
     * Replaces the stored map directly; agree() overwrites it on the next press.
     */
    public final void setAgreementMap(final Map<String, Boolean> agreementMap) {
        this.agreementMap = agreementMap;
    }

    @Override
    public void show() {
        // Window flag 8 is added only for the duration of super.show() and cleared right after, so
        // it is not left set on the visible dialog.
        Window window = getWindow();
        if (window != null) {
            window.addFlags(8);
        }

        super.show();

        window = getWindow();
        if (window != null) {
            window.clearFlags(8);
        }
    }
}
