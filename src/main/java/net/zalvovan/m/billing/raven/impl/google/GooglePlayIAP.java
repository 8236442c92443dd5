package net.zalvovan.m.billing.raven.impl.google;

import android.app.Activity;
import android.os.Bundle;

/**
 * The transparent activity a purchase runs in: it hands the request of its intent ("requestType",
 * "itemInfo") to GooglePlayIAPImpl, which launches the store's billing flow from it and finishes
 * it when the flow is over.
 */
public class GooglePlayIAP extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GooglePlayIAPImpl.getInstance().purchase(this, getIntent().getStringExtra("requestType"), getIntent().getStringExtra("itemInfo"));
    }
}
