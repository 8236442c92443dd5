package net.zalvovan.m.billing.raven.refer;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;

/**
 * The remaining transactions that a pay flow can verify: those bought in this game's app, with a
 * transaction id.
 */
public class RemainData {
    private final List<Purchase> remainData = new ArrayList<>();

    public RemainData(Activity activity, List<Purchase> purchases) {
        String packageName = activity.getPackageName();
        for (Purchase purchase : purchases) {
            if (purchase.getTransactionId() != 0 && packageName.equals(purchase.getApplicationId())) {
                remainData.add(purchase);
            }
        }
    }

    public List<Purchase> getRemainData() {
        return remainData;
    }
}
