/*
 * Sends a pair of log-context values, one game and one platform, or a single one of them, as a
 * JSON POST to the configured log-context endpoint, and reports the outcome for each side through
 * OnSendListener. Each request is wrapped in a Runnable and handed to LogThread, and the response
 * is handled in a NetworkHelper callback. On success the reply carries encrypted keys, which are
 * decrypted with an IV and key chosen by the reply's postfix. Error codes can cause a side to be
 * re-sent through the single-value send, but only while CommonLogManager still holds the same key.
 * All attempts share one counter.
 */
package com.zalvovan.log.impl;

import android.text.TextUtils;
import android.util.Base64;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.NetworkHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class LogContextSender {
    private static final String TAG = LogContextSender.class.getSimpleName();

    /**
     * Callbacks are made per side, so one send can produce one game callback and one platform
     * callback, possibly at different times when one side is retried. The success callbacks
     * receive the decrypted key from the reply, which may be "" when the reply's field was empty.
     */
    public interface OnSendListener {
        void onSuccessGame(String logContext);
        void onSuccessPlatform(String logContext);
        void onFailureGame();
        void onFailurePlatform();
    }

    /**
     * Attempt counter shared by both send methods, on every path of this instance. It is only ever
     * incremented, so runs numbered 0, 1 and 2 go to the network, and the fourth run and every
     * later one reports failure at once. This limit also applies to fresh calls made after earlier
     * sends have finished.
     */
    private int count = 0;
    /**
     * Read when each callback fires, not when send is called. While it is null, every outcome is
     * silently dropped.
     */
    private OnSendListener onSendListener;

    /**
     * Decrypts a Base64 AES/CBC/PKCS5Padding value with a Base64 key and IV. Returns "" for an
     * empty value and null for any caught failure.
     */
    private String decrypt(String iv, String key, String value) {
        // Only a null result counts as a failure at the callers, so an empty encrypted field is
        // reported as success with "".
        if (TextUtils.isEmpty(value)) {
            return "";
        }

        try {
            // A malformed Base64 string throws IllegalArgumentException, which is caught below and
            // turns into a null result.
            byte[] valueByteArray = Base64.decode(value, Base64.DEFAULT);
            byte[] keyByteArray = Base64.decode(key, Base64.DEFAULT);
            byte[] ivByteArray = Base64.decode(iv, Base64.DEFAULT);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The decoded key must be 16, 24 or 32 bytes and the IV 16 bytes, otherwise init
            // throws and the method returns null.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyByteArray, "AES"), new IvParameterSpec(ivByteArray));

            // A wrong key or IV usually shows up here as BadPaddingException rather than at init.
            byte[] result = cipher.doFinal(valueByteArray);
            // The bytes are decoded with the platform default charset.
            return new String(result);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        // Reached only through one of the catch blocks above.
        Log.w(TAG, "decrypt failure.");
        return null;
    }

    /**
     * Queues one attempt to send both values together. The outcome arrives later through the
     * listener, never as a return value.
     */
    public void send(final String gameLogContextKey, final String platformLogContextKey, final JSONObject gameLogContextValue, final JSONObject platformLogContextValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "retry count : " + count);
                // Worked example with count at 0: runs one to three log 0, 1 and 2 and proceed,
                // then the fourth run logs 3 and fails both sides without a request.
                if (count > 2) {
                    if (onSendListener != null) {
                        onSendListener.onFailureGame();
                        onSendListener.onFailurePlatform();
                    }
                    return;
                }
                // Incremented before the request is built, so an attempt that fails during JSON
                // building still uses up one of the three runs.
                count++;

                // A non-empty base URL gets the pair endpoint appended. Null or empty is not
                // appended, because TextUtils.isEmpty is true for both, and null is then replaced
                // by "". The request is still executed with the empty URL.
                String url = LogConfiguration.getLogContextUrl();
                if (!TextUtils.isEmpty(url)) {
                    url += "/logcontext";
                }

                if (url == null) {
                    url = "";
                }

                // sdkVersion plus both keys and both JSON values form the request body.
                JSONObject params = new JSONObject();
                try {
                    params.put("sdkVersion", Configuration.getMajorVersion());
                    params.put("logContextGameKey", gameLogContextKey);
                    params.put("logContextGameValue", gameLogContextValue);
                    params.put("logContextPlatformKey", platformLogContextKey);
                    params.put("logContextPlatformValue", platformLogContextValue);
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (onSendListener != null) {
                        onSendListener.onFailureGame();
                        onSendListener.onFailurePlatform();
                    }
                    return;
                }
                // NetworkHelper's own retry count, multiplier and 5-second timeout act inside a
                // single attempt and are separate from the count field.
                NetworkHelper<String> networkHelper = new NetworkHelper<>(url, "POST", NetworkHelper.getCONVERTER_STRING());
                networkHelper.setRequestQueueTag("Log");
                networkHelper.setRetryCount(2);
                networkHelper.setRetryMultiplier(2);
                networkHelper.setTimeoutSecond(5);
                networkHelper.addHeader("Content-type", "application/json");
                networkHelper.execute(params, new Function2<Result, String, Unit>() {
                    @Override
                    public Unit invoke(Result result, String response) {
                        // A transport-level failure fails both sides without reading the body.
                        if (result.isSuccess()) {
                            Log.d(TAG, "response: " + response);

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // A missing or non-integer resultCode, postfix or key field throws
                                // JSONException, which the outer catch turns into failure of both
                                // sides.
                                int resultCode = jsonObject.getInt("resultCode");
                                if (resultCode == 1) { // success
                                    // postfix selects which IV and key LogConfiguration supplies.
                                    // If either comes back empty, both sides fail before anything
                                    // is decrypted.
                                    int postfix = jsonObject.getInt("postfix");
                                    String iv = LogConfiguration.getIV(postfix);
                                    if (TextUtils.isEmpty(iv)) {
                                        if (onSendListener != null) {
                                            onSendListener.onFailureGame();
                                            onSendListener.onFailurePlatform();
                                        }
                                        return null;
                                    }
                                    String key = LogConfiguration.getKey(postfix);
                                    if (TextUtils.isEmpty(key)) {
                                        if (onSendListener != null) {
                                            onSendListener.onFailureGame();
                                            onSendListener.onFailurePlatform();
                                        }
                                        return null;
                                    }

                                    String logContextPlatformKey = jsonObject.getString("logContextPlatformKey");
                                    String logContextGameKey = jsonObject.getString("logContextGameKey");

                                    // A decrypt failure yields null, which is reported as a
                                    // failure for that side.
                                    String game = decrypt(iv, key, logContextGameKey);
                                    String platform = decrypt(iv, key, logContextPlatformKey);
                                    // The game and platform results are reported independently, so
                                    // one side can succeed while the other fails.
                                    if (onSendListener != null) {
                                        if (game != null) {
                                            onSendListener.onSuccessGame(game);
                                        } else {
                                            onSendListener.onFailureGame();
                                        }
                                        if (platform != null) {
                                            onSendListener.onSuccessPlatform(platform);
                                        } else {
                                            onSendListener.onFailurePlatform();
                                        }
                                    }
                                } else if (resultCode == -1) { // platform error
                                    // The game side is decrypted and reported now, while the
                                    // platform side is left for a retry.
                                    int postfix = jsonObject.getInt("postfix");

                                    String iv = LogConfiguration.getIV(postfix);
                                    if (TextUtils.isEmpty(iv)) {
                                        if (onSendListener != null) {
                                            onSendListener.onFailureGame();
                                            onSendListener.onFailurePlatform();
                                        }
                                        return null;
                                    }
                                    String key = LogConfiguration.getKey(postfix);
                                    if (TextUtils.isEmpty(key)) {
                                        if (onSendListener != null) {
                                            onSendListener.onFailureGame();
                                            onSendListener.onFailurePlatform();
                                        }
                                        return null;
                                    }

                                    String logContextGameKey = jsonObject.getString("logContextGameKey");
                                    String game = decrypt(iv, key, logContextGameKey);
                                    if (onSendListener != null) {
                                        if (game != null) {
                                            onSendListener.onSuccessGame(game);
                                        } else {
                                            onSendListener.onFailureGame();
                                        }
                                    }

                                    // The platform value is re-sent alone only if the key sent is
                                    // still the current one in CommonLogManager. A key that has
                                    // since changed is reported as a platform failure instead of
                                    // being retried.
                                    String lastPlatformLogContextKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                                    if (platformLogContextKey.equals(lastPlatformLogContextKey)) {
                                        send(false, lastPlatformLogContextKey, platformLogContextValue);
                                    } else {
                                        if (onSendListener != null) {
                                            onSendListener.onFailurePlatform();
                                        }
                                    }
                                } else if (resultCode == -2) { // game error
                                    // Mirror of the -1 case: platform is decrypted and reported
                                    // now, and game is retried only while its key is unchanged.
                                    int postfix = jsonObject.getInt("postfix");

                                    String iv = LogConfiguration.getIV(postfix);
                                    if (TextUtils.isEmpty(iv)) {
                                        if (onSendListener != null) {
                                            onSendListener.onFailureGame();
                                            onSendListener.onFailurePlatform();
                                        }
                                        return null;
                                    }
                                    String key = LogConfiguration.getKey(postfix);
                                    if (TextUtils.isEmpty(key)) {
                                        if (onSendListener != null) {
                                            onSendListener.onFailureGame();
                                            onSendListener.onFailurePlatform();
                                        }
                                        return null;
                                    }

                                    String logContextPlatformKey = jsonObject.getString("logContextPlatformKey");
                                    String platform = decrypt(iv, key, logContextPlatformKey);
                                    if (onSendListener != null) {
                                        if (platform != null) {
                                            onSendListener.onSuccessPlatform(platform);
                                        } else {
                                            onSendListener.onFailurePlatform();
                                        }
                                    }

                                    String lastGameLogContextKey = CommonLogManager.getInstance().getGameLogContextKey();
                                    if (gameLogContextKey.equals(lastGameLogContextKey)) {
                                        send(true, lastGameLogContextKey, gameLogContextValue);
                                    } else {
                                        if (onSendListener != null) {
                                            onSendListener.onFailureGame();
                                        }
                                    }
                                } else if (resultCode == -3 || resultCode == -5) { // all error
                                    // No decryption happens here. When both keys are still
                                    // current, the pair is re-queued through this same method.
                                    // Otherwise each side whose key changed fails, and a side
                                    // whose key is still current is re-sent alone.
                                    String lastGameLogContextKey = CommonLogManager.getInstance().getGameLogContextKey();
                                    if (gameLogContextKey.equals(lastGameLogContextKey)) {
                                        String lastPlatformLogContextKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                                        if (platformLogContextKey.equals(lastPlatformLogContextKey)) {
                                            send(lastGameLogContextKey, lastPlatformLogContextKey, gameLogContextValue, platformLogContextValue);
                                        } else {
                                            if (onSendListener != null) {
                                                onSendListener.onFailurePlatform();
                                            }
                                            // Game is still current while platform is stale, so
                                            // platform fails now and game is retried on its own.
                                            send(true, lastGameLogContextKey, gameLogContextValue);
                                        }
                                    } else {
                                        // Game is stale, so it fails here, and platform is then
                                        // checked separately.
                                        if (onSendListener != null) {
                                            onSendListener.onFailureGame();
                                        }

                                        String lastPlatformLogContextKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                                        if (platformLogContextKey.equals(lastPlatformLogContextKey)) {
                                            send(false, lastPlatformLogContextKey, platformLogContextValue);
                                        } else {
                                            if (onSendListener != null) {
                                                onSendListener.onFailurePlatform();
                                            }
                                        }
                                    }
                                } else { // failure
                                    // Any other resultCode, including -4, fails both sides.
                                    if (onSendListener != null) {
                                        onSendListener.onFailureGame();
                                        onSendListener.onFailurePlatform();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (onSendListener != null) {
                                    onSendListener.onFailureGame();
                                    onSendListener.onFailurePlatform();
                                }
                            }
                        } else {
                            if (onSendListener != null) {
                                onSendListener.onFailureGame();
                                onSendListener.onFailurePlatform();
                            }
                        }
                        return null;
                    }
                });
            }
        };
        // Nothing is sent on the calling thread. The attempt, including the count check, runs when
        // LogThread executes the runnable.
        LogThread.getInstance().put(runnable);
    }

    /**
     * Queues one attempt for a single value, with isGameLogContext choosing which listener
     * callbacks report it. The pair method also uses this for per-side retries, so those retries
     * consume the same count.
     */
    public void send(final boolean isGameLogContext, final String logContextKey, final JSONObject logContextValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "retry count : " + count);
                // Only the side named by isGameLogContext is failed, so the other side's callbacks
                // are never touched from here.
                if (count > 2) {
                    if (onSendListener != null) {
                        if (isGameLogContext) {
                            onSendListener.onFailureGame();
                        } else {
                            onSendListener.onFailurePlatform();
                        }
                    }
                    return;
                }
                count++;

                // Same URL rules as the pair send, but with the single-value endpoint appended.
                String url = LogConfiguration.getLogContextUrl();
                if (!TextUtils.isEmpty(url)) {
                    url += "/logcontextOne";
                }

                if (url == null) {
                    url = "";
                }

                JSONObject params = new JSONObject();
                try {
                    params.put("sdkVersion", Configuration.getMajorVersion());
                    params.put("logContextKey", logContextKey);
                    params.put("logContextValue", logContextValue);
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (onSendListener != null) {
                        if (isGameLogContext) {
                            onSendListener.onFailureGame();
                        } else {
                            onSendListener.onFailurePlatform();
                        }
                    }
                    return;
                }
                // Same network settings and header as the pair request.
                NetworkHelper<String> networkHelper = new NetworkHelper<>(url, "POST", NetworkHelper.Companion.getCONVERTER_STRING());
                networkHelper.setRequestQueueTag("Log");
                networkHelper.setRetryCount(2);
                networkHelper.setRetryMultiplier(2);
                networkHelper.setTimeoutSecond(5);
                networkHelper.addHeader("Content-type", "application/json");
                networkHelper.execute(params, new Function2<Result, String, Unit>() {
                    @Override
                    public Unit invoke(Result result, String response) {
                        if (result.isSuccess()) {
                            Log.d(TAG, "response: " + response);

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int resultCode = jsonObject.getInt("resultCode");
                                if (resultCode == 1) { // success
                                    // Inside this branch the local logContextKey declared below
                                    // shadows the parameter. From that declaration on, the name
                                    // means the decrypted reply value, while in the -4/-5 branch
                                    // it still means the key that was sent.
                                    int postfix = jsonObject.getInt("postfix");
                                    String iv = LogConfiguration.getIV(postfix);
                                    if (TextUtils.isEmpty(iv)) {
                                        if (onSendListener != null) {
                                            if (isGameLogContext) {
                                                onSendListener.onFailureGame();
                                            } else {
                                                onSendListener.onFailurePlatform();
                                            }
                                        }
                                        return null;
                                    }
                                    String key = LogConfiguration.getKey(postfix);
                                    if (TextUtils.isEmpty(key)) {
                                        if (onSendListener != null) {
                                            if (isGameLogContext) {
                                                onSendListener.onFailureGame();
                                            } else {
                                                onSendListener.onFailurePlatform();
                                            }
                                        }
                                        return null;
                                    }

                                    String encodeLogContextKey = jsonObject.getString("logContextKey");
                                    // A null result from decrypt fails this side. Any string,
                                    // including "", is passed to the matching success callback.
                                    String logContextKey = decrypt(iv, key, encodeLogContextKey);
                                    if (onSendListener != null) {
                                        if (logContextKey == null) {
                                            if (isGameLogContext) {
                                                onSendListener.onFailureGame();
                                            } else {
                                                onSendListener.onFailurePlatform();
                                            }
                                        } else if (isGameLogContext) {
                                            onSendListener.onSuccessGame(logContextKey);
                                        } else {
                                            onSendListener.onSuccessPlatform(logContextKey);
                                        }
                                    }
                                } else if (resultCode == -4 || resultCode == -5) {
                                    // The same value is re-queued only while the sent key still
                                    // matches CommonLogManager's current key for this side. Each
                                    // re-queue costs one count, so at most three runs happen in
                                    // total.
                                    if (isGameLogContext) {
                                        String lastGameLogContextKey = CommonLogManager.getInstance().getGameLogContextKey();
                                        if (logContextKey.equals(lastGameLogContextKey)) {
                                            send(true, lastGameLogContextKey, logContextValue);
                                        } else {
                                            if (onSendListener != null) {
                                                onSendListener.onFailureGame();
                                            }
                                        }
                                    } else {
                                        String lastPlatformLogContextKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                                        if (logContextKey.equals(lastPlatformLogContextKey)) {
                                            send(false, lastPlatformLogContextKey, logContextValue);
                                        } else {
                                            if (onSendListener != null) {
                                                onSendListener.onFailurePlatform();
                                            }
                                        }
                                    }
                                } else { // failure
                                    // Any other resultCode, including -1 to -3, fails only this
                                    // side.
                                    if (onSendListener != null) {
                                        if (isGameLogContext) {
                                            onSendListener.onFailureGame();
                                        } else {
                                            onSendListener.onFailurePlatform();
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();

                                if (onSendListener != null) {
                                    if (isGameLogContext) {
                                        onSendListener.onFailureGame();
                                    } else {
                                        onSendListener.onFailurePlatform();
                                    }
                                }
                            }
                        } else {
                            if (onSendListener != null) {
                                if (isGameLogContext) {
                                    onSendListener.onFailureGame();
                                } else {
                                    onSendListener.onFailurePlatform();
                                }
                            }
                        }
                        return null;
                    }
                });
            }
        };
        LogThread.getInstance().put(runnable);
    }

    /**
     * Replaces any earlier listener. Callbacks from requests already in flight go to whichever
     * listener is set when they complete.
     */
    public void setOnSendListener(OnSendListener onSendListener) {
        this.onSendListener = onSendListener;
    }
}
