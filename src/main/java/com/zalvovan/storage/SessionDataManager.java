/*
 * Persists session, location and attribution values in one private preferences file, plus
 * terms-of-service flags in the app's default preferences. Methods using the private file call
 * createPreference before reading or writing, which caches the first context's SharedPreferences
 * in a static field. Every write here uses commit, so each setter blocks until the value is on
 * disk. Depending on the key, an empty string is ignored, removes the key, or is stored as given.
 * Per-user constants are kept as one JSON string under a composite key and read back as a map or
 * as a SHA-256 checksum.
 */
package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.zalvovan.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static accessors over the shared preferences file "ZalvovanS.Auth". A null context makes
 * getters return null, except getSendLaunch, and makes setters do nothing.
 */
public class SessionDataManager {

    public static final String KEY_ATTRIBUTION_LAUNCH = "ZalvovanS.Launch";
    public static final String KEY_ATTROBUTION_AD_KEY = "ZalvovanS.Attribution.Adkey";
    public static final String KEY_CORE_VERSION = "ZalvovanS.CoreVersion";
    public static final String KEY_TRACKING_ID = "ZalvovanS.TrackingID";
    public static final String SETTING_FILENAME = "ZalvovanS.Auth";
    public static final String KEY_DEVICEKEY = "ZalvovanS.DeviceKey";
    public static final String KEY_CLIENT_IP = "ZalvovanS.ClientIP";
    public static final String KEY_COUNTRYCODE = "ZalvovanS.CountryCode";
    public static final String KEY_JOINED_COUNTRYCODE = "ZalvovanS.JoinedCountryCode";
    public static final String KEY_CITY = "ZalvovanS.City";
    public static final String KEY_PLAYER_ID = "ZalvovanS.PlayerID";
    public static final String KEY_REGION = "ZalvovanS.Region";
    public static final String KEY_WORLD = "ZalvovanS.World";

    static final String TAG = "SessionDataManager";
    /**
     * Set once by createPreference and never reset, so the file opened on first use serves the
     * whole process.
     */
    private static SharedPreferences preferences = null;
    
    private static final String TERMS_OF_SERVICE = "TERMS_OF_SERVICE";

