/*
 * Shows the age-confirmation (COPPA) flow, the buy-limit web page and the single and multiple
 * terms screens, answers asynchronous status queries through execute, and routes incoming deep
 * links. Static entry points log their arguments and forward to one lazily built instance, which
 * keeps the current age dialog, the execute listener and a flag for a COPPA show waiting on
 * session start. Per-player COPPA status, COPPA age, buy-limit level and its expiration are kept
 * in TosDataManager, refreshed from the server through TosNetwork, and read back when the server
 * cannot answer. Results go back either to a per-call TermsOfServiceEventListener or, for execute,
 * to the registered TermsOfServiceListener on the main thread. setLocation must run before the
 * location constants hold distinct values, and the COPPA flow waits for the session to be
 * initialized before it reads any status.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;

import com.zalvovan.Configuration;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.internal.util.WebViewBroadcast;
import com.zalvovan.uiview.tos.TosDataManager;
import com.zalvovan.uiview.tos.TosDeepLinkManager;
import com.zalvovan.uiview.tos.TosLog;
import com.zalvovan.uiview.tos.TosNetwork;
import com.zalvovan.uiview.tos.buylimit.BuyLimitContents;
import com.zalvovan.uiview.tos.coppa.ChildrenPrivacyProtectionAge;
import com.zalvovan.uiview.tos.coppa.CoppaEmailContents;
import com.zalvovan.uiview.tos.terms.MultipleTermsManager;
import com.zalvovan.uiview.tos.terms.SingleTermsManager;
import com.zalvovan.uiview.tos.terms.TermsDataManager;
import com.zalvovan.uiview.tos.terms.TermsOfServiceManager;
import com.zalvovan.util.Utils;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TermsOfService implements IUIView, IDeepLink {

  /**
   * Full class name, used as the tag for every log line written here.
   */
  private static final String TAG = TermsOfService.class.getName();

  /**
   * Logged when the singleton is built and compared with the stored version in isNewVersion, so
   * the new-version log is sent once after each change of this value.
   */
  public static final String VERSION = "4.7.1.2.1";

  /**
   * Set only by setLocation; show has no branch for this value, so passing it there reports
   * FAILED.
   */
  @Deprecated
  public static int TERMS_OF_SERVICE;

  /**
   * Set only by setLocation as base plus one; like TERMS_OF_SERVICE it has no branch in show.
   */
  @Deprecated
  public static int LOCATION_INFO;

  /**
   * Base plus two after setLocation. Until then all four location fields are 0, so show(0, ...)
   * takes the COPPA branch because it is tested first.
   */
  public static int COPPA;

  /**
   * Base plus three after setLocation; the only location that the "/show" deep link accepts.
   */
  public static int BUY_LIMIT;


  /**
   * The age dialog currently built by showCppAge. It is cleared when the dialog is dismissed,
   * blocks a second COPPA show while it is showing, and receives resume, stop and
   * configuration-change events.
   */
  private ChildrenPrivacyProtectionAge childrenPrivacyProtectionAge;
  /**
   * Only one execute listener is held; a later set replaces it and remove clears it.
   */
  private TermsOfServiceListener termsOfServiceListener;
  /**
   * True while a COPPA show sits in the session queue waiting for initialization; a second
   * first-time call made while it is set reports FAILED and resets it.
   */
  private boolean isAddedCOPPAView = false;

  /**
   * Bound to the main looper, so every runnable posted here runs on the UI thread whatever thread
   * posted it.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Starts true and is set to false the first time the reflective crash-report call fails; callers
   * check it first, so no further reports are attempted after that. Volatile so a write from a
   * callback thread is seen by every other thread.
   */
  private static volatile boolean containsCrashReportSDK = true;

  /**
   * Action codes accepted by execute; the same numbers come back as the action argument of
   * TermsOfServiceListener.onReceived.
   */
  public interface Action {
    int BUY_LIMIT_LEVEL = 1;
    int GET_COPPA_STATUS = 2;
    int GET_SINGLE_TERMS_STATUS = 3;
  }

  /**
   * Receives the outcome of execute later, with a map whose keys depend on the action:
   * "buyLimitLevel", "coppaStatus", or "resultCode", "resultMessage", "termsCode" and, on success,
   * "status".
   */
  public interface TermsOfServiceListener {
    int BUY_LIMIT_LEVEL = 1;
    int GET_COPPA_STATUS = 2;
    int GET_SINGLE_TERMS_STATUS = 3;
    void onReceived(int action, Map<String, Object> data);
  }

  /**
   * Internal callback for requestCoppaStatus; the status is -1 whenever the result is a failure.
   */
  interface RequestStatusListener {
    void onReceived(Result result, int coppaStatus);
  }

  /**
   * Internal callback for the buy-limit lookups; always called with a level, falling back to
   * SHOW_BUY_LIMIT or the cached value when the server cannot answer.
   */
  interface RequestBuyLimitLevelListener {
    void onReceived(int buyLimitLevel);
  }

  /**
   * Per-player COPPA states kept in TosDataManager and also sent by the server; doCoppa switches
   * on them and treats any other stored number as invalid.
   */
  interface COPPA_STATUS {
    int NONE = 1;
    int ADULT_AND_AGREED = 2;
    int CHILD_AND_NOT_CONFIRM = 3;
    int CHILD_AND_AGREED = 4;
    int CHILD_AND_PARENT_CANCELED = 5;
    int CHANNEL_LOAD_COMPLETED = 6;
    int CHILD_AGE_SELECTED = 7;
  }

  /**
   * Levels compared in requestBuyLimitLevel and showBuyLimit: -1 means the buy-limit page must be
   * shown, 0 ends the flow with no page, and any positive level is fetched from the server again.
   */
  interface BUY_LIMIT_STATUS {
    int SHOW_BUY_LIMIT = -1;
    int TWENTY_YEARS_OLD_OR_OLDER = 0;
    int UNDER_SIXTEEN_YEARS = 1;
    int SIXTEEN_YEARS_TO_TWENTY_YEARS = 2;
  }

  /**
   * Returns 1 when the request was accepted, -1 when a precondition failed and -999 for an unknown
   * action; the data itself arrives later through the registered TermsOfServiceListener, and is
   * dropped if none is set.
   */
  public static int execute(int action, Map<String, Object> data) {

    String logParams = "Parameters\n"
      + "action : " + action
      + ", map : " + data;

    com.zalvovan.Log.APICalled("int Profile.execute", logParams);
    com.zalvovan.Log.d(TAG, logParams);

    // The first call to getInstance loads the holder class, which builds the singleton and
    // registers its auth listener.
    int result = getInstance().executeInternal(action, data);

    String logReturn = "result : " + result;

    com.zalvovan.Log.d(TAG, logReturn);
    com.zalvovan.Log.APIReturn("int Profile.execute", logReturn);

    return result;
  }

  /**
   * Every accepted action answers on the main thread through responseExecute; the return value
   * only reports whether the request was started.
   */
  private int executeInternal(int action, Map<String, Object> data) {

    switch (action) {
      case Action.BUY_LIMIT_LEVEL: {
        // A buy-limit level is per signed-in player, so an empty game token rejects the call at
        // once instead of starting a lookup.
        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
          com.zalvovan.Log.w(TAG, "[BUY_LIMIT_LEVEL] Not be signIn");
          return -1;
        }
        // Starts the lookup from the main thread; the level it gives, such as -1 when the page
        // must be shown, is passed back under "buyLimitLevel".
        handler.post(new Runnable() {
          public void run() {
            requestBuyLimitLevel(new RequestBuyLimitLevelListener() {
              @Override
              public void onReceived(int buyLimitLevel) {
                Map<String, Object> map = new HashMap<>();
                map.put("buyLimitLevel", buyLimitLevel);
                responseExecute(Action.BUY_LIMIT_LEVEL, map);
              }
            });
          }
        });
      }
      return 1;
      case Action.GET_COPPA_STATUS: {
        // Reads the locally stored status only; no server call is made, so a player with no stored
        // record gets whatever TosDataManager returns for that case.
        handler.post(new Runnable() {
          public void run() {
            int coppaStatus = getCoppaStatus();
            Map<String, Object> map = new HashMap<>();
            map.put("coppaStatus", coppaStatus);
            responseExecute(Action.GET_COPPA_STATUS, map);
          }
        });
      }
      return 1;
      case Action.GET_SINGLE_TERMS_STATUS: {
        // termsCode may be any object, since toString is used; null or an empty string rejects the
        // call with -1.
        if (data == null || data.get("termsCode") == null) {
          com.zalvovan.Log.w(TAG, "[GET_TERMS_AGREEMENT] termsCode is null");
          return -1;
        }
        String termsCode = data.get("termsCode").toString();
        if (TextUtils.isEmpty(termsCode)) {
          com.zalvovan.Log.w(TAG, "[GET_TERMS_AGREEMENT] termsCode is empty");
          return -1;
        }
        // The agreement callback may run on another thread, so the map is built on the main
        // thread. "status" is added only when resultCode is 0: true becomes 1, false 0 and null 2;
        // for example (0, "ok") with isAgreed false yields status 0.
        TermsOfServiceManager.Companion.getAgreement(termsCode, new Function2<Pair<Integer, String>, Boolean, Unit>() {
          @Override
          public Unit invoke(final Pair<Integer, String> result, final Boolean isAgreed) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                int resultCode = result.getFirst();
                Map<String, Object> map = new HashMap<>();
                map.put("resultCode", resultCode);
                map.put("resultMessage", result.getSecond());
                map.put("termsCode", termsCode);
                if (resultCode == 0) {
                  map.put("status", isAgreed == null ? 2 : (isAgreed ? 1 : 0));
                }
                responseExecute(Action.GET_SINGLE_TERMS_STATUS, map);
              }
            });
            return null;
          }
        });
      }
      return 1;
      default:
        break;
    }
    // Reached only for an action that none of the cases above handles.
    return -999;
  }

  /**
   * Initialization-on-demand holder: the JVM builds the instance once, on first access to this
   * nested class, with class-loading giving the thread safety.
   */
  private static class TermsOfServiceHolder {
    static final TermsOfService instance = new TermsOfService();
  }

  /**
   * Private so that the holder is the only way to obtain an instance.
   */
  private TermsOfService() {

    Log.i(TAG, "[Plug-in Version] Terms of Service : " + VERSION);

    // When the auth data changes and the changed keys include "shownTermsOfService", the legacy
    // agreement record is removed; nothing happens while no application context is available yet.
    AuthDataManager.INSTANCE.addListener(new Function3<Set<String>, Map<String, ?>, Map<String, ?>, Unit>() {
      @Override
      public Unit invoke(Set<String> authkeys, Map<String, ?> data, Map<String, ?> userdata) {

        Context appContext = ActivityManager.getInstance().getApplicationContext();
        if (appContext == null) {
          return null;
        }

        if (authkeys.contains("shownTermsOfService")) {

          TermsDataManager.with(appContext).removeLegacyTermsAgreement();
          com.zalvovan.Log.d(TAG, "legacy termsofservice agreement removed");
        }
        return null;
      }
    });
  }

  /**
   * Only a case-insensitive "true" enables COPPA; a null, empty, "false" or any other value such
   * as "yes" disables it.
   */
  private boolean coppaEnable() {
    String useCoppa = SessionImpl.getInstance().getUrl("useCoppa");
    com.zalvovan.Log.v(TAG, "useCoppa : " + useCoppa);
    if (TextUtils.isEmpty(useCoppa)) {
      return false;
    }
    return (useCoppa.equalsIgnoreCase("true")) ? true : (useCoppa.equalsIgnoreCase("false")) ? false : false;
  }

  /**
   * Same parsing as coppaEnable for the "useBuyLimit" session value; package-private so other code
   * in this package can test it.
   */
  boolean buyLimitEnable() {
    String useBuyLimit = SessionImpl.getInstance().getUrl("useBuyLimit");
    com.zalvovan.Log.d(TAG, "useBuyLimit : " + useBuyLimit);
    if (TextUtils.isEmpty(useBuyLimit)) {
      return false;
    }
    return (useBuyLimit.equalsIgnoreCase("true")) ? true : (useBuyLimit.equalsIgnoreCase("false")) ? false : false;
  }

  public static TermsOfService getInstance() {
    return TermsOfServiceHolder.instance;
  }

  /**
   * Boxed arguments allow null to be passed through; the values are handed to
   * TermsOfServiceManager unchanged.
   */
  public static void setInitialPushAllow(Boolean isAllowNoticePush, Boolean isAllowGamePush,
                                         Boolean isAllowNightPush) {

    String logParam = "Parameters\n"
      + "isAllowNoticePush : " + isAllowNoticePush + ", isAllowGamePush : " + isAllowGamePush + ", isAllowNightPush : " + isAllowNightPush;

    com.zalvovan.Log.APICalled("void TermsOfService.setPushAllow()", logParam);
    com.zalvovan.Log.d(TAG, logParam);

    TermsOfServiceManager.Companion.setInitialPushAllow(isAllowNoticePush, isAllowGamePush, isAllowNightPush);
  }

  /**
   * Returns false and keeps the current listener when given null; otherwise replaces any listener
   * already set.
   */
  public static boolean setTermsOfServiceListener(TermsOfServiceListener tosListener) {

    String logParams = "Parameters\n"
      + "listener : " + tosListener;

    com.zalvovan.Log.APICalled("boolean TermsOfService.setTermsOfServiceListener()", logParams);

    boolean result = getInstance().setTermsOfServiceListenerInternal(tosListener);

    String logReturn = "result : " + result;

    com.zalvovan.Log.d(TAG, logReturn);
    com.zalvovan.Log.APIReturn("boolean TermsOfService.setTermsOfServiceListener()", logReturn);

    return result;
  }

  private boolean setTermsOfServiceListenerInternal(TermsOfServiceListener tosListener) {

    if (tosListener == null) {
      return false;
    }

    termsOfServiceListener = tosListener;
    com.zalvovan.Log.v(TAG, "TermsOfServiceListener was set : " + tosListener);

    return true;
  }

  /**
   * Returns false when no listener was set, true after clearing one.
   */
  public static boolean removeTermsOfServiceListener() {
    com.zalvovan.Log.APICalled("boolean TermsOfService.removeTermsOfServiceListener()", null);

    boolean result = getInstance().removeTermsOfServiceListenerInternal();

    String logReturn = "result : " + result;

    com.zalvovan.Log.d(TAG, logReturn);
    com.zalvovan.Log.APIReturn("boolean TermsOfService.removeTermsOfServiceListener()", logReturn);

    return result;
  }

  private boolean removeTermsOfServiceListenerInternal() {
    if (termsOfServiceListener == null) {
      return false;
    }

    termsOfServiceListener = null;
    com.zalvovan.Log.v(TAG, "TermsOfServiceListener removed");

    return true;
  }

  /**
   * The first check drops the result when no listener is set at call time; the second, inside the
   * posted runnable, covers a listener removed between the post and the run. Callers already on
   * the main thread get the callback on a later loop turn.
   */
  private void responseExecute(final int action, final Map<String, Object> map) {
    if (termsOfServiceListener == null) {
      com.zalvovan.Log.v(TAG, "'termsOfServiceListener' is null");
      return;
    }
    handler.post(new Runnable() {
      @Override
      public void run() {

        String callbackParams = "action : " + action + ", map " + map;
        com.zalvovan.Log.d(TAG, "onReceived_callback " + callbackParams);
        com.zalvovan.Log.APICallback("void TermsOfService.TermsOfServiceListener.onReceived()", callbackParams);

        // Read once into a local so the null check and the call use the same reference.
        TermsOfServiceListener listener = termsOfServiceListener;
        if (listener == null) {
          com.zalvovan.Log.v(TAG, "'termsOfServiceListener' is null");
          return;
        }
        listener.onReceived(action, map);
      }
    });
  }

  /**
   * Server code 200 passes resultData.state, 1000 is mapped to ADULT_AND_AGREED, any other code
   * gives a failure Result carrying that code with status -1, a JSON error gives another failure
   * Result, and a transport failure passes the original Result on; every failure reports status
   * -1.
   */
  private void requestCoppaStatus(final RequestStatusListener requestCoppaStatusListener) {
    TosNetwork.requestCoppaStatus(getCoppaUrl(),
      SessionImpl.getInstance().getPlayerID(),
      Configuration.getGameCode(),
      new HttpAsyncTask.HttpAsyncTaskListener() {
        @Override
        public void onReceive(Result result, String response) {

          if (result.isSuccess()) {

            try {
              JSONObject json = new JSONObject(response);
              int resultCode = json.getInt("resultCode");

              if (resultCode == 200) {
                JSONObject resultData = json.getJSONObject("resultData");

                int state = resultData.getInt("state");
                requestCoppaStatusListener.onReceived(result, state);

              } else if (resultCode == 1000) {
                // The listener receives the transport result here, so callers see a success with
                // ADULT_AND_AGREED.
                requestCoppaStatusListener.onReceived(result, COPPA_STATUS.ADULT_AND_AGREED);

              } else {
                String message = "[COPPA] Request status fail : " + resultCode;
                com.zalvovan.Log.w(TAG, message);

                if (containsCrashReportSDK) {
                  reportPlatformLogAtCrashReport(message, -5103003);
                }
                // A new failure Result replaces the successful transport result so that callers
                // testing isSuccess treat an unknown server code as a failure.
                Result notFound = new Result(65538, resultCode, message);
                requestCoppaStatusListener.onReceived(notFound, -1);
              }

            } catch (JSONException e) {
              e.printStackTrace();
              reportHandledException(e);
              // A body that is not JSON, or lacks "resultCode", "resultData" or "state", ends
              // here.
              Result fail = new Result(196613, "");
              requestCoppaStatusListener.onReceived(fail, -1);
            }

          } else {
            String message = "[COPPA] Request status fail : " + result;
            com.zalvovan.Log.w(TAG, message);

            if (containsCrashReportSDK) {
              reportPlatformLogAtCrashReport(message, -5103003);
            }
            requestCoppaStatusListener.onReceived(result, -1);
          }
        }
      });
  }

  /**
   * Disabled feature and non-target country both answer 0 without any request. A cached level
   * below 0 answers -1 and a cached 0 answers 0; the marker -10 or any positive cached level, such
   * as 2, goes to the server.
   */
  private void requestBuyLimitLevel(final RequestBuyLimitLevelListener requestBuyLimitLevelListener) {

    // The context and player id key the cache reads; the player id is read before the checks so
    // every branch uses the same one.
    final Context appContext = ActivityManager.getInstance().getApplicationContext();
    final String playerId = SessionImpl.getInstance().getPlayerID();

    if (!buyLimitEnable()) {
      String message = "[BUYLIMIT] Disabled";
      com.zalvovan.Log.w(TAG, message);
      if (containsCrashReportSDK) {
        reportPlatformLogAtCrashReport(message, -5104002);
      }
      requestBuyLimitLevelListener.onReceived(BUY_LIMIT_STATUS.TWENTY_YEARS_OLD_OR_OLDER);
      return;
    }

    if (!isBuyLimitTargetCountry()) {
      String message = "[BUYLIMIT] Not target country : "
        + SessionImpl.getInstance().getJoinedCountryCode();
      com.zalvovan.Log.w(TAG, message);
      if (containsCrashReportSDK) {
        reportPlatformLogAtCrashReport(message, -5104003);
      }
      requestBuyLimitLevelListener.onReceived(BUY_LIMIT_STATUS.TWENTY_YEARS_OLD_OR_OLDER);
      return;
    }

    // -10 is the marker written by onUpdatedSession to force a server fetch.
    int savedBuyLimitLevel = TosDataManager.getBuyLimitLevel(appContext, playerId);

    com.zalvovan.Log.d(TAG, "saved BuyLimitLevel : " + savedBuyLimitLevel);

    if (savedBuyLimitLevel != -10) {

      if (savedBuyLimitLevel < 0) {

        requestBuyLimitLevelListener.onReceived(BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
        return;

      } else if (savedBuyLimitLevel == 0) {

        requestBuyLimitLevelListener.onReceived(BUY_LIMIT_STATUS.TWENTY_YEARS_OLD_OR_OLDER);
        return;
      }
    }

    requestBuyLimitLevelFormServer(requestBuyLimitLevelListener);
  }

  /**
   * On server code 200 the level and expiration are saved and returned; on 1000 SHOW_BUY_LIMIT is
   * saved with expiration -1. Any other code, a JSON error or a transport failure falls through to
   * the cached fallback at the end of the callback.
   */
  private void requestBuyLimitLevelFormServer(final RequestBuyLimitLevelListener requestBuyLimitLevelListener) {

    final Context appContext = ActivityManager.getInstance().getApplicationContext();
    final String playerId = SessionImpl.getInstance().getPlayerID();

    TosNetwork.requestBuyLimitLevel(getBuyLimitUrl(), playerId,
      Configuration.getGameCode(), new HttpAsyncTask.HttpAsyncTaskListener() {
        @Override
        public void onReceive(Result result, String body) {

          if (result.isSuccess()) {
            try {
              JSONObject jsonObject = new JSONObject(body);
              int resultCode = jsonObject.getInt("resultCode");

              if (resultCode == 200) {
                JSONObject resultDataObject = jsonObject.getJSONObject("resultData");

                int userLevel = resultDataObject.getInt("userLevel");
                long expire = resultDataObject.getLong("expiration");

                // Saved before the listener runs, so a listener that reads the cache sees the new
                // level.
                TosDataManager.setBuyLimitLevel(appContext, playerId, userLevel);
                TosDataManager.setBuyLimitExpire(appContext, playerId, expire);

                requestBuyLimitLevelListener.onReceived(userLevel);
                // Success paths return here so the cached fallback below runs only after a
                // failure.
                return;

              } else if (resultCode == 1000) {

                TosDataManager.setBuyLimitLevel(appContext, playerId, BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
                TosDataManager.setBuyLimitExpire(appContext, playerId, -1);

                requestBuyLimitLevelListener.onReceived(BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
                return;

              } else {
                String message = "[BUYLIMIT] Request level fail : " + resultCode;
                com.zalvovan.Log.w(TAG, message);

                if (containsCrashReportSDK) {
                  reportPlatformLogAtCrashReport(message, -5104008);
                }
              }

            } catch (JSONException e) {
              e.printStackTrace();
              reportHandledException(e);
            }

          } else {
            String message = "[BUYLIMIT] Request level fail : " + result;
            com.zalvovan.Log.w(TAG, message);

            if (containsCrashReportSDK) {
              reportPlatformLogAtCrashReport(message, -5104008);
            }
          }

          // Fallback after a failed request: a stored expiration that is not negative and not yet
          // past Utils.getCurrentTimeMillis() keeps the cached level; anything else resets the
          // cache.
          long expiresAt = TosDataManager.getBuyLimitExpire(appContext, playerId);

          // For example, after onUpdatedSession stored expiration -1 and the request then failed,
          // expiresAt is -1, so the else branch stores and returns SHOW_BUY_LIMIT.
          if (expiresAt >= 0 && expiresAt >= Utils.getCurrentTimeMillis()) {

            int buyLimitLevel = TosDataManager.getBuyLimitLevel(appContext, playerId);

            com.zalvovan.Log.d(TAG, "Not Expired : " + buyLimitLevel);
            requestBuyLimitLevelListener.onReceived(buyLimitLevel);

          } else {

            com.zalvovan.Log.d(TAG, "Expired : " + expiresAt);

            TosDataManager.setBuyLimitLevel(appContext, playerId, BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
            TosDataManager.setBuyLimitExpire(appContext, playerId, -1);

            requestBuyLimitLevelListener.onReceived(BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
          }
        }
      });
  }

  /**
   * Dispatches on the location fields set by setLocation; a missing activity or any location other
   * than COPPA or BUY_LIMIT reports FAILED to the listener, which may be null.
   */
  public static void show(int location, TermsOfServiceEventListener listener) {

    String logParams = "Parameters\n"
      + "location : " + location;

    com.zalvovan.Log.APICalled("void TermsOfService.show()", logParams);
    com.zalvovan.Log.d(TAG, logParams);

    Activity activity = ActivityManager.getInstance().getActivity();
    if (activity == null) {
      com.zalvovan.Log.e(TAG, "Activity is null");

      if (listener != null) {
        listener.onEvent(TermsOfServiceState.FAILED);
      }
      return;
    }

    TermsOfService service = getInstance();

    if (location == COPPA) {
      // false marks this as a first attempt rather than a retry from the session queue.
      service.showCoppa(listener, false);

    } else if (location == BUY_LIMIT) {

      service.showBuyLimit(listener);

    } else {
      com.zalvovan.Log.e(TAG, "Location is not defined.");

      if (listener != null) {
        listener.onEvent(TermsOfServiceState.FAILED);
      }
      return;
    }
  }

  /**
   * Shows the multiple-terms screen; no activity or argument check is made here.
   */
  public static void show(TermsListener listener) {
    com.zalvovan.Log.APICalled("void TermsOfService.show()", null);

    MultipleTermsManager.show(listener);
  }

  /**
   * Shows one terms document by code, handled entirely by SingleTermsManager.
   */
  public static void show(String termsCode, TermsListener listener) {

    String logParams = "Parameters\n"
      + "termsCode : " + termsCode;

    com.zalvovan.Log.APICalled("void TermsOfService.show()", logParams);
    com.zalvovan.Log.d(TAG, logParams);

    SingleTermsManager.show(termsCode, listener);
  }

  /**
   * Entry to the COPPA flow; isRetry is true only when the call comes from the runnable queued on
   * the session. A showing age dialog rejects the call, and a session that is not yet ready causes
   * a retry to be queued instead of reading the status.
   */
  private void showCoppa(final TermsOfServiceEventListener listener, final boolean isRetry) {

    final Activity activity = ActivityManager.getInstance().getActivity();
    if (activity == null) {
      com.zalvovan.Log.e(TAG, "Activity is null");

      if (listener != null) {
        listener.onEvent(TermsOfServiceState.FAILED);
      }
      return;
    }

    if (childrenPrivacyProtectionAge != null && childrenPrivacyProtectionAge.isShowing()) {
      com.zalvovan.Log.w(TAG, "Terms of service view is progress.");

      if (listener != null) {
        listener.onEvent(TermsOfServiceState.FAILED);
      }
      return;
    }

    final SessionImpl session = SessionImpl.getInstance();
    SessionStatus sessionStatus = session.getStatus();

    // A retry that runs while the session is still earlier than INITIALIZED fails on the UI thread
    // and clears the waiting flag, so the runnable is not queued again.
    if (isRetry && sessionStatus.compare(SessionStatus.INITIALIZED) < 0) {

      com.zalvovan.Log.e(TAG, "Fail to get zalvovanS constants");
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (listener != null) {
            listener.onEvent(TermsOfServiceState.FAILED);
          }
        }
      });
      isAddedCOPPAView = false;
      return;
    }

    // Only a first-time call can be blocked by a waiting show; a retry must pass so the queued
    // attempt can finish.
    if (!isRetry) {
      if (isAddedCOPPAView) {
        com.zalvovan.Log.e(TAG, "Terms of service is progress.");
        if (listener != null) {
          listener.onEvent(TermsOfServiceState.FAILED);
        }
        isAddedCOPPAView = false;
        return;
      }
    }

    // With no session yet, the retry is queued and initialization started; the queued runnable
    // calls back here with isRetry true.
    if (sessionStatus == SessionStatus.NONE) {
      com.zalvovan.Log.d(TAG, "session not initialized. waiting...");
      final Runnable retry = new Runnable() {
        @Override
        public void run() {
          showCoppa(listener, true);
        }
      };
      isAddedCOPPAView = true;
      session.getQueue().add(retry);
      session.initialize();

      return;
    } else if (sessionStatus == SessionStatus.INITIALIZING) {
      com.zalvovan.Log.d(TAG, "session initialing.. waiting...");
      final Runnable retry = new Runnable() {
        @Override
        public void run() {
          showCoppa(listener, true);
        }
      };
      isAddedCOPPAView = true;
      session.getQueue().add(retry);
      return;
    }

    // The session is ready, so the waiting flag is cleared before the status is read.
    isAddedCOPPAView = false;
    doCoppa(listener);
  }

  /**
   * Acts on the stored COPPA status. NONE either opens the age dialog or, when COPPA is disabled
   * or the country is not a target, stores ADULT_AND_AGREED and reports CLOSED. The three
   * server-backed states query the server and either finish or run this method again with the new
   * stored status.
   */
  private void doCoppa(final TermsOfServiceEventListener listener) {

    int coppaStatus = getCoppaStatus();

    com.zalvovan.Log.v(TAG, "coppaStatus : " + coppaStatus);

    switch (coppaStatus) {
      case COPPA_STATUS.NONE: {
        if (coppaEnable()) {
          if (isCoppaTargetCountry()) {
            // false lets the age dialog report OPENED to the caller.
            showCppAge(listener, false);
          } else {
            // Storing ADULT_AND_AGREED means later calls close at once without checking the
            // country again.
            saveCoppaStatus(COPPA_STATUS.ADULT_AND_AGREED);

            if (containsCrashReportSDK) {
              String countryCode = SessionImpl.getInstance().getCountryCode();
              reportPlatformLogAtCrashReport("[COPPA] Not target country : " + countryCode, -5103002);
            }
            if (listener != null) listener.onEvent(TermsOfServiceState.CLOSED);
          }

        } else {
          saveCoppaStatus(COPPA_STATUS.ADULT_AND_AGREED);

          if (containsCrashReportSDK) {
            reportPlatformLogAtCrashReport("[COPPA] Disabled.", -5103001);
          }
          if (listener != null) listener.onEvent(TermsOfServiceState.CLOSED);
        }
      }
      break;
      case COPPA_STATUS.ADULT_AND_AGREED: {
        if (listener != null) listener.onEvent(TermsOfServiceState.CLOSED);
      }
      break;
      case COPPA_STATUS.CHILD_AND_NOT_CONFIRM: {
        // The age saved when the child was selected is sent again in the email page URL.
        int age = getCoppaAge();
        showCppEmail(listener, age, false);
      }
      break;
      case COPPA_STATUS.CHILD_AND_AGREED: {
        // A server failure still reports CLOSED here, so a child who has already agreed is not
        // blocked when the server is unreachable.
        requestCoppaStatus(new RequestStatusListener() {
          @Override
          public void onReceived(Result result, int coppaStatus) {

            if (result.isSuccess()) {

              if (coppaStatus == COPPA_STATUS.CHILD_AND_PARENT_CANCELED) {
                saveCoppaStatus(COPPA_STATUS.CHILD_AND_PARENT_CANCELED);
                showCppParentCanceled(listener);

              } else {
                saveCoppaStatus(coppaStatus);
                if (listener != null) listener.onEvent(TermsOfServiceState.CLOSED);
              }
            } else {
              if (listener != null) listener.onEvent(TermsOfServiceState.CLOSED);
            }
          }
        });
      }
      break;
      case COPPA_STATUS.CHILD_AND_PARENT_CANCELED: {
        showCppParentCanceled(listener);
      }
      break;
      case COPPA_STATUS.CHANNEL_LOAD_COMPLETED: {
        // The server status replaces CHANNEL_LOAD_COMPLETED and the method runs again, so the flow
        // then follows whatever state the server returned.
        requestCoppaStatus(new RequestStatusListener() {
          @Override
          public void onReceived(Result result, int coppaStatus) {
            if (result.isSuccess()) {
              saveCoppaStatus(coppaStatus);
              doCoppa(listener);
            } else {
              if (listener != null) listener.onEvent(TermsOfServiceState.CLOSED);
            }
          }
        });
      }
      break;
      case COPPA_STATUS.CHILD_AGE_SELECTED: {
        requestCoppaStatus(new RequestStatusListener() {
          @Override
          public void onReceived(Result result, int serverCoppaStatus) {
            if (result.isSuccess()) {

              // A server answer of ADULT_AND_AGREED is stored as NONE, so the rerun starts the age
              // dialog again; for example server 2 becomes stored 1, while server 3 is stored as 3
              // and opens the email page.
              int saveCoppaStatus = (serverCoppaStatus == TermsOfService.COPPA_STATUS.ADULT_AND_AGREED)
                ? TermsOfService.COPPA_STATUS.NONE : serverCoppaStatus;

              saveCoppaStatus(saveCoppaStatus);
              doCoppa(listener);
            } else {
              if (listener != null) listener.onEvent(TermsOfServiceState.CLOSED);
            }
          }
        });
      }
      break;
      default: {
        // An unknown stored value is reset to NONE so the next show starts the flow from the
        // beginning.
        saveCoppaStatus(COPPA_STATUS.NONE);
        if (containsCrashReportSDK) {
          reportPlatformLogAtCrashReport("[COPPA] Status is invalid : " + coppaStatus, -5103004);
        }
        if (listener != null) listener.onEvent(TermsOfServiceState.FAILED);
      }
      break;
    }
  }

  /**
   * "coppaCountries" is a JSON object keyed by country code, and membership is by key only. For
   * example, {"US":13} with country code "US" returns true; an empty value or bad JSON returns
   * false.
   */
  boolean isCoppaTargetCountry() {
    String value = SessionImpl.getInstance().getUrl("coppaCountries");
    com.zalvovan.Log.v(TAG, "coppaCountries : " + value);
    if (TextUtils.isEmpty(value)) return false;
    try {
      JSONObject jsonObject = new JSONObject(value);
      return jsonObject.has(SessionImpl.getInstance().getCountryCode());
    }
    catch (JSONException e) {
      e.printStackTrace();
      reportHandledException(e);
      return false;
    }
  }

  /**
   * "buyLimitCountries" is a comma-separated list matched exactly, with no trimming. For "KR,JP" a
   * joined country "JP" matches, but for "KR, JP" the item is " JP" and does not. This uses the
   * joined country, not the country code used for COPPA.
   */
  boolean isBuyLimitTargetCountry() {
    String targetCountry
      = SessionImpl.getInstance().getUrl("buyLimitCountries");

    if (TextUtils.isEmpty(targetCountry)) {
      return false;
    }

    String joinedCountry = SessionImpl.getInstance()
      .getJoinedCountryCode();
    return Arrays.asList(targetCountry.split(","))
      .contains(joinedCountry);
  }

  /**
   * Opens the parental-email web page. Result code -1 reopens the age dialog, 1 stores
   * CHILD_AND_AGREED and reports CLOSED, and any other code reports FAILED. isShowAgeDialog is
   * true when the age dialog already reported OPENED, so OPENED is not reported twice.
   */
  private void showCppEmail(final TermsOfServiceEventListener listener, int age, final boolean isShowAgeDialog) {

    final String baseUrl = getCoppaUrl();

    // Without a base URL no page can be opened, so the flow fails before any UI is posted.
    if (TextUtils.isEmpty(baseUrl)) {
      com.zalvovan.Log.e(TAG, "coppaUrl is null or empty");
      if (listener != null) listener.onEvent(TermsOfServiceState.FAILED);
      return;
    }

    final String gameCode = Configuration.getGameCode();
    final String playerId = SessionImpl.getInstance().getPlayerID();
    final String language = Locale.getDefault().toString();
    final String country = SessionImpl.getInstance().getCountryCode();

    // Locale.US keeps the %d age in ASCII digits whatever the default locale; for example age 13
    // is appended as "coppaAge=13".
    final String url = String.format(Locale.US, "%s/coppa?gameCode=%s&playerId=%s&language=%s&countryCode=%s&coppaAge=%d", baseUrl, gameCode, playerId, language, country, age);

    com.zalvovan.Log.v(TAG, " url : " + url);

    handler.post(new Runnable() {
      @Override
      public void run() {
        WebView.contents(new CoppaEmailContents(url, isShowAgeDialog, new CoppaEmailContents.Listener() {
          @Override
          public void onReportPlatformLog(String error, int code) {
            if (containsCrashReportSDK) {
              reportPlatformLogAtCrashReport(error, code);
            }
          }

          @Override
          public void onReportHandledException(Exception e) {
            reportHandledException(e);
          }
        })).listener(new OnWebViewEventListener() {
          @Override
          public void onEvent(WebViewState state, WebViewResult result) {
            switch (state) {
              case OPENED:
                if (!isShowAgeDialog && listener != null) {
                  listener.onEvent(TermsOfServiceState.OPENED);
                }
                break;
              case CLOSED:
                int resultCode = result.getResultCode();
                if (resultCode == -1) {
                  // true marks that the caller has already seen OPENED, so the reopened dialog
                  // reports only its close.
                  showCppAge(listener, true);
                } else if (resultCode == 1) {
                  saveCoppaStatus(COPPA_STATUS.CHILD_AND_AGREED);
                  if (listener != null) listener.onEvent(TermsOfServiceState.CLOSED);
                } else {
                  if (listener != null) listener.onEvent(TermsOfServiceState.FAILED);
                }
                break;
              case FAILED:
                if (listener != null) listener.onEvent(TermsOfServiceState.FAILED);
                break;
            }
          }
        }).show();
      }
    });
  }

  /**
   * Tells the player that a parent has declined. The positive button reports CLOSED and then
   * starts the parent-canceled deep link, a cancel reports FAILED, and OPENED is reported only if
   * the activity is not finishing.
   */
  private void showCppParentCanceled(final TermsOfServiceEventListener listener) {

    final Activity activity = ActivityManager.getInstance().getActivity();
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);


        Context context = activity.getBaseContext();
        // String resources are looked up by name at run time through Utils.getResourceId rather
        // than through a generated R field.
        String tos_cpp_onlyChildrenCanUse = context.getString(Utils.getResourceId(context, "string", "nm_tos_cpp_6"));
        String tos_cpp_message_cancle = context.getString(Utils.getResourceId(context, "string", "nm_tos_cpp_7"));
        String tos_cpp_disagree = context.getString(Utils.getResourceId(context, "string", "nm_tos_cpp_8"));

        builder.setTitle(tos_cpp_onlyChildrenCanUse);
        builder.setMessage(tos_cpp_message_cancle);
        builder.setPositiveButton(tos_cpp_disagree, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

            if (listener != null) listener.onEvent(TermsOfServiceState.CLOSED);
            Uri uri = TosDeepLinkManager.getParentCanceledUri();
            TosDeepLinkManager.startDeepLink(uri);
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {

            if (listener != null) listener.onEvent(TermsOfServiceState.FAILED);
          }
        });
        AlertDialog dialog = builder.create();
        // The button only exists once the dialog is shown, which is why its all-caps style is
        // turned off in the show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

          @Override
          public void onShow(DialogInterface dialog) {
            Button btn = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
            if (btn != null) btn.setAllCaps(false);
          }
        });
        if (!activity.isFinishing()) {
          dialog.show();
          if(listener != null) listener.onEvent(TermsOfServiceState.OPENED);
        } else {
          if (listener != null) listener.onEvent(TermsOfServiceState.FAILED);
          return;
        }
      }
    });
  }

  /**
   * Builds and shows the age dialog with the age taken from the country configuration. An adult
   * choice stores ADULT_AND_AGREED and reports CLOSED; a child choice stores CHILD_AGE_SELECTED
   * and the age, then opens the email page with isShowAgeDialog true.
   */
  private void showCppAge(final TermsOfServiceEventListener listener, final boolean isShowAgeDialog) {

    final Activity activity = ActivityManager.getInstance().getActivity();
    handler.post(new Runnable() {
      public void run() {

        // The age is read when the runnable runs, so it reflects the session configuration at that
        // moment.
        final int age = getAgeFromCountry();
        int theme;

        // Material theme from API 21, a translucent theme below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          theme = android.R.style.Theme_Material_NoActionBar;
        } else {
          theme = android.R.style.Theme_Translucent_NoTitleBar;
        }

        childrenPrivacyProtectionAge =
          new ChildrenPrivacyProtectionAge(activity, age, theme, new ChildrenPrivacyProtectionAge.Listener() {
            @Override
            public void onClosed(boolean isAdultAgree) {
              if (isAdultAgree) {

                saveCoppaStatus(COPPA_STATUS.ADULT_AND_AGREED);

                TosLog.sendPlatformLog("COPPA", "SELECT_ABOVE_AGE");
                if (listener != null) listener.onEvent(TermsOfServiceState.CLOSED);
              } else {
                saveCoppaStatus(COPPA_STATUS.CHILD_AGE_SELECTED);

                saveCoppaAge(age);
                TosLog.sendPlatformLog("COPPA", "SELECT_BELOW_AGE");

                showCppEmail(listener, age, true);
              }
            }
          });

        // A cancel, such as the back key, reports FAILED; the dismiss listener runs for both
        // cancel and close and clears the field so a new show is allowed.
        childrenPrivacyProtectionAge.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (listener != null) listener.onEvent(TermsOfServiceState.FAILED);
          }
        });
        childrenPrivacyProtectionAge.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            childrenPrivacyProtectionAge = null;
          }
        });

        if (!activity.isFinishing()) {

          // The window is shown while not focusable and made focusable right after, so the dialog
          // does not take focus at the moment it is added but still accepts input once shown.
          childrenPrivacyProtectionAge.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
          childrenPrivacyProtectionAge.show();
          childrenPrivacyProtectionAge.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

          TosLog.sendPlatformLog("COPPA", "IMPRESS_AGE_CONFIRM_DIALOG");

          if (!isShowAgeDialog && listener != null) {
            listener.onEvent(TermsOfServiceState.OPENED);
          }
        } else {
          if (listener != null) {
            listener.onEvent(TermsOfServiceState.FAILED);
          }
          // Cleared here because the dialog was never shown, so its dismiss listener will not run.
          childrenPrivacyProtectionAge = null;
        }
      }
    });
  }

  /**
   * Needs a signed-in game token. Only a level of SHOW_BUY_LIMIT opens the web page; any other
   * level, such as 0 or a positive cached one, reports CLOSED with no UI.
   */
  private void showBuyLimit(final TermsOfServiceEventListener listener) {

    final String sessionToken = SessionImpl.getInstance().getGameToken();

    if (TextUtils.isEmpty(sessionToken)) {
      String message = "[BUYLIMIT] Not be signIn";
      com.zalvovan.Log.w(TAG, message);
      if (containsCrashReportSDK) {
        reportPlatformLogAtCrashReport(message, -5104001);
      }
      if (listener != null) listener.onEvent(TermsOfServiceState.FAILED);
      return;
    }

    requestBuyLimitLevel(new RequestBuyLimitLevelListener() {
      @Override
      public void onReceived(int buyLimitLevel) {

        if (buyLimitLevel == BUY_LIMIT_STATUS.SHOW_BUY_LIMIT) {

          final String baseUrl = getBuyLimitUrl();

          if (TextUtils.isEmpty(baseUrl)) {
            com.zalvovan.Log.e(TAG, "buyLimitUrl is null or empty");
            if (listener != null) listener.onEvent(TermsOfServiceState.FAILED);
            return;
          }

          final String gameCode = Configuration.getGameCode();
          final String playerId = SessionImpl.getInstance().getPlayerID();
          final String language = Locale.getDefault().toString();

          // The game token is part of the page URL, so the page can act for the signed-in player.
          final String url = String.format(Locale.US, "%s/buylimit?gameCode=%s&playerId=%s&language=%s&gameToken=%s", baseUrl, gameCode, playerId, language, sessionToken);

          // the game token is masked in the log
          com.zalvovan.Log.v(TAG, " url : " + url.replace(sessionToken, "***"));

          handler.post(new Runnable() {
            @Override
            public void run() {

              // The page reports the confirmed age and expiration, which are stored as the
              // player's level and expiry; later lookups then return that level from the cache
              // until it expires.
              BuyLimitContents.Listener contentsListener = new BuyLimitContents.Listener() {
                @Override
                public void onReceived(int age, long expiration) {
                  Context appContext = ActivityManager.getInstance().getApplicationContext();
                  String id = SessionImpl.getInstance().getPlayerID();

                  TosDataManager.setBuyLimitLevel(appContext, id, age);
                  TosDataManager.setBuyLimitExpire(appContext, id, expiration);
                }

                @Override
                public void onReportPlatformLog(String message, int errorCode) {

                  if (containsCrashReportSDK) {
                    reportPlatformLogAtCrashReport(message, errorCode);
                  }
                }

                @Override
                public void onReportHandledException(Exception e) {

                  reportHandledException(e);
                }
              };

              WebView.contents(new BuyLimitContents(url, contentsListener)).listener(new OnWebViewEventListener() {
                @Override
                public void onEvent(WebViewState state, WebViewResult result) {

                  // The impression log is sent even when no listener was given.
                  if (state == WebViewState.OPENED) {
                    TosLog.sendPlatformLog("BUYLIMIT", "IMPRESS_AGE_CONFIRM_DIALOG");
                  }

                  if (listener == null) {
                    return;
                  }

                  switch (state) {

                    case OPENED: {
                      listener.onEvent(TermsOfServiceState.OPENED);
                    }
                    break;

                    case CLOSED: {
                      // Only result code 1 counts as a completed confirmation.
                      if (result.getResultCode() == 1) {
                        listener.onEvent(TermsOfServiceState.CLOSED);
                        break;
                      }
                    }
                    // a close without result code 1 is reported as a failure
                    case FAILED: {
                      listener.onEvent(TermsOfServiceState.FAILED);
                    }
                    break;

                    default:
                      break;
                  }
                }
              }).show();
            }
          });

        } else {

          com.zalvovan.Log.d(TAG, "Level exist : " + buyLimitLevel);
          if (listener != null) {
            listener.onEvent(TermsOfServiceState.CLOSED);
          }
        }
      }
    });
  }

  /**
   * Each helper below reads or writes with the current player id, so COPPA and buy-limit data are
   * kept per player.
   */
  private String getCoppaUrl() {

    return SessionImpl.getInstance().getUrl("coppaUrl");
  }

  private int getCoppaStatus() {

    return TosDataManager.getCoppaStatus(ActivityManager.getInstance().getApplicationContext(),
      SessionImpl.getInstance().getPlayerID());
  }

  private int getCoppaAge() {
    return TosDataManager.getCoppaAge(ActivityManager.getInstance().getApplicationContext(),
      SessionImpl.getInstance().getPlayerID());
  }

  private boolean saveCoppaStatus(int status) {

    return TosDataManager.setCoppaStatus(ActivityManager.getInstance().getApplicationContext(),
      SessionImpl.getInstance().getPlayerID(), status);
  }

  private boolean saveCoppaAge(int age) {

    return TosDataManager.setCoppaAge(ActivityManager.getInstance().getApplicationContext(),
      SessionImpl.getInstance().getPlayerID(), age);
  }

  private String getBuyLimitUrl() {

    return SessionImpl.getInstance().getUrl("buyLimitUrl");
  }

  /**
   * Default of 16 when the configuration is empty, the country key is missing or its value is not
   * an int. For example {"US":13} gives 13 for "US" and 16 for any other country.
   */
  private int getAgeFromCountry() {
    String coppaCountries = SessionImpl.getInstance().getUrl("coppaCountries");
    if (TextUtils.isEmpty(coppaCountries)) return 16;
    try {
      JSONObject jsonObject = new JSONObject(coppaCountries);
      int age = jsonObject.getInt(SessionImpl.getInstance().getCountryCode());
      return age;
    }
    catch (JSONException e) {
      e.printStackTrace();
      reportHandledException(e);
      return 16;
    }
  }

  /**
   * Stores VERSION and returns true when the stored version differs, so only the first sign-in
   * after a version change returns true.
   */
  private boolean isNewVersion(Context context) {

    String tosLastVersion = TosDataManager.getVersion(context);
    if (!tosLastVersion.equals(VERSION)) {
      TosDataManager.setVersion(context, VERSION);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Looks up the crash reporter by class name at run time, so this works whether or not that
   * library is present; every failure, including a missing class, is ignored and leaves
   * containsCrashReportSDK unchanged.
   */
  private static void reportHandledException(Exception e) {
    try {
      Class<?> clazz = Class.forName("net.zalvovan.crash.CrashReporter");
      Method method = clazz.getDeclaredMethod("logHandledException", Throwable.class);
      method.invoke(null, e);

    } catch (Exception ignored) {
    }
  }

  /**
   * Skipped for an empty message or code 0. Any reflection failure, including an exception thrown
   * by the reporter itself, turns containsCrashReportSDK off for the rest of the process.
   */
  private static void reportPlatformLogAtCrashReport(String errorMsg, int errorCode) {
    if (!TextUtils.isEmpty(errorMsg) && errorCode != 0) {
      try {
        Class<?> clazz = Class.forName("net.zalvovan.crash.CrashReporter");
        Method method = clazz.getDeclaredMethod("reportPlatformLog", String.class, String.class, int.class, String.class);
        method.invoke(null, "show", "NETMARBLES_DOMAIN", errorCode, errorMsg);

      } catch (Exception e) {
        containsCrashReportSDK = false;
      }
    }
  }

  /**
   * Assigns four consecutive location ids from one base; the second argument is ignored. For
   * example base 10 gives TERMS_OF_SERVICE 10, LOCATION_INFO 11, COPPA 12 and BUY_LIMIT 13.
   */
  @Override
  public void setLocation(int location, int unused) {
    TERMS_OF_SERVICE = location;
    LOCATION_INFO = location + 1;
    COPPA = location + 2;
    BUY_LIMIT = location + 3;
  }

  /**
   * Adapts the framework listener to TermsOfServiceEventListener by mapping OPENED, CLOSED and
   * FAILED onto onOpened, onClosed and onFailed; a null listener makes the adapter do nothing.
   */
  @Override
  public void show(int location, final UIView.UIViewListener listener) {
    show(location, new TermsOfServiceEventListener() {
      @Override
      public void onEvent(TermsOfServiceState state) {
        if (listener == null) {
          return;
        }

        switch (state) {
          case OPENED:
            listener.onOpened();
            break;
          case CLOSED:
            listener.onClosed();
            break;
          case FAILED:
            listener.onFailed();
            break;
          default:
            break;
        }
      }
    });
  }

  /**
   * Asks every open web view to close through a broadcast; the age and parent-canceled dialogs are
   * not closed by this.
   */
  @Override
  public void close() {
    WebViewBroadcast.requestClose(null);
  }

  /**
   * No callback name is provided by this plug-in.
   */
  public String getCallback() {
    return null;
  }

  @Override
  public void onCreatedSession() {

  }

  @Override
  public void onInitializedSession() {
    com.zalvovan.Log.d(TAG, "TermsOfService onInitializedSession");

    // Once the session is initialized, agreement lists that could not be posted earlier are sent
    // again.
    TermsOfServiceManager.Companion.retryPostAgreementList(ActivityManager.getInstance().getApplicationContext());
  }

  @Override
  public void onSignedSession() {
    com.zalvovan.Log.d(TAG, "TermsOfService onSignedSession");

    // Sends the new-version log at most once per VERSION value, after sign-in.
    if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
      TosLog.sendNewVersionLog("TermsOfService", VERSION, ConfigurationImpl.getInstance().getGameCode());
    }
  }

  @Override
  public void onUpdatedSession(int status) {
    // On status 4 the COPPA status is first stored as CHANNEL_LOAD_COMPLETED, so a doCoppa that
    // runs before the server answers queries the server itself; a failed query leaves that value
    // in place.
    if (status == 4) {

      saveCoppaStatus(COPPA_STATUS.CHANNEL_LOAD_COMPLETED);

      requestCoppaStatus(new RequestStatusListener() {
        @Override
        public void onReceived(Result result, int coppaStatus) {
          if (result.isSuccess()) {
            saveCoppaStatus(coppaStatus);
          }
        }
      });

      Context appContext = ActivityManager.getInstance().getApplicationContext();
      String playerId = SessionImpl.getInstance().getPlayerID();

      // Writing the -10 marker and expiration -1 makes requestBuyLimitLevel go to the server. If
      // this refresh then fails, the fallback sees expiration -1 and stores SHOW_BUY_LIMIT.
      TosDataManager.setBuyLimitLevel(appContext, playerId, -10);
      TosDataManager.setBuyLimitExpire(appContext, playerId, -1);
      // The level is stored by the request itself, so the listener has nothing to do.
      requestBuyLimitLevelFormServer(new RequestBuyLimitLevelListener() {
        @Override
        public void onReceived(int buyLimitLevel) {

        }
      });
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

  }

  @Override
  public void onConfigurationChanged(android.content.res.Configuration newConfig) {

    // Only a dialog that is still showing is told about the change.
    if (childrenPrivacyProtectionAge != null && childrenPrivacyProtectionAge.isShowing()) {
      childrenPrivacyProtectionAge.onConfigurationChanged();
    }

    MultipleTermsManager.onConfigurationChanged(newConfig);
  }

  @Override
  public void onResume() {
    // The dialog is told about foreground and background moves even when hidden, as long as it has
    // not been dismissed.
    if (childrenPrivacyProtectionAge != null) {
      childrenPrivacyProtectionAge.onForeground();
    }

    MultipleTermsManager.onResume();
  }

  @Override
  public void onPause() {

  }

  @Override
  public void onStop() {
    if (childrenPrivacyProtectionAge != null) {
      childrenPrivacyProtectionAge.onBackground();
    }

    MultipleTermsManager.onStop();
  }

  /**
   * Closes any open web views when the activity is destroyed.
   */
  @Override
  public void onDestroy() {
    WebViewBroadcast.requestClose(null);
  }

  /**
   * Routes deep links by path: "/show" opens the buy-limit page, "/buylimit/level" returns the
   * level and "/buylimit/isshow" whether the page applies, both through a callback deep link to
   * the given host. Every error shows a dialog whose message ends with the error code in brackets,
   * and the method needs a current activity.
   */
  @Override
  public void onDeepLink(Uri uri) {

    com.zalvovan.Log.d(TAG, "onDeepLink: " + uri);

    Activity activity = ActivityManager.getInstance().getActivity();
    if (activity == null) {
      com.zalvovan.Log.w(TAG, "activity is null");
      return;
    }

    Context context = activity.getApplicationContext();

    if (uri == null) {

      com.zalvovan.Log.w(TAG, "onDeepLink: uri is null");
      if (containsCrashReportSDK) {
        reportPlatformLogAtCrashReport("[DeepLink] DeepLink URL is null or empty", -5110100);
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(activity);

      String unexpectedErrorText = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_unexpected_error"));
      String confirmText = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_confirm"));
      builder.setMessage(unexpectedErrorText + " [-5110100]");
      builder.setNegativeButton(confirmText, null);
      if (!activity.isFinishing()) {
        builder.create().show();
      }
      return;
    }

    String path = uri.getPath();

    if (TextUtils.isEmpty(path)) {
      com.zalvovan.Log.w(TAG, "path is null or empty.");

      if (containsCrashReportSDK) {
        reportPlatformLogAtCrashReport("[DeepLink] Path is null or empty", -5110101);
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(activity);

      String unexpectedErrorText = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_unexpected_error"));
      String confirmText = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_confirm"));
      builder.setMessage(unexpectedErrorText + " [-5110101]");
      builder.setNegativeButton(confirmText, null);
      if (!activity.isFinishing()) {
        builder.create().show();
      }
      return;
    }

    // Paths are matched exactly, so a trailing slash such as "/show/" goes to the undefined-path
    // case.
    switch (path) {
      case "/show": {

        // showResult names the target of the result deep link; when it is empty no result is sent.
        String location = uri.getQueryParameter("location");
        final String showResult = uri.getQueryParameter("showResult");

        final Set<String> queryParameterNames = uri.getQueryParameterNames();
        final Map<String, String> params = new HashMap<>();

        // Copies every query parameter, including location and showResult, so they are sent back
        // with the result; getQueryParameter keeps only the first value of a repeated key.
        if (queryParameterNames != null && queryParameterNames.size() > 0) {
          for (String key : queryParameterNames) {
            String value = uri.getQueryParameter(key);
            params.put(key, value);
          }
        }

        com.zalvovan.Log.d(TAG, "/show location: " + location + ", showResult: " + showResult + ", params : " + params);

        try {
          // A missing location passes null, which also throws NumberFormatException. For example,
          // with BUY_LIMIT at 13, "13" opens the page and "12" reports an unsupported location.
          int loc = Integer.parseInt(location);

          if (loc == BUY_LIMIT) {

            String token = SessionImpl.getInstance().getGameToken();
            if (TextUtils.isEmpty(token)) {
              com.zalvovan.Log.w(TAG, "[DeepLink] Not Authenticated");

              if (containsCrashReportSDK) {
                reportPlatformLogAtCrashReport("[DeepLink] Not Authenticated", -5111001);
              }

              AlertDialog.Builder builder = new AlertDialog.Builder(activity);

              String unexpectedErrorText = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
              String confirmText = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));
              builder.setMessage(unexpectedErrorText + " [-5111001]");
              builder.setNegativeButton(confirmText, null);
              if (!activity.isFinishing()) {
                builder.create().show();
              }

              if (!TextUtils.isEmpty(showResult)) {
                com.zalvovan.Log.d(TAG, "start showResult deepLink.");
                // The error code is added to the returned parameters, and the result deep link
                // carries "2" with no level.
                params.put("errorCode", String.valueOf(-5111001));
                Uri callbackUri = TosDeepLinkManager.getShowResultCallbackUri(showResult, "2", null, params);
                TosDeepLinkManager.startDeepLink(callbackUri);
              }
              return;
            }

            if (!buyLimitEnable()) {
              String message = "[BUYLIMIT] Disabled";
              com.zalvovan.Log.w(TAG, message);
              if (containsCrashReportSDK) {
                reportPlatformLogAtCrashReport(message, -5104002);
              }

              AlertDialog.Builder builder = new AlertDialog.Builder(activity);

              String unexpectedErrorText = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
              String confirmText = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));
              builder.setMessage(unexpectedErrorText + " [-5104002]");
              builder.setNegativeButton(confirmText, null);
              if (!activity.isFinishing()) {
                builder.create().show();
              }

              if (!TextUtils.isEmpty(showResult)) {
                com.zalvovan.Log.d(TAG, "start showResult deepLink.");
                params.put("errorCode", String.valueOf(-5104002));
                Uri callbackUri = TosDeepLinkManager.getShowResultCallbackUri(showResult, "2", null, params);
                TosDeepLinkManager.startDeepLink(callbackUri);
              }
              return;
            }

            if (!isBuyLimitTargetCountry()) {
              String message = "[BUYLIMIT] Not target country : " + SessionImpl.getInstance().getJoinedCountryCode();
              com.zalvovan.Log.w(TAG, message);
              if (containsCrashReportSDK) {
                reportPlatformLogAtCrashReport(message, -5104003);
              }

              AlertDialog.Builder builder = new AlertDialog.Builder(activity);

              String unexpectedErrorText = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
              String confirmText = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));
              builder.setMessage(unexpectedErrorText + " [-5104003]");
              builder.setNegativeButton(confirmText, null);
              if (!activity.isFinishing()) {
                builder.create().show();
              }

              if (!TextUtils.isEmpty(showResult)) {
                com.zalvovan.Log.d(TAG, "start showResult deepLink.");
                params.put("errorCode", String.valueOf(-5104003));
                Uri callbackUri = TosDeepLinkManager.getShowResultCallbackUri(showResult, "2", null, params);
                TosDeepLinkManager.startDeepLink(callbackUri);
              }
              return;
            }

            // Runs the same checks again inside showBuyLimit and requestBuyLimitLevel, then shows
            // the page or closes at once for a non-negative level.
            showBuyLimit(new TermsOfServiceEventListener() {
              @Override
              public void onEvent(TermsOfServiceState state) {
                switch (state) {
                  case OPENED:
                    com.zalvovan.Log.d(TAG, "onDeepLink BuyLimit Opened");
                    break;
                  case CLOSED:
                    com.zalvovan.Log.d(TAG, "onDeepLink BuyLimit Closed");

                    if (!TextUtils.isEmpty(showResult)) {
                      com.zalvovan.Log.d(TAG, "start showResult deepLink.");
                      // Reads the level stored by the page's onReceived, or the one already cached
                      // when no page was shown, and returns it with "1".
                      int buyLimitLevel = TosDataManager.getBuyLimitLevel(ActivityManager.getInstance().getApplicationContext(), SessionImpl.getInstance().getPlayerID());
                      Uri callbackUri = TosDeepLinkManager.getShowResultCallbackUri(showResult, "1", String.valueOf(buyLimitLevel), params);
                      TosDeepLinkManager.startDeepLink(callbackUri);
                    }
                    break;
                  case FAILED:
                    com.zalvovan.Log.d(TAG, "onDeepLink BuyLimit Failed");

                    if (!TextUtils.isEmpty(showResult)) {
                      com.zalvovan.Log.d(TAG, "start showResult deepLink.");
                      Uri callbackUri = TosDeepLinkManager.getShowResultCallbackUri(showResult, "2", null, params);
                      TosDeepLinkManager.startDeepLink(callbackUri);
                    }
                    break;
                }
              }
            });
          } else {
            String message = "NotSupported location : " + loc;
            com.zalvovan.Log.w(TAG, message);
            if (containsCrashReportSDK) {
              reportPlatformLogAtCrashReport(message, -5111102);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            String unexpectedErrorText = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
            String confirmText = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));
            builder.setMessage(unexpectedErrorText + " [-5111102]");
            builder.setNegativeButton(confirmText, null);
            if (!activity.isFinishing()) {
              builder.create().show();
            }
          }
        } catch (NumberFormatException e) {
          e.printStackTrace();
          String message = "Location is not number : " + location;
          com.zalvovan.Log.w(TAG, message);
          if (containsCrashReportSDK) {
            reportPlatformLogAtCrashReport(message, -5111101);
          }

          AlertDialog.Builder builder = new AlertDialog.Builder(activity);

          String unexpectedErrorText = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
          String confirmText = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));
          builder.setMessage(unexpectedErrorText + " [-5111101]");
          builder.setNegativeButton(confirmText, null);
          if (!activity.isFinishing()) {
            builder.create().show();
          }
        }
      }
      break;
      // Unlike execute, no sign-in check is made here; the level comes from requestBuyLimitLevel's
      // own checks, cache and server fallback.
      case "/buylimit/level": {
        final String host = uri.getQueryParameter("host");
        com.zalvovan.Log.d(TAG, "/buylimit/level host: " + host);

        if (TextUtils.isEmpty(host)) {
          com.zalvovan.Log.w(TAG, "host is null or empty.");
          if (containsCrashReportSDK) {
            reportPlatformLogAtCrashReport("[DeepLink] Not Found Host", -5112101);
          }

          AlertDialog.Builder builder = new AlertDialog.Builder(activity);

          String unexpectedErrorText = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
          String confirmText = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));
          builder.setMessage(unexpectedErrorText + " [-5112101]");
          builder.setNegativeButton(confirmText, null);
          if (!activity.isFinishing()) {
            builder.create().show();
          }
          return;
        }

        final Set<String> queryParameterNames = uri.getQueryParameterNames();
        final Map<String, String> params = new HashMap<>();

        if (queryParameterNames != null && queryParameterNames.size() > 0) {
          for (String key : queryParameterNames) {
            String value = uri.getQueryParameter(key);
            params.put(key, value);
          }
        }

        requestBuyLimitLevel(new RequestBuyLimitLevelListener() {
          @Override
          public void onReceived(int buyLimitLevel) {
            // This local uri hides the method's argument; it is the callback link built from the
            // host, the level and the copied parameters.
            Uri uri = TosDeepLinkManager.getLimitLevelUri(host, buyLimitLevel, params);
            TosDeepLinkManager.startDeepLink(uri);
          }
        });
      }
      break;
      case "/buylimit/isshow": {
        String host = uri.getQueryParameter("host");
        com.zalvovan.Log.d(TAG, "/buylimit/isshow host: " + host);

        if (TextUtils.isEmpty(host)) {
          com.zalvovan.Log.w(TAG, "host is null or empty.");

          if (containsCrashReportSDK) {
            reportPlatformLogAtCrashReport("[DeepLink] Not Found Host", -5113101);
          }

          AlertDialog.Builder builder = new AlertDialog.Builder(activity);

          String unexpectedErrorText = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
          String confirmText = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));
          builder.setMessage(unexpectedErrorText + " [-5113101]");
          builder.setNegativeButton(confirmText, null);
          if (!activity.isFinishing()) {
            builder.create().show();
          }
          return;
        }

        Set<String> queryParameterNames = uri.getQueryParameterNames();
        Map<String, String> params = new HashMap<>();
        if (queryParameterNames != null && queryParameterNames.size() > 0) {
          for (String key : queryParameterNames) {
            String value = uri.getQueryParameter(key);
            params.put(key, value);
          }
        }

        // True only when the feature is enabled and the joined country is in the target list; the
        // cached level is not consulted.
        boolean isBuyLimitShow = buyLimitEnable() && isBuyLimitTargetCountry();

        Uri isShowUri = TosDeepLinkManager.getIsShowUri(host, isBuyLimitShow, params);
        TosDeepLinkManager.startDeepLink(isShowUri);
      }
      break;
      // Any other path shows the undefined-path error; no result deep link is sent because no host
      // is read here.
      default: {
        com.zalvovan.Log.w(TAG, "undefined path.");

        if (containsCrashReportSDK) {
          reportPlatformLogAtCrashReport("[DeepLink] Undefined path : " + path, -5110102);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        String unexpectedErrorText = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
        String confirmText = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));
        builder.setMessage(unexpectedErrorText + " [-5110102]");
        builder.setNegativeButton(confirmText, null);
        if (!activity.isFinishing()) {
          builder.create().show();
        }
      }
      break;
    }
  }
}
