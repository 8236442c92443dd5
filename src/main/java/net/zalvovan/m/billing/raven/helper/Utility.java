package net.zalvovan.m.billing.raven.helper;

import android.app.Activity;
import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.util.Utils;

import java.util.Map;
import java.util.Random;

public class Utility {
    private static final String TAG = "Utility";
    private static final Random random = new Random();

    /**
     * An 18-digit transaction id made on the device, starting with the prefix digit (9 for a
     * purchase the billing server didn't register): the digit, the clock's last 13 digits and 4
     * random ones.
     */
    public static long generateTransactionId(int prefix) {
        return prefix * 100000000000000000L + (System.currentTimeMillis() % 10000000000000L) * 10000L + random.nextInt(10000);
    }

    public static String getMetaData(Context context, String key) {
        return Utils.getMetaDataString(context, key);
    }

    public static boolean isDevZone() {
        return "dev".equalsIgnoreCase(ConfigurationImpl.getInstance().getZone());
    }

    public static String mapToJsonString(Map<String, String> map) {
        return Utils.toJSON(map).toString();
    }

    /** Reads the advertising id for the logs of this install. */
    public static void initADID(Activity activity) {
        Utils.getAdvertisingId(activity, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String advertisingId) {
                Log.d(TAG, "ADID : " + advertisingId);
            }
        });
    }
}