    /**
     * The first call wins and later contexts are ignored; any context of the app opens the same
     * named file. A null context while the cache is still empty throws NullPointerException.
     */
    static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }
    
    public static String getAdKey(Context context) {
        if (context == null) {
            return null;
        }
        createPreference(context);
        return preferences.getString(KEY_ATTROBUTION_AD_KEY, null);
    }
    
    public static boolean getAgreeTermsOfService(Context context, String productCode) {
        // Uses the default preferences file, not "ZalvovanS.Auth". Any non-empty value under the
        // key counts as agreed.
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return !TextUtils.isEmpty(p.getString(TERMS_OF_SERVICE + productCode, null));
    }

    public static String getCity(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);
        return preferences.getString(KEY_CITY, null);
    }

    public static String getClientIP(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);
        return preferences.getString(KEY_CLIENT_IP, null);
    }

    public static String getCoreVersion(Context context) {
        if (context == null) {
            return null;
        }
        createPreference(context);
        return preferences.getString(KEY_CORE_VERSION, "4.0.0");
    }

    public static String getCountryCode(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);
        return preferences.getString(KEY_COUNTRYCODE, null);
    }

    public static String getDeviceKey(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);
        return preferences.getString(KEY_DEVICEKEY, null);
    }

    public static String getJoinedCountryCode(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);
        return preferences.getString(KEY_JOINED_COUNTRYCODE, null);
    }

    public static String getPlayerID(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);
        if (preferences.contains(KEY_PLAYER_ID)) {
            return preferences.getString(KEY_PLAYER_ID, null);
        }
        return null;
    }

    public static String getRegion(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);
        return preferences.getString(KEY_REGION, null);
    }

    /**
     * An unset flag reads as false, the opposite of the null-context result.
     */
    public static boolean getSendLaunch(Context context) {
        if (context == null) {
            return true;
        }
        
        createPreference(context);
        return preferences.getBoolean(KEY_ATTRIBUTION_LAUNCH, false);
    }
    
    public static String getTrackingID(Context context) {
        if (context == null) {
            return null;
        }
        createPreference(context);
        return preferences.getString(KEY_TRACKING_ID, null);
    }

    public static String getWorld(Context context) {
        if (context == null) {
            return null;
        }
        
        createPreference(context);
        return preferences.getString(KEY_WORLD, null);
    }

    /**
     * Hashes the same stored string that loadConstants parses. When nothing is stored, the empty
     * default is hashed, so a 64-character hex string comes back rather than null.
     */
    public static String loadChecksum(Context context, String pkgName, String userCode, String userUUID) {
        return makeChecksum(loadConstantsJSONString(context, pkgName, userCode, userUUID));
    }

	/**
	 * Expects a JSON array of objects with "key" and "value". Elements with a missing or empty key
	 * are skipped, a missing value becomes "", and a repeated key keeps its last value. Example:
	 * [{"key":"a","value":"1"},{"value":"2"},{"key":"a","value":"3"}] yields {a=3}.
	 */
	public static Map<String, String> loadConstants(Context context, String pkgName, String userCode, String userUUID) {
        // There is no null-context guard, so the context must be non-null until the preferences
        // are cached.
        createPreference(context);
        Map<String, String> map = new HashMap<>();
        String jsonConstantsString = loadConstantsJSONString(context, pkgName, userCode, userUUID);

		if(TextUtils.isEmpty(jsonConstantsString)) {
            return map;
        }

        // Malformed text or a non-object element throws and stops the loop; the stack trace is
        // printed and entries read before the failure are still returned.
        try {
            JSONArray jsonArray = new JSONArray(jsonConstantsString);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String key = jsonObject.optString("key", "");
				if (key.length() == 0) {
					continue;
				}
				// optString converts non-string values to text, so "value": 5 is stored as "5".
				String value = jsonObject.optString("value", "");
				map.put(key, value);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	    
		return map;
	}

    /**
     * The key is pkgName, userCode and userUUID joined with no separator, and it must match what
     * saveConstants wrote; a null part contributes the text "null". A missing entry yields the
     * empty string.
     */
    private static String loadConstantsJSONString(Context context, String pkgName, String userCode, String userUUID) {
        createPreference(context);
        return preferences.getString(pkgName + userCode + userUUID, "");
    }

    // Lower-case hex SHA-256 of the data with a fixed suffix appended.
    private static String makeChecksum(String data) {
        String input = data + "CheckSumGenerate";
        byte digest[];
        try {
            // Both catch blocks return null; SHA-256 and UTF-8 are required on every Java
            // platform, so the digest normally succeeds.
            digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        StringBuffer hexBuffer = new StringBuffer();
        int i = 0;
        while (i < digest.length)  {
            // Adding 256 puts each byte into 256..511, whose base-16 form always has three digits
            // starting with 1; dropping that digit leaves two zero-padded digits. Example: byte
            // 0x0a gives 266, "10a", then "0a"; byte -1 gives 511, "1ff", then "ff".
            hexBuffer.append(Integer.toString((digest[i] & 0xff) + 256, 16).substring(1));
            i++;
        }
        return hexBuffer.toString();
    }

    /**
     * Replaces any earlier JSON under the same composite key; passing null jsonData removes the
     * entry instead.
     */
    public static void saveConstants(Context context, String pkgName, String userCode, String userUUID, String jsonData) {
        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(pkgName + userCode + userUUID, jsonData);
        editor.commit();
    }
    
    public static void setAdKey(Context context, String adKey) {
        if (context == null) {
            return;
        }
        createPreference(context);
        
        SharedPreferences.Editor editor = preferences.edit();
        // Empty or null input removes the key, so getAdKey returns null afterwards.
        if (TextUtils.isEmpty(adKey)) {
            editor.remove(KEY_ATTROBUTION_AD_KEY);
        } else {
            editor.putString(KEY_ATTROBUTION_AD_KEY, adKey);
        }
        editor.commit();
    }

    /**
     * Writes to the default preferences file, the same one getAgreeTermsOfService reads, and has
     * no null-context guard.
     */
    public static void setAgreeTermsOfService(Context context, String productCode) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = p.edit();
        e.putString(TERMS_OF_SERVICE + productCode, "TRUE");
        e.commit();
    }

    public static void setCity(Context context, String source) {
        if (context == null) {
            return;
        }

        // Empty input is ignored, so this method can replace a stored city but never clear it.
        if(TextUtils.isEmpty(source)) {
            return;
        }

        createPreference(context);
        // The editor opens before the A1 check; an early return drops it uncommitted.
        SharedPreferences.Editor editor = preferences.edit();
        // "A1" does not overwrite an already stored city
        if (source.equalsIgnoreCase("A1")) {
            // Example: with a city stored, "a1" is rejected because case is ignored; with nothing
            // stored, "A1" is written like any other value.
            String city = preferences.getString(KEY_CITY, null);
            if (!TextUtils.isEmpty(city)) {
                Log.w(TAG, "city is A1. keep " + city);
                return;
            }
        }
        editor.putString(KEY_CITY, source);
        editor.commit();
    }

    public static void setClientIP(Context context, String source) {
        if (context == null) {
            return;
        }

        // Empty input is ignored; the stored IP stays until a non-empty value replaces it.
        if(TextUtils.isEmpty(source)) {
            return;
        }

        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_CLIENT_IP, source);
        editor.commit();
    }

    public static void setCoreVersion(Context context, String coreVersion) {
        if (context == null) {
            return;
        }

        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Empty input removes the key, after which getCoreVersion falls back to "4.0.0".
        if (TextUtils.isEmpty(coreVersion)) {
            editor.remove(KEY_CORE_VERSION);
        } else {
            editor.putString(KEY_CORE_VERSION, coreVersion);
        }
        editor.commit();
    }

    public static void setCountryCode(Context context, String source) {
        if (context == null) {
            return;
        }

        if(TextUtils.isEmpty(source)) {
            return;
        }

        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // "A1" does not overwrite an already stored country code
        if (source.equalsIgnoreCase("A1")) {
            String countryCode = preferences.getString(KEY_COUNTRYCODE, null);
            if (!TextUtils.isEmpty(countryCode)) {
                Log.w(TAG, "countryCode is A1. keep " + countryCode);
                return;
            }
        }
        // As with the city, "A1" reaches this write only when no country code is stored yet.
        editor.putString(KEY_COUNTRYCODE, source);
        editor.commit();
    }

    public static void setDeviceKey(Context context, String deviceKey) {
        if (context == null) {
            return;
        }

        // Empty input is ignored, so a stored device key can only be replaced, not cleared.
        if(TextUtils.isEmpty(deviceKey)) {
            return;
        }

        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_DEVICEKEY, deviceKey);
        editor.commit();
    }

    public static void setJoinedCountryCode(Context context, String source) {
        if (context == null) {
            return;
        }

        // Unlike setCountryCode there is no empty check: an empty string is stored as is, and null
        // removes the key.
        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_JOINED_COUNTRYCODE, source);
        editor.commit();
    }

    public static void setPlayerID(Context context, String source) {
        if (context == null) {
            return;
        }

        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Empty input removes the key, so getPlayerID returns null afterwards.
        if (TextUtils.isEmpty(source)) {
            editor.remove(KEY_PLAYER_ID);
        } else {
            editor.putString(KEY_PLAYER_ID, source);
        }
        editor.commit();
    }

    public static void setRegion(Context context, String source) {
        if (context == null) {
            return;
        }

        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Empty input removes the region; either path logs at verbose level before the commit.
        if (TextUtils.isEmpty(source)) {
            editor.remove(KEY_REGION);
            Log.v(TAG, "region is removed");
        } else {
            editor.putString(KEY_REGION, source);
            Log.v(TAG, "region was set : " + source);
        }
        editor.commit();
    }
    
    public static void setSendLaunch(Context context, boolean state) {
        if (context == null) {
            return;
        }

        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // With a null context nothing is written, and getSendLaunch(null) reports true regardless.
        editor.putBoolean(KEY_ATTRIBUTION_LAUNCH, state);
        editor.commit();
    }
    
    public static void setTrackingID(Context context, String trackingId) {
        if (context == null) {
            return;
        }
        // Empty input is ignored, so a stored tracking id can only be replaced.
        if (TextUtils.isEmpty(trackingId)) {
            return;
        }
        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_TRACKING_ID, trackingId);
        editor.commit();
    }
    
    public static void setWorld(Context context, String source) {
        if (context == null) {
            return;
        }
        
        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Same rule as setRegion: empty input removes the world, and a non-empty value is stored
        // and logged.
        if (TextUtils.isEmpty(source)) {
            editor.remove(KEY_WORLD);
            Log.v(TAG, "world is removed");
        } else {
            editor.putString(KEY_WORLD, source);
            Log.v(TAG, "world was set : " + source);
        }
        editor.commit();
    }
}
