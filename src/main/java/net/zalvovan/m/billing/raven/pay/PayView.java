package net.zalvovan.m.billing.raven.pay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.Log;
import com.zalvovan.core.ConfigurationImpl;

import java.util.Iterator;

import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONObject;

/**
 * The pay page: a web view at the pay environment's front URL, with the transaction's fields as
 * its query. The page ends by loading a link of the game's scheme (nm + game code) that carries
 * resultCode and resultMessage: the view closes and reports that result. Closed without one (back,
 * when the environment is closable), it reports BILL_SERVER_ERROR.
 */
public class PayView extends Activity {
    private static final String TAG = "PayView";

    private static OnPayCallback payCallback;

    private PayEnvironment payEnvironment;

    public static void startSelfPay(Activity activity, PayEnvironment payEnvironment, TransactionData transactionData,
                                    char remainPrefix, OnPayCallback callback) {
        if (TextUtils.isEmpty(payEnvironment.getFrontUrl())) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), "The pay page URL is empty.");
            callback.onPay(result, result.getResponse(), null);
            return;
        }
        payCallback = callback;
        Intent intent = new Intent(activity, PayView.class);
        intent.putExtra("payEnvironment", payEnvironment);
        intent.putExtra("transactionData", transactionData);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        payEnvironment = (PayEnvironment) getIntent().getSerializableExtra("payEnvironment");
        TransactionData transactionData = (TransactionData) getIntent().getSerializableExtra("transactionData");

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return onPageLink(request.getUrl());
            }
        });
        setContentView(webView);

        Uri.Builder url = Uri.parse(payEnvironment.getFrontUrl()).buildUpon();
        JSONObject fields = transactionData.toJSONObject();
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            url.appendQueryParameter(key, fields.optString(key));
        }
        Log.d(TAG, "pay page : " + url);
        webView.loadUrl(url.build().toString());
    }

    /** The game's scheme ends the page with its result; any other link stays in the page. */
    private boolean onPageLink(Uri uri) {
        if (!("nm" + ConfigurationImpl.getInstance().getGameCode()).equalsIgnoreCase(uri.getScheme())) return false;
        Log.d(TAG, "pay result : " + uri);
        IAPResult result;
        try {
            result = new IAPResult(Integer.parseInt(uri.getQueryParameter("resultCode")), String.valueOf(uri.getQueryParameter("resultMessage")));
        } catch (NumberFormatException e) {
            result = new IAPResult(IAPResult.IAPResponse.BILL_SERVER_ERROR.getResponse(), "The pay page answered no result code.");
        }
        report(result);
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (payEnvironment != null && payEnvironment.isClosable()) {
            report(new IAPResult(IAPResult.IAPResponse.BILL_SERVER_ERROR.getResponse(), "The pay page was closed without a result."));
            super.onBackPressed();
        }
    }

    private static void report(IAPResult result) {
        OnPayCallback callback = payCallback;
        payCallback = null;
        if (callback != null) callback.onPay(result, result.getResponse(), null);
    }
}
