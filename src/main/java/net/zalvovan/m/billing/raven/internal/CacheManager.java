package net.zalvovan.m.billing.raven.internal;

import android.content.Context;

import com.zalvovan.Log;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.refer.IAPSku;

import org.json.JSONArray;
import org.json.JSONException;

/** Item lists kept across launches, by key and store, in IAPSku's server form. */
public class CacheManager {
    private static final String TAG = "CacheManager";
    private static final String FILE = "ZalvovanS.IAP.Cache";

    public static void saveSkuList(Context context, String key, String storeType, List<IAPSku> skuList) {
        JSONArray array = new JSONArray();
        try {
            for (IAPSku sku : skuList) array.put(IAPSku.getJSONObject(sku));
        } catch (JSONException e) {
            Log.w(TAG, "saveSkuList : " + e);
            return;
        }
        PreferencesManager.update(context, FILE, key + "_" + storeType, array.toString());
    }

    /** The list saved under the key and store, or null when none is. */
    public static List<IAPSku> loadSkuList(Context context, String key, String storeType) {
        String saved = PreferencesManager.read(context, FILE, key + "_" + storeType);
        if (saved == null) return null;
        List<IAPSku> skuList = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) skuList.add(new IAPSku(array.getJSONObject(i)));
        } catch (JSONException e) {
            Log.w(TAG, "loadSkuList : " + e);
            return null;
        }
        return skuList;
    }
}
