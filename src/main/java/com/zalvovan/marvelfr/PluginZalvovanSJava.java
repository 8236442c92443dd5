/*
 * Connects native game code to the Java platform SDK and the Facebook SDK. Most public static
 * entry points queue their work on PluginCommon's handler with zero delay, call into Session,
 * Profile, TermsOfService, WebView, EmailAuth, CommonLog or the Facebook SDK, and report the
 * outcome through a matching native callback. The Activity lifecycle hooks pass events to the
 * current Session when one exists, and pause and resume also go to PluginZalvovanSSecurity.
 * SetZone must run first: it creates the session and, once that succeeds, sets IsCalledSetZone so
 * later calls only report the player ID again. Shared static state links calls, such as
 * channelConnectOptionList_, which a failed ConnectToChannel fills and SelectChannelConnectOption
 * reads.
 */
package com.zalvovan.marvelfr;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.evrivel.ue4.GameActivity;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.zalvovan.AppEvents;
import com.zalvovan.Configuration;
import com.zalvovan.Configuration.Language;
import com.zalvovan.EmailAuth;
import com.zalvovan.Profile;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.Util;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.emailauth.Callback;
import com.zalvovan.emailauth.Request;
import com.zalvovan.emailauth.Response;
import com.zalvovan.log.CommonLog;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.GameReviewEventListener;
import com.zalvovan.uiview.GameReviewState;
import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.TermsListener;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.uiview.TermsOfServiceEventListener;
import com.zalvovan.uiview.TermsOfServiceState;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;
import com.zalvovan.uiview.contents.ChannelConnect;
import com.zalvovan.uiview.contents.CommonWebView;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.contents.Coupon;
import com.zalvovan.uiview.contents.CustomerSupport;
import com.zalvovan.uiview.contents.Forum;
import com.zalvovan.uiview.contents.GameGuide;
import com.zalvovan.uiview.contents.Notice;
import com.zalvovan.uiview.contents.Promotion;
import com.zalvovan.youtuberewards.YoutubeRewards;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nmss.app.NmssSa;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field of this class is static, so each value below is shared by all callers and lasts as
 * long as the class is loaded.
 */
public class PluginZalvovanSJava
{
    /**
     * Written only inside InitFacebookSDK's queued task, and only when a session exists; it
     * decides whether app activation is sent to the Facebook event logger during that same task.
     */
    private static boolean m_UseFacebookInstallTracking = false;

	/**
	 * Only the security helper gets the activity here; the session is not told, unlike the other
	 * lifecycle hooks, because session creation happens later in SetZone.
	 */
	public static void onCreate(GameActivity gameactivity)
	{
		PluginZalvovanSSecurity.create(gameactivity);
	}

    /**
     * The session is paused before the security helper, and resume below keeps the same order,
     * session first; the security helper gets both calls even when no session exists.
     */
    public static void onPause()
    {
        Session session = Session.getInstance();

        if(session != null)
        {
            session.onPause();
        }

        PluginZalvovanSSecurity.onPause();
    }

    public static void onResume()
    {
		Session session = Session.getInstance();

        if(session != null)
        {
            session.onResume();
        }

        PluginZalvovanSSecurity.onResume();
    }

    /**
     * Stop and destroy go only to the session; the security helper gets no call for these events.
     */
    public static void onStop()
    {
		Session session = Session.getInstance();

        if(session != null)
        {
            session.onStop();
        }
    }

    public static void onDestroy()
    {
		Session session = Session.getInstance();

        if(session != null)
        {
            session.onDestroy();
        }
    }

    /**
     * Request code, result code and data pass through unchanged; when no session exists the result
     * is dropped, so results that arrive before SetZone has created a session are not seen by the
     * SDK.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        Session session = Session.getInstance();

        if(session != null)
        {
            session.onActivityResult(requestCode, resultCode, data);
        }
	}

	/**
	 * Same pattern as the hooks above: a null session means the intent is ignored, not queued for
	 * later.
	 */
	public static void onNewIntent(Intent intent)
    {
        Session session = Session.getInstance();

        if(session != null)
        {
            session.onNewIntent(intent);
        }
    }

    public static void onConfigurationChanged(android.content.res.Configuration newConfig)
    {
        Session session = Session.getInstance();

        if(session != null)
        {
            session.onConfigurationChanged(newConfig);
        }
    }

    /**
     * The permission and grant arrays go through as given, so the session sees the same pairing of
     * indexes the system delivered.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Session session = Session.getInstance();

        if(session != null)
        {
            session.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	/**
	 * The work runs as a queued task, not inside this call. With a session, the flag is stored,
	 * the SDK is initialized with the current GameActivity, app activation is optional, and then
	 * the native side is told. Without a session, initialization is skipped but
	 * nativeOnInitFacebookSDK is still called, so the native side gets the same signal in both
	 * cases. If initialization throws, the stack trace is printed and the native callback is not
	 * made on that path.
	 */
	public static void InitFacebookSDK(final boolean useFacebookInstallTracking)
    {
        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void run()
            {
                Session session = Session.getInstance();

                if (session != null)
                {
                    try
                    {
                        // The flag is stored before sdkInitialize, so it keeps the requested value
                        // even if initialization then throws.
                        m_UseFacebookInstallTracking = useFacebookInstallTracking;
                        PluginCommon.SetLog("[Monster] InitFacebookSDK");
                        // Set the settings and initialize the Facebook SDK below
                        FacebookSdk.sdkInitialize(GameActivity.Get());

                        if (m_UseFacebookInstallTracking)
                        {
                            // Activation takes the Application object instead of the activity; it
                            // is only sent when install tracking was requested.
                            AppEventsLogger.activateApp(GameActivity.Get().getApplication());
                        }

                        // Reached only after sdkInitialize and the optional activation return
                        // normally.
                        nativeOnInitFacebookSDK();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    // No SDK work happens on this branch; the callback only lets the native side
                    // move on.
                    nativeOnInitFacebookSDK();
                }
            }
        }, 0);
    }

    public static native void nativeOnInitFacebookSDK();

    /**
     * Same shape as InitFacebookSDK: with a session it sets up IAP and the SDK listeners before it
     * tells the native side; without one it reports completion at once. An exception from any
     * set-up step prints a trace and skips nativeOnInitSDK.
     */
    public static void InitSDK()
    {
        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void run()
            {
                Session session = Session.getInstance();

                if (session != null)
                {
                    try
                    {
                        // The three listener setters called below each queue a separate task
                        // instead of registering at once, while SetCommonLogEventListener
                        // registers inside this task.
                        PluginCommon.SetLog("[Monster] InitSDK");
                        /// Initializing IAP
                        PluginZalvovanSIAPJava.InitIAP();

                        /// Set reward listener
                        setRewardListener();

                        /// set profile listener
                        setProfileListener();

                        /// set deep link listener
                        setDeepLinkListener();

                        // set commonLog event listener
                        SetCommonLogEventListener();

                        // Called only after every set-up call above has returned without an
                        // exception.
                        nativeOnInitSDK();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    nativeOnInitSDK();
                }
            }
        }, 0);
    }

    public static native void nativeOnInitSDK();

    /**
     * Registers a reward listener with AppEvents from a queued task. Each onRewarded goes to
     * nativeOnRewardRM, the same native callback the "/reward" deep link uses, so the native side
     * cannot tell which source granted the reward.
     */
    private static void setRewardListener()
    {
        PluginCommon.getHandler().postDelayed(new Runnable() {
            public void run() {

                PluginCommon.SetLog("[Monster] setRewardListener Set");
                AppEvents.setRewardListener(new AppEvents.RewardListener() {

                    @Override
                    public void onRewarded() {
                        PluginCommon.SetLog("[Monster] setRewardListener onRewarded");
                        nativeOnRewardRM();
                    }
                });
            }
        }, 0);
    }

    /**
     * Sends Profile results to the handlers by command number: 3 goes to setTagList and 4 to
     * getTagList, and any other command is ignored. Command 3 is also the value SetTag passes to
     * Profile.execute, so the outcome of SetTag comes back through this listener.
     */
    private static void setProfileListener() {

        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void  run () {
                PluginCommon.SetLog("[Monster] PluginZalvovanSJava setProfileListener");
                Profile.setProfileListener(new Profile.ProfileListener()
                {
                    @Override
                    public void onReceived(int command, Map<String, Object> map)
                    {
                        switch (command)
                        {
                            case 3:
                                setTagList(map);
                                break;
                            case 4:
                                getTagList(map);
                                break;
                        }
                    }
                });
            }
        }, 0);
    }

    /**
     * Looks only at the URI path, and the match is exact. For example, a link whose path is
     * "/reward" and whose query is "?id=5" triggers a reward, while "/reward/" or "/Reward"
     * matches nothing. A null or empty path is ignored because TextUtils.isEmpty treats both as
     * empty.
     */
    private static void setDeepLinkListener() {

        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void run()
            {
                PluginCommon.SetLog("[Monster] setDeepLinkListener Set");
                AppEvents.setDeepLinkListener(new AppEvents.DeepLinkListener()
                {
                    @Override
                    public void onDeepLink(Uri uri)
                    {
                        String path = uri.getPath();

                        if(!TextUtils.isEmpty(path))
                        {
                            if(path.equals("/reward"))
                            {
                                //if game receives and reward deeplink
                                PluginCommon.SetLog("[Monster] setDeepLinkListener reward");
                                nativeOnRewardRM();
                            }
                            else if(path.equals("/coppa/resetsession"))
                            {
                                //if game receives and Coppa resetSession deeplink
                                PluginCommon.SetLog("[Monster] setDeepLinkListener coppa/resetsession");
                                // The session is reset only if one exists, but
                                // nativeOnCoppaRestart below is called either way, so the native
                                // side always restarts on this link.
                                Session session = Session.getInstance();

                                if (session != null)
                                {
                                    session.resetSession();
                                }
                                nativeOnCoppaRestart();
                            }
                        }
                    }
                });
            }
        }, 0);

    }

    /**
     * Only logs the outcome of a SetTag request; nothing goes back to native code. The map must
     * hold a Result under "result", because the cast and the isSuccess call assume that entry is
     * present.
     */
    private static void setTagList(Map<String, Object> map)
    {
        boolean isResult = ((Result)map.get("result")).isSuccess();

        if(isResult)
        {
            PluginCommon.SetLog("[Monster] PluginZalvovanSJava setTagList Success");
        }
        else
        {
            PluginCommon.SetLog("[Monster] PluginZalvovanSJava setTagList Fail");
        }
    }

    /**
     * On success, logs each tag in the "tagList" entry, which is cast to List<String> without a
     * check; on failure, only a failure line is logged.
     */
    private static void getTagList(Map<String,Object> map)
    {
        boolean isResult = ((Result)map.get("result")).isSuccess();
        if(isResult)
        {
            List<String> list = (List<String>)map.get("tagList");
            for (int i = 0; i < list.size(); i++)
            {
                // tag name
                String tagName = (String)list.get(i);
                PluginCommon.SetLog("[Monster] PluginZalvovanSJava getTagList tagName :" + tagName);
            }
        }
        else
        {
            PluginCommon.SetLog("[Monster] PluginZalvovanSJava getTagList fail");
        }
    }


    /**
     * Native hook for a granted reward, shared by the AppEvents reward listener and the "/reward"
     * deep link.
     */
    public static native void nativeOnRewardRM();

    public static native void nativeOnCoppaRestart();

    /**
     * Runs at once on the caller's thread instead of being queued. The session is reset if one
     * exists, and nativeOnResetSession is called in every case, so the native side cannot tell
     * from the callback whether a reset really happened.
     */
    public static void ResetSession()
    {
        PluginCommon.SetLog("[Monster] ResetSession:");
        Session session = Session.getInstance();

        if (session != null)
        {
            session.resetSession();
            PluginCommon.SetLog("[Monster] Called resetSession:");
        }

        PluginCommon.SetLog("[Monster] end resetSession:");
        nativeOnResetSession();
    }


    public static native void nativeOnResetSession();

    /**
     * Receives the country code, city code and remote IP, in that order; each is an empty string
     * when the session is missing.
     */
    public static native void nativeOnGetZalvoVanOptions(String country_code, String city_code, String remote_ip);


    /**
     * Queued; without a session it reports three empty strings and stops. Otherwise the country
     * code and IP come from the session and the city code from PlatformDetails, using the
     * application context.
     */
    public static void GetZalvoVanOptions()
	{
        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void  run () {
                Session session = Session.getInstance();

                if (session == null)
                {
                    nativeOnGetZalvoVanOptions("", "", "");
                    return;
                }

                //국가 코드
                String country_code = session.getCountryCode();
                PluginCommon.SetLog("[Monster] GetZalvoVanOptions countryCode :" + country_code);

                // The city lookup needs a context; if the application context is null, city_code
                // stays an empty string while the country and IP values are still reported.
                Context context = GameActivity.Get().getApplicationContext();
                //생활권 코드
                String city_code = "";
                if (context != null)
                {
                    city_code = PlatformDetails.INSTANCE.getCity(context);
                    PluginCommon.SetLog("[Monster] GetZalvoVanOptions cityCode :" + city_code);
                }

                //접속자 IP 주소
                String remote_ip = session.getIPAddress();
                PluginCommon.SetLog("[Monster] GetZalvoVanOptions IPAddress :" + remote_ip);

                // The toast appears only after SetZone was given exactly "dev", since that is the
                // only way IsDevZone becomes true.
                if (IsDevZone == true)
                {
                    Toast.makeText(context, "CountryCode =" + country_code + ",CityCode = " + city_code + ",IPAddress = " + remote_ip, Toast.LENGTH_SHORT).show();
                }

                PluginCommon.SetLog("[Monster] GetZalvoVanOptions");
                nativeOnGetZalvoVanOptions(country_code, city_code, remote_ip);
            }
        }, 0);
	}

    /**
     * Set to true only in the success branch of createSession and never set back to false here.
     * Until a create succeeds, each SetZone call tries again; afterwards every SetZone skips
     * creation and only reports the player ID, even if a different zone string is passed.
     */
    private static boolean IsCalledSetZone = false;

    /**
     * Recomputed on each SetZone attempt that runs before a successful create; it turns on
     * PluginCommon logging, SDK logging and the diagnostic toast in GetZalvoVanOptions.
     */
    private static boolean IsDevZone = false;

    /**
     * Configures the zone and logging, then creates the session and reports either nativeOnSetZone
     * with the player ID or nativeOnSetZoneFailed. If zone is null, the equals call throws, the
     * catch prints the trace, and no native callback is made for that call.
     */
    public static void SetZone(final String zone)
    {

        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void  run () {

                if(IsCalledSetZone == false)
                {
                    try
                    {
                        //개발 zone 일 경우만 로그 활성화
                        IsDevZone = zone.equals("dev");

                        PluginCommon.SetUseLog(IsDevZone);

                        PluginCommon.SetLog("[Monster] SetZone :" + zone);

                        // The zone and the SDK log switch are set before createSession, so the
                        // session is created with this configuration.
                        Configuration.setZone(zone);

                        //개발 zone 일 경우만 로그 활성화
                        Configuration.setUseLog(IsDevZone);

                        Session.createSession(GameActivity.Get() , new Session.CreateSessionListener() {
                            @Override
                            public void onComplete(Result result) {

                                if (result.isSuccess()) {

                                    PluginCommon.SetLog("[Monster] SetZone success");

                                    // The flag is set only after a successful create, so a failed
                                    // attempt leaves it false and the next SetZone call tries
                                    // again.
                                    IsCalledSetZone = true;

                                    // The player ID stays an empty string if getInstance still
                                    // returns null after the create succeeded.
                                    String playerID = "";
                                    Session session = Session.getInstance();

                                    if (session != null)
                                    {
                                        PluginCommon.SetLog("[Monster] SetZone getInstance is not null");
                                        playerID = session.getPlayerID();
                                    }

                                    PluginCommon.SetLog("[Monster] SetZone playerID :" + playerID);
                                    nativeOnSetZone(playerID);
                                }
                                else {

                                    PluginCommon.SetLog("[Monster] SetZone failed");

                                    // Three specific result codes are folded into one pair so the
                                    // native side sees a single failure kind. For example, code
                                    // 65539 is reported as domain "" with 1000 and 1000, while any
                                    // other code, such as 7, is passed on with its own domain,
                                    // code and detail code.
                                    switch (result.getCode())
                                    {
                                        case 65538:
                                        case 65539:
                                        case 65540:
                                        {
                                            nativeOnSetZoneFailed("", 1000, 1000);
                                            break;
                                        }
                                        default:
                                        {
                                            nativeOnSetZoneFailed(result.getDomain(), result.getCode(),result.getDetailCode());
                                            break;
                                        }
                                    }
                                }
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    // The session already exists, so this branch only reads the player ID again
                    // and reports it as a success without contacting the SDK.
                    PluginCommon.SetLog("[Monster] SetZone IsCalledSetZone is already called");

                    String playerID = "";
                    Session session = Session.getInstance();

                    if (session != null)
                    {
                        PluginCommon.SetLog("[Monster] SetZone getInstance is not null");
                        playerID = session.getPlayerID();
                    }

                    PluginCommon.SetLog("[Monster] SetZone IsCalledSetZone true playerID :" + playerID);
                    nativeOnSetZone(playerID);
                }
            }
        }, 0);
    }

    public static native void nativeOnSetZoneFailed(String domain, int code, int detailCode);

    public static native void nativeOnSetZone(String playerID);
    public static native void nativeOnSignInFailed(String domain, int errorCode, int error_detail_code);

    public static native void nativeOnSignIn(String playerID, String gameToken, String joinedContryCode);

    public static native void nativeOnCheckCoppaState(int coppaLevel);

    /**
     * With no session, a toast is shown when a context exists, and the native side receives domain
     * "Restart" with -1 and -1. Otherwise sign-in runs. On success, the security helper is set up
     * before nativeOnSignIn; on failure, some result codes reset the session and are remapped
     * first.
     */
    public static void SignIn(final boolean isShipping)
    {
        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void  run () {
                Session session = Session.getInstance();

                if (session == null)
                {
                    Context context = GameActivity.Get().getApplicationContext();

                    if(context != null)
                    {
                        Toast.makeText(context, "SignIn Failed - Session is null", Toast.LENGTH_SHORT).show();
                    }


                    nativeOnSignInFailed("Restart", -1, -1);
                    return;
                }

                session.signIn(new Session.SignInListener()
                {
                    @Override
                    public void onSignIn(Result result)
                    {
                        if(result.isSuccess())
                        {
                            PluginCommon.SetLog("[Monster] onSignIn ");
                            // Each value is read from a fresh Session.getInstance() call inside
                            // the listener, not from the session captured when SignIn started.
                            String playerID = Session.getInstance().getPlayerID();
                            String gameToken = Session.getInstance().getGameToken();
                            String joinedContryCode = Session.getInstance().getJoinedCountryCode();

                            PluginCommon.SetLog("[Monster] onSignIn playerID :" + playerID);
                            PluginCommon.SetLog("[Monster] onSignIn gameToken received");
                            PluginCommon.SetLog("[Monster] onSignIn joinedContryCode :" + joinedContryCode);
                            // Shipping builds register the signed-in player ID with the security
                            // helper; other builds use a fixed development identifier, so every
                            // player in those builds shares one ID there.
                            if(isShipping)
                            {
                                PluginZalvovanSSecurity.initSecurity(playerID);
                            }
                            else
                            {
                                PluginZalvovanSSecurity.initSecurity("marvelfr_dev");
                            }

                            // Sent only after the security helper has been set up, so native code
                            // that reacts to sign-in can rely on it.
                            nativeOnSignIn(playerID, gameToken, joinedContryCode);


                        }
                        else
                        {
                            // Failure mapping, traced: code 65538 with detail 1008 resets the
                            // session and reports "", 1000, 1000; code 65538 with detail 1009
                            // resets and reports "" with the original 65538 and 1009; code -101104
                            // resets and reports "", 1001, 1001. Code 65538 with any other detail,
                            // and every other code, falls through to the generic report with the
                            // result's own domain.
                            if(result.getCode() == 65538)
                            {
                                if(result.getDetailCode() == 1008)
                                {
                                    Session session = Session.getInstance();
                                    if(session != null)
                                    {
                                        session.resetSession();
                                    }

                                    // The pair 1000, 1000 is also what SetZone reports for its
                                    // folded codes, so the native side handles both the same way.
                                    nativeOnSignInFailed("", 1000, 1000);
                                    return;
                                }

                                if(result.getDetailCode() == 1009)
                                {
                                    Session session = Session.getInstance();
                                    if(session != null)
                                    {
                                        session.resetSession();
                                    }

                                    nativeOnSignInFailed("", result.getCode(), result.getDetailCode());
                                    return;
                                }
                            }
                            else if (result.getCode() == -101104)
                            {
                                Session session = Session.getInstance();
                                if(session != null)
                                {
                                    session.resetSession();
                                }
                                nativeOnSignInFailed("", 1001, 1001);
                                return;
                            }

                            nativeOnSignInFailed( result.getDomain(), result.getCode(), result.getDetailCode());
                        }
                    }
                });
            }
        }, 0);
	}




    /**
     * Queued; passes the world ID to the session. No native callback is made on either path, so
     * callers get no confirmation.
     */
    public static void SetWorldID(final String worldID)
    {
        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void  run ()
            {
                Session session = Session.getInstance();

                if (session == null)
                {
                    PluginCommon.SetLog("[Monster] SetWorldID session is null");
                    return;
                }

                PluginCommon.SetLog("[Monster] SetWorldID :" + worldID);
                session.setWorld(worldID);
            }
        }, 0);
    }

    /**
     * Only writes the session ID to the log; it sends nothing to the SDK or to native code.
     */
    public static void SetNSGameLog(String sessionID)
    {
        PluginCommon.SetLog("[Monster] SetShippingGameLog :" + sessionID);
    }

    ///////////////////////////  Channel  //////////////////////////

    public static native void nativeOnConnectToChannelFailed(int errorCode, String playerID);

    public static native void nativeOnConnectToChannel();

    /**
     * Shared by ConnectToChannel's callback, which writes it, and getChannelConnectOption, which
     * reads it. Each connect result clears it, and only a failed connect that comes with options
     * fills it again. SelectChannelConnectOption can therefore find an option only after such a
     * failure, until the next ConnectToChannel result arrives.
     */
    private static List<Session.ChannelConnectOption> channelConnectOptionList_ = new ArrayList<Session.ChannelConnectOption>();

    /**
     * Error codes here: -1 means the channel code did not map to a name, 0 means no session, and
     * otherwise the SDK result code is used. On failure, the player ID of any
     * LoadChannelConnection option in the returned list is sent along, or an empty string when
     * there is none.
     */
    public static void ConnectToChannel(final int channelCode)
    {
        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void  run () {


                PluginCommon.SetLog("[Monster] ConnectToChannel channelCode : " + channelCode);
                final String channel = getChannel(channelCode);
                PluginCommon.SetLog("[Monster] ConnectToChannel channel : " + channel);
                if (channel == null || channel == "")
                {
                    nativeOnConnectToChannelFailed(-1, "");
                    return;
                }

                Session session = Session.getInstance();
                if (session == null)
                {
                    nativeOnConnectToChannelFailed(0, "");
                    return;
                }

                session.connectToChannel(channel, new Session.ConnectToChannelListener()
                {
                    @Override
                    public void onConnect(Result result, List<Session.ChannelConnectOption> options)
                    {
                        if (result.isSuccess())
                        {
                            PluginCommon.SetLog("[Monster] OnConnectToChannel");
                            // Clearing on success as well means options from an earlier failure
                            // cannot be picked by a later SelectChannelConnectOption.
                            channelConnectOptionList_.clear();

                            nativeOnConnectToChannel();
                        }
                        else
                        {
                            PluginCommon.SetLog("[Monster] OnConnectToChannel fail");
                            channelConnectOptionList_.clear();

                            if (options != null)
                            {
                                PluginCommon.SetLog("[Monster] OnConnectToChannel fail list add");
                                channelConnectOptionList_.addAll(options);
                            }

                            PluginCommon.SetLog("[Monster] OnConnectToChannel fail Before GetValue");
                            // The lookup compares against the integer value of the
                            // LoadChannelConnection type, the same comparison
                            // SelectChannelConnectOption uses for the native side's integer.
                            Session.ChannelConnectOption option = getChannelConnectOption(Session.ChannelConnectOptionType.LoadChannelConnection.getValue());
                            PluginCommon.SetLog("[Monster] OnConnectToChannel fail after GetValue");
                            String playerId = "";
                            if (option != null)
                            {
                                PluginCommon.SetLog("[Monster] OnConnectToChannel fail Before playerId");
                                playerId = option.getPlayerID();
                            }

                            PluginCommon.SetLog("[Monster] OnConnectToChannel playerId" +playerId);
                            nativeOnConnectToChannelFailed(result.getCode(), playerId);
                        }
                    }
                });
            }
        }, 0);
    }

    /**
     * connectOption must use the same integer values as ChannelConnectOptionType.getValue(),
     * because getChannelConnectOption matches on that value. No match gives -1, a missing session
     * gives 0, and otherwise the SDK result decides between the two native callbacks.
     */
    public static void SelectChannelConnectOption(final int connectOption)
    {
        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void  run () {

                PluginCommon.SetLog("[Monster] SelectChannelConnectOption connectOption : " + connectOption);
                final Session.ChannelConnectOption option = getChannelConnectOption(connectOption);
                if (option == null)
                {
                    nativeOnSelectChannelConnectOptionFailed(-1);
                    return;
                }

                Session session = Session.getInstance();
                if (session == null)
                {
                    nativeOnSelectChannelConnectOptionFailed(0);
                    return;
                }

                session.selectChannelConnectOption(option, new Session.SelectChannelConnectOptionListener()
                {
                    @Override
                    public void onSelect(Result result)
                    {
                        if (result.isSuccess())
                        {
                            PluginCommon.SetLog("[Monster] OnSelectChannelConnectOption Success");
                            nativeOnSelectChannelConnectOption();
                        }
                        else
                        {
                            PluginCommon.SetLog("[Monster] OnSelectChannelConnectOption fail");
                            nativeOnSelectChannelConnectOptionFailed(result.getCode());

                            // The code is logged after the native callback has already been made.
                            PluginCommon.SetLog("[Monster] OnSelectChannelConnectOption fail result :" + result.getCode());
                        }
                    }
                });
            }
        }, 0);
    }

    public static native void nativeOnSelectChannelConnectOption();
    public static native void nativeOnSelectChannelConnectOptionFailed(int errorCode);

    /**
     * Linear search that returns the first option whose type value equals connectOption; returns
     * null when the list is empty or nothing matches, which callers treat as the -1 failure.
     */
    private static Session.ChannelConnectOption getChannelConnectOption(int connectOption)
    {
        for (int i = 0; i < channelConnectOptionList_.size(); i++)
        {
            Session.ChannelConnectOption option = channelConnectOptionList_.get(i);
            if (connectOption == option.getType().getValue())
            {
                return option;
            }
        }
        return null;
    }

    /**
     * Mirrors ConnectToChannel without the option list: -1 for an unmapped channel code, 0 for no
     * session, otherwise the SDK result code on failure.
     */
    public static void DisconnectFromChannel(final int channelCode)
    {
        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void  run () {
                PluginCommon.SetLog("[Monster] DisconnectFromChannel");
                final String channel = getChannel(channelCode);
                if (channel == null || channel == "")
                {
                    nativeOnDisConnectToChannelFailed(-1);
                    return;
                }

                Session session = Session.getInstance();
                if (session == null)
                {
                    nativeOnDisConnectToChannelFailed(0);
                    return;
                }

                session.disconnectFromChannel(channel, new Session.DisconnectFromChannelListener()
                {
                    public void onDisconnect(Result result)
                    {
                        if (result.isSuccess())
                        {
                            PluginCommon.SetLog("[Monster] OnDisconnectFromChannel Success");
                            nativeOnDisConnectToChannel();
                        }
                        else
                        {
                            PluginCommon.SetLog("[Monster] OnDisconnectFromChannel fail");
                            nativeOnDisConnectToChannelFailed(result.getCode());
                            PluginCommon.SetLog("[Monster] OnDisconnectFromChannel fail result : " + result.getCode());
                        }
                    }
                });
            }
        }, 0);
    }

    public static native void nativeOnDisConnectToChannel();
    public static native void nativeOnDisConnectToChannelFailed(int errorCode);

    /**
     * Turns the native channel code into the SDK channel name. For example, 2 gives "GooglePlus"
     * and 5 gives "EmailAuth", while 0, 6 or any other unlisted code gives an empty string, which
     * every caller treats as an invalid channel.
     */
    private static String getChannel(int channelCode)
    {
        String channel = "";
        if (channelCode == 1 /*CHANNEL_FACEBOOK*/)
        {
            channel = "Facebook";
        }
        else if (channelCode == 2 /*CHANNEL_GOOGLE*/)
        {
            channel = "GooglePlus";
        }
        else if (channelCode == 3 /*CHANNEL_GAME_CENTER*/)
        {
            channel = "GameCenter";
        }
        else if (channelCode == 4 /*CHANNEL_EVERY_ZALVOVAN*/)
        {
            channel = "EveryZalvovan";
        }
        else if (channelCode == 5/*CHANNEL_EMAIL_AUTH*/)
        {
            channel = "EmailAuth";
        }
        return channel;
    }

    /**
     * Reports an empty ID when there is no session or the code does not map to a channel;
     * otherwise it reports whatever the session returns for that channel name.
     */
    public static void GetChannelId(final int channelCode)
    {
        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void  run () {
                Session session = Session.getInstance();
                String channelID = "";
                if (session != null)
                {
                    final String channel = getChannel(channelCode);
                    if (channel != null && channel != "")
                    {
                        channelID = session.getChannelID(channel);
                    }
                }

                nativeOnGetChannelId(channelID);
            }
        }, 0);
    }

    public static native void nativeOnGetChannelId(String channelID);



    /**
     * A channel counts as connected only when the auth server's JSON and the session agree. For
     * example, if the "google" entry is "123" and getChannelID("GooglePlus") is also "123", Google
     * is true; if the session returns "" or "456", it is false. Only Google, Facebook and email
     * are checked. If the JSON fails to parse, the session IDs are never read and all three are
     * false.
     */
    public static void GetChannelIdList()
    {
        PluginCommon.getHandler().postDelayed(new Runnable() {
            public void run() {
                PluginCommon.SetLog("[Monster] PluginZalvovanSJava GetChannelIdList start");
                Session session = Session.getInstance();

                String authGoogleChannelId = "";
                String authFaceBookChannelId = "";
                String authEmailChannelId = "";

                String googleChannelId = "";
                String faceBookChannelId = "";
                String emailChannelId = "";

                if (session != null) {
                    String channelIdList = session.getConnectedChannelsByAuthServer();

                    try {
                        JSONObject rootObject = new JSONObject(channelIdList);

                        // optString returns an empty string for a missing key, so an absent
                        // channel ends up not connected.
                        authGoogleChannelId = rootObject.optString("google");
                        authFaceBookChannelId = rootObject.optString("facebook");
                        authEmailChannelId = rootObject.optString("mailUser");

                        googleChannelId = session.getChannelID("GooglePlus");
                        faceBookChannelId = session.getChannelID("Facebook");
                        emailChannelId = session.getChannelID("EmailAuth");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                PluginCommon.SetLog("[Monster] PluginZalvovanSJava GetChannelIdList authGoogleChannelId :" + authGoogleChannelId);
                PluginCommon.SetLog("[Monster] PluginZalvovanSJava GetChannelIdList authFaceBookChannelId :" + authFaceBookChannelId);
                PluginCommon.SetLog("[Monster] PluginZalvovanSJava GetChannelIdList authEmailChannelId :" + authEmailChannelId);

                PluginCommon.SetLog("[Monster] PluginZalvovanSJava GetChannelIdList googleChannelId :" + googleChannelId);
                PluginCommon.SetLog("[Monster] PluginZalvovanSJava GetChannelIdList faceBookChannelId :" + faceBookChannelId);
                PluginCommon.SetLog("[Monster] PluginZalvovanSJava GetChannelIdList emailChannelId :" + emailChannelId);

                boolean isGoogleConnected = false;
                if (!TextUtils.isEmpty(authGoogleChannelId) && authGoogleChannelId.equals(googleChannelId))
                    isGoogleConnected = true;

                boolean isFaceBookConnected = false;
                if (!TextUtils.isEmpty(authFaceBookChannelId) && authFaceBookChannelId.equals(faceBookChannelId))
                    isFaceBookConnected = true;

                boolean isEmailAuthConnected = false;
                if (!TextUtils.isEmpty(authEmailChannelId) && authEmailChannelId.equals(emailChannelId))
                    isEmailAuthConnected = true;

                nativeOnIsConnectChannelList(isGoogleConnected, isFaceBookConnected, isEmailAuthConnected);
            }
        }, 0);
    }

    public static native void nativeOnIsConnectChannelList(boolean isGoogleConnected, boolean isFaceBookConnected, boolean isEmailAuthConnected);

    /**
     * Runs synchronously and returns its answer directly. True if the auth server JSON has a
     * non-empty "facebook", "google" or "mailUser" entry, checked in that order and stopping at
     * the first hit. Unlike GetChannelIdList, it does not compare against the session's own
     * channel IDs. A missing session or a parse failure gives false.
     */
    public static boolean IsConnectedChannelBefore()
    {
        PluginCommon.SetLog("[Monster] PluginZalvovanSJava IsConnectedChannelBefore");
        Session session = Session.getInstance();
        if (session == null)
        {
            return false;
        }

        String channelIdList = session.getConnectedChannelsByAuthServer();

        try
        {
            JSONObject rootObject = new JSONObject(channelIdList);

            String facebookChannelId = rootObject.optString("facebook");

            if(TextUtils.isEmpty(facebookChannelId) == false)
            {
                return true;
            }

            String googleChannelId  = rootObject.optString("google");

            if(TextUtils.isEmpty(googleChannelId) == false)
            {
                return true;
            }

            String mailChannel  = rootObject.optString("mailUser");

            return TextUtils.isEmpty(mailChannel) == false;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    ///////////////////////// Coupon View ///////////////////////////

    public static void ShowCouponView()
    {
        // Like the other Show entry points below, this builds its Contents item on the caller's
        // thread and leaves the queued display and state reporting to showWebView.
        PluginCommon.SetLog("[Monster] ShowCouponView");
        Contents contentsItem = new Coupon();
        showWebView(contentsItem);
    }

    ///////////////////////// CS View ///////////////////////////////

    public static void ShowCustomerSupport()
    {
        PluginCommon.SetLog("[Monster] ShowCustomerSupport");

        Contents contentsItem = new CustomerSupport.Home();
        showWebView(contentsItem);
    }

    ////////////////////////// Forum View ///////////////////////////

    public static void ShowForumView()
    {

        PluginCommon.SetLog("[Monster] ShowForumView");
        Contents contentsItem = new Forum.Official();
        showWebView(contentsItem);
    }

    /**
     * The link is given to the guild forum content as is; showWebView reports how the view opened
     * or failed.
     */
    public static void ShowForumViewWithID(String link)
    {
        PluginCommon.SetLog("[Monster] ShowForumViewWithID");
        Contents contentsItem = new Forum.Guild(link);
        showWebView(contentsItem);
    }

    ////////////////////////  Common WebView ///////////////////////////

    public static void ShowCommonWebview(String link)
    {
        PluginCommon.SetLog("[Monster] ShowCommonWebview");
        Contents contentsItem = new CommonWebView(link);
        showWebView(contentsItem);
    }

    ///////////////////////// Promotion ///////////////////////////////

    public static void ShowPromotionWebview(int pageType)
    {
        // Picks the content from the native page type. For example, 2 gives the event page and 801
        // the monitoring page, while an unlisted value such as 7 is passed to the general
        // Promotion constructor unchanged.
        PluginCommon.SetLog("[Monster] ShowPromotionWebview");

        Contents contentsItem;
        switch (pageType)
        {
            case /*MAIN*/ 1:
                contentsItem = new Promotion.Main();
                break;
            case /*EVENT*/ 2:
                contentsItem = new Promotion.Event();
                break;
            case /*ETC*/ 3:
                contentsItem = new Promotion.Etc();
                break;
            case /*MONITORING*/ 801:
                contentsItem = new Promotion.Monitoring();
                break;
            default:
                contentsItem = new Promotion(pageType);
                break;
        }

        showWebView(contentsItem);
    }

    /////////////////////////// Guide //////////////////////////////////

    public static void ShowGuideView(String link)
    {
        PluginCommon.SetLog("[Monster] ShowGuideView");
        Contents contentsItem = new GameGuide(link);
        showWebView(contentsItem);
    }

    ///////////////////////////  Notice //////////////////////////////

    public static void ShowNoticeView(boolean isInGameNotice)
    {
        // true opens the in-game notice and false the intro notice.
        PluginCommon.SetLog("[Monster] ShowNoticeView");
        Contents contentsItem;
        if (isInGameNotice)
        {
            contentsItem = new Notice.InGame();
        }
        else
        {
            contentsItem = new Notice.Intro();
        }

        showWebView(contentsItem);
    }

    ///////////////////////// Chnnel Connect /////////////////////////

    public static void ShowChannelConnectView(boolean isRegister)
    {
        // true shows the guest registration content and false the account linking content.
        PluginCommon.SetLog("[Monster] ShowChannelConnectView");
        Contents contentsItem;
        if(isRegister)
        {
            contentsItem = new ChannelConnect.Guest();
        }
        else
        {
            contentsItem = new ChannelConnect.Link();
        }

        showWebView(contentsItem);
    }


    /**
     * Queues the view and reports its states through nativeOnViewOpened: OPENED gives 2, CLOSED 1,
     * REWARDED 3, and FAILED gives 4 for result code -6501005 or 0 for any other failure. States
     * not listed in the switch produce no callback.
     */
    public static void showWebView(final Contents contentsItem)
    {
        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void  run () {
                WebView.contents(contentsItem).listener(new OnWebViewEventListener() {
                    @Override
                    public void onEvent(WebViewState state, WebViewResult result)
                    {
                        switch (state) {
                            case OPENED:
                            {
                                PluginCommon.SetLog("[Monster] showWebView OPENED");
                                nativeOnViewOpened(2/*ON_UI_OPENED*/);
                                break;
                            }
                            case CLOSED:
                            {
                                PluginCommon.SetLog("[Monster] showWebView CLOSED");
                                nativeOnViewOpened(1/*ON_UI_CLOSE*/);
                                break;
                            }
                            case FAILED:
                            {
                                PluginCommon.SetLog("[Monster] showWebView FAILED");
                                // On FAILED the result object is read for its code, so this branch
                                // expects the SDK to supply one with the failure.
                                if (result.getResultCode() == -6501005)
                                {
                                    nativeOnViewOpened(4/*ON_UI_FAILED_OPEN*/);
                                }
                                else
                                {
                                    nativeOnViewOpened(0/*ON_UI_NONE*/);
                                }
                                break;
                            }
                            case REWARDED:
                                PluginCommon.SetLog("[Monster] showWebView REWARDED");
                                nativeOnViewOpened(3/*ON_UI_REWARD*/);
                                break;
                        } // switch
                    }
                }).show();
            }
        }, 0);

    }


    ///////////////////////// ShowExitView ///////////////////////////

    public static void ShowExitView()
    {

    }

    /**
     * One native hook shared by the web views and the COPPA, review and terms popups, which all
     * use the same numbers: 0 failed, 1 closed, 2 opened, 3 rewarded, and 4 the web view's
     * specific open failure. The native side cannot tell from the value which view sent it.
     */
    public static native void nativeOnViewOpened(int type);



    ////////////////////// Tag ///////////////////////////////////////////////////

    public static void SetTag(final String tagName)
    {
        // Sends the tag under key "tag" with Profile command 3. The result comes back through the
        // profile listener as command 3, and setTagList only logs it, so SetTag never calls back
        // into native code.
        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void  run () {
                PluginCommon.SetLog("[Monster] PluginZalvovanSJava SetTag tagName :" + tagName);
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("tag", tagName);
                Profile.execute(3, params);
            }
        }, 0);

    }

    /**
     * Reports only the first tag. For example, a successful ["a","b"] gives "a", while a failure
     * or an empty list gives an empty string.
     */
    public static void RequestTag()
    {
        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void  run () {
                PluginCommon.SetLog("[Monster] PluginZalvovanSJava RequestMyTag");
                Profile.requestMyTag(new Profile.RequestMyTagListener() {

                    @Override
                    public void onReceived(Result result, List<String> tagList) {

                        String tagName = "";

                        if(result.isSuccess()) {
                            if(tagList.size() > 0)
                            {
                                tagName = tagList.get(0);
                                PluginCommon.SetLog("[Monster] PluginZalvovanSJava RequestMyTag success");
                            }
                        } else {
                            PluginCommon.SetLog("[Monster] PluginZalvovanSJava RequestMyTag fail");
                        }

                        nativeOnRequestTag(tagName);
                    }
                });
            }
        }, 0);

    }


    public static native void nativeOnRequestTag(String tagName);


    ///////////////////////////// CoppaState /////////////////////////////////////

    public static void CheckCoppaState()
    {
        // Runs TermsOfService command 2 with an empty parameter map; no listener is attached here,
        // so any result is handled by the SDK.
        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void  run () {
                PluginCommon.SetLog("[Monster] CheckCoppaState");
                TermsOfService.execute(2,new HashMap<String, Object>());
            }
        }, 0);

    }

    /////////////////////////// Language ///////////////////////////

    public static void SetLanguage(final String language)
    {
        // Without a session the language is not set at all. Otherwise codes are matched exactly
        // and in upper case: "ZH_CN" selects simplified and "ZH" traditional Chinese, while "en",
        // "PT_BR" or any unlisted code leaves Language.NONE, which is still passed to
        // Configuration.
        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void  run () {
                Session session = Session.getInstance();

                if (session == null)
                {
                    PluginCommon.SetLog("[Monster] SetLanguage session is null");
                    return;
                }

                PluginCommon.SetLog("[Monster] SetLanguage :" + language);
                Language lan = Language.NONE;

                switch (language)
                {
                    case "EN" :
                    {
                        lan = Language.ENGLISH;
                        break;
                    }
                    case "KO" :
                    {
                        lan = Language.KOREAN;
                        break;
                    }
                    case "FR" :
                    {
                        lan = Language.FRENCH;
                        break;
                    }
                    case "DE" :
                    {
                        lan = Language.GERMAN;
                        break;
                    }
                    case "IT" :
                    {
                        lan = Language.ITALIAN;
                        break;
                    }
                    case "ES" :
                    {
                        lan = Language.SPANISH;
                        break;
                    }

                    case "JA" :
                    {
                        lan = Language.JAPANESE;
                        break;
                    }

                    case "ZH_CN":
                    {
                        lan = Language.SIMPLIFIED_CHINESE;
                        break;
                    }
                    case "ZH":
                    {
                        lan = Language.TRADITIONAL_CHINESE;
                        break;
                    }
                    case "PT":
                    {
                        lan = Language.PORTUGUESE;
                        break;
                    }

                    case "RU":
                    {
                        lan = Language.RUSSIAN;
                        break;
                    }
                    case "TR":
                    {
                        lan = Language.TURKISH;
                        break;
                    }
                    case "TH":
                    {
                        lan = Language.THAI;
                        break;
                    }
                    case "ID":
                    {
                        lan = Language.INDONESIAN;
                        break;
                    }
                    case "AR":
                    {
                        lan = Language.ARABIC;
                        break;
                    }
                }

                Configuration.setLanguage(lan);
            }
        }, 0);

    }

    public static void ShowCoppaPopup()
    {

        // Logged on the caller's thread before the popup is queued.
        PluginCommon.SetLog("[Monster] ShowCoppaPopup");

        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void run()
            {
                // Uses the COPPA popup type and the shared nativeOnViewOpened numbers: 2 opened, 1
                // closed, 0 failed; there is no reward state here.
                TermsOfService.show(TermsOfService.COPPA, new TermsOfServiceEventListener()
                {
                    @Override
                    public void onEvent(TermsOfServiceState state)
                    {
                        switch (state)
                        {
                            case OPENED:
                            {
                                PluginCommon.SetLog("[Monster] ShowCoppaPopup onOpened");
                                nativeOnViewOpened(2/*ON_UI_OPENED*/);
                                break;
                            }
                            case CLOSED:
                            {
                                PluginCommon.SetLog("[Monster] ShowCoppaPopup CLOSED");
                                nativeOnViewOpened(1/*ON_UI_CLOSE*/);
                                break;
                            }
                            case FAILED:
                            {
                                PluginCommon.SetLog("[Monster] ShowCoppaPopup onFailed");
                                nativeOnViewOpened(0/*ON_UI_FailedClose*/);
                                break;
                            }

                        }
                    }
                });
            }
        }, 0);
    }

    public static void ShowReviewView()
    {
        // Same mapping as the web views, including REWARDED as 3, but this FAILED case has no
        // special code and always reports 0.
        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void  run () {

                GameReview.show(new GameReviewEventListener()
                {
                    @Override
                    public void onEvent(GameReviewState state)
                    {
                        switch (state)
                        {
                            case OPENED:
                            {
                                PluginCommon.SetLog("[Monster] GameReview OPENED");
                                nativeOnViewOpened(2/*ON_UI_OPENED*/);
                                break;
                            }
                            case CLOSED:
                            {
                                PluginCommon.SetLog("[Monster] GameReview CLOSED");
                                nativeOnViewOpened(1/*ON_UI_CLOSE*/);
                                break;
                            }
                            case FAILED:
                            {
                                PluginCommon.SetLog("[Monster] GameReview FAILED");
                                nativeOnViewOpened(0/*ON_UI_FailedClose*/);
                                break;
                            }
                            case REWARDED:
                            {
                                PluginCommon.SetLog("[Monster] GameReview REWARDED");
                                nativeOnViewOpened(3/*ON_UI_REWARD*/);
                                break;
                            }
                        }
                    }
                });
            }
        }, 0);
    }

    /**
     * Runs EmailAuth action 22 and passes the response's result code to the native side. A null
     * response ends the callback with no native call, so the native side may get no close event at
     * all.
     */
    public static void ShowEmailOption()
    {
        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void  run () {

                PluginCommon.SetLog("[Monster] ShowEmailOption");

                Request request = new Request();
                request.action = 22;
                request.callback = new Callback()
                {
                    @Override
                    public void onReceived(Response response)
                    {
                        if (response == null)
                            return;

                        nativeOnCloseEmailOption(response.resultCode);
                    }
                };

                EmailAuth.execute(request);
            }
        }, 0);
    }


    public static native void nativeOnCloseEmailOption(int resultCode);


    ///////////////////////////////// Email Recovery ////////////////////////////////
    public static void ShowEmailRecovery()
    {
        // Same flow as ShowEmailOption but with action 23 and its own native callback; a null
        // response is also ignored without a callback.
        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void  run () {

                PluginCommon.SetLog("[Monster] ShowEmailRecovery");

                Request request = new Request();
                request.action = 23;
                request.callback = new Callback()
                {
                    @Override
                    public void onReceived(Response response)
                    {
                        if (response == null)
                            return;

                        nativeOnCloseEmailRecovery(response.resultCode);
                    }
                };

                EmailAuth.execute(request);
            }
        }, 0);
    }


    public static native void nativeOnCloseEmailRecovery(int resultCode);

    ////////////////////////////////// Term Service ///////////////////////////////////

    public static void ShowTermServiceView()
    {
        // Shows the terms dialog with a listener that has one method per event. Open reports 2. A
        // failure reports 0 unless its code is -8 or -9, which produce no callback. Every close
        // reports 1 after the push choice and Facebook SDK settings have been applied.
        PluginCommon.SetLog("[Monster] ShowTermServiceView");

        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void run()
            {
                TermsOfService.show(new TermsListener()
                {
                    @Override
                    public void onOpened()
                    {
                        PluginCommon.SetLog("[Monster] ShowTermServiceView onOpened");
                        nativeOnViewOpened(2/*ON_UI_OPENED*/);
                    }

                    @Override
                    public void onFailed(int errorCode, String msg, Object status)
                    {
                        // Error codes -8 and -9 return silently, so the native side gets neither a
                        // failure nor a close for them.
                        if (errorCode == -9 || errorCode == -8)
                        {
                            return;
                        }

                        nativeOnViewOpened(0/*ON_UI_FailedClose*/);
                    }

                    @Override
                    public void onClosed(int result, String required_push, Map<String, Boolean> isPushTermsAgreed)
                    {
                        // The push choice is read only when the close result is 0, and only from
                        // the "game_news_and_offers_ko" entry; a missing map or a missing entry is
                        // logged and leaves the push setting untouched.
                        if (result == 0)
                        {
                            if (isPushTermsAgreed == null)
                            {
                                PluginCommon.SetLog("[Monster] ShowTermServiceView onClosed agreementMap is null");
                            }
                            else
                            {
                                Boolean pushAll = isPushTermsAgreed.get("game_news_and_offers_ko");
                                if (pushAll != null)
                                {
                                    TermsOfService.setInitialPushAllow(pushAll, null, null);
                                }
                                else
                                {
                                    PluginCommon.SetLog("[Monster] ShowTermServiceView onClosed isPushTermsAgreed is null");
                                }
                            }
                        }

                        PluginCommon.SetLog("[Monster] ShowTermServiceView CLOSED");

                        // These Facebook SDK switches are applied on every close, whatever the
                        // result, and before the native side is notified, so event logging is on
                        // by the time it learns the dialog closed.
                        FacebookSdk.setAutoInitEnabled(true);
                        FacebookSdk.fullyInitialize();
                        FacebookSdk.setAutoLogAppEventsEnabled(true);
                        FacebookSdk.setAdvertiserIDCollectionEnabled(true);

                        nativeOnViewOpened(1/*ON_UI_CLOSE*/);
                    }
                });
            }
        }, 0);
    }


    /////////////////////////// skeleton check /////////////////////////////////////

    public static void CheckYoutubeReward()
    {
        // On success only the reward flag reaches the native side; on failure the domain, code and
        // detail code go to a separate native callback.
        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void  run () {
                PluginCommon.SetLog("[Monster] CheckYoutubeReward");
                YoutubeRewards.getInstance().checkReward(new YoutubeRewards.RewardListener() {
                    @Override
                    public void onReward(Result result, boolean isReward) {
                        if (result.isSuccess()) {
                            nativeOnCheckYoutubeReward(isReward);
                        }
                        else {
                            nativeOnCheckYoutubeRewardFailed(result.getDomain(), result.getCode(), result.getDetailCode());
                        }
                    }
                });
            }
        }, 0);

    }
    
    private void checkReward() {

	    YoutubeRewards.getInstance().checkReward(new YoutubeRewards.RewardListener()
        {
	        @Override
	        public void onReward(Result result, boolean isReward)
            {
	            result.isSuccess();
	        }
	    });

	}

    public static native void nativeOnCheckYoutubeReward(boolean isRewarded);
    public static native void nativeOnCheckYoutubeRewardFailed(String domain, int errorCode, int detailCode);

    /**
     * Shows the purchase limit terms popup. It reports through its own native callback, using the
     * same values as nativeOnViewOpened (2 opened, 1 closed, 0 failed), so billing popups stay
     * apart from the shared view events.
     */
    public static void ShowBillingTermServiceView()
    {
        PluginCommon.SetLog("[Monster] ShowBillingTermServiceView");
        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void  run () {
                TermsOfService.show(TermsOfService.BUY_LIMIT, new TermsOfServiceEventListener() {
                    @Override
                    public void onEvent(TermsOfServiceState state) {

                        switch (state) {
                            case OPENED:
                                // 팝업이 열렸을 때.
                                PluginCommon.SetLog("[Monster] ShowBillingTermServiceView OPENED");
                                nativeOnBillingTermViewOpened(2);
                                break;
                            case CLOSED:
                                // 팝업이 닫혔을 때.
                                PluginCommon.SetLog("[Monster] ShowBillingTermServiceView CLOSED");
                                nativeOnBillingTermViewOpened(1);
                                break;
                            case FAILED:
                                // 팝업 열기에 실패했을 때.
                                PluginCommon.SetLog("[Monster] ShowBillingTermServiceView FAILED");
                                nativeOnBillingTermViewOpened(0);
                                break;
                        }
                    }
                });
            }
        }, 0);
    }

    public static native void nativeOnBillingTermViewOpened(int result);



    //////////////////////////// GetCertValue //////////////////////////////////////////

    public static void GetNmssCertValue(final String nonce)
    {
        // Passes the native side's nonce to NmssSa and returns its certificate value through
        // nativeOnGetCertValue; both the nonce and the value are written to the log.
        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void  run () {

                PluginCommon.SetLog("[Monster] PluginZalvovanSJava GetCertValue token :" + nonce);
                String certValue = NmssSa.getInstObj().getCertValue(nonce);
                PluginCommon.SetLog("[Monster] PluginZalvovanSJava GetCertValue certValue :" + certValue);
                nativeOnGetCertValue(certValue);
            }
        }, 0);
    }

    public static native void nativeOnGetCertValue(String certValue);



    /**
     * Reports the token that is current at call time, or an empty string when there is none. If
     * the token is missing or its data access has expired, reauthorization starts with the
     * activity, but its outcome is not waited for, so an expired token string is still sent this
     * time.
     */
    public static void GetFacebookAccessToken()
    {
        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void  run () {

                PluginCommon.SetLog("[Monster] PluginZalvovanSJava GetFacebookAccessToken start");
                AccessToken accessToken = AccessToken.getCurrentAccessToken();

                if (accessToken == null || accessToken.isDataAccessExpired())
                {
                    PluginCommon.SetLog("[Monster] PluginZalvovanSJava reauthorizeDataAccess");
                    LoginManager.getInstance().reauthorizeDataAccess(GameActivity.Get());
                }

                String token = accessToken != null ? accessToken.getToken() : "";
                PluginCommon.SetLog("[Monster] PluginZalvovanSJava GetFacebookAccessToken token received");
                nativeOnGetFacebookAccessToken(token);
            }
        }, 0);
    }

    public static native void nativeOnGetFacebookAccessToken(String accessToken);


    //////////////////////////// GetDeviceKey //////////////////////////////////////////

    public static String GetNMDeviceKey()
    {
        PluginCommon.SetLog("[Monster] Call GetNMDeviceKey");
        String key = Util.getNMDeviceKey();
        PluginCommon.SetLog("[Monster] getNMDeviceKey :" + key);

        return key;
    }

    private static void GetCommonLogElements()
    {
        CommonLog.getElements(new CommonLog.ElementListener() {
            @Override
            public void onGetElements(String elements) {
                PluginCommon.SetLog("[Monster] GetCommonLogElements :" + elements );
                nativeOnGetCommonLogElements(elements);
            }
        });
    }

    public static native void nativeOnGetCommonLogElements(String elements);

    /**
     * Holds the listener last registered; each SetCommonLogEventListener call, made on every
     * InitSDK with a session, replaces it.
     */
    private static CommonLog.CommonLogEventListener commonLogEventListener;

    private static void SetCommonLogEventListener()
    {
        // On each update the elements are fetched again and pushed through
        // nativeOnUpdateCommonLogElements.
        commonLogEventListener = new CommonLog.CommonLogEventListener() {
            @Override
            public void onUpdated() {
                PluginCommon.SetLog("[Monster] Update CommonLogElements");
                UpdateCommonLogElements();
            }
        };
        CommonLog.setCommonLogEventListener(commonLogEventListener);
    }
    private static void UpdateCommonLogElements()
    {
        CommonLog.getElements(new CommonLog.ElementListener() {
            @Override
            public void onGetElements(String elements) {
                PluginCommon.SetLog("[Monster] UpdateCommonLogElements :" + elements );
                nativeOnUpdateCommonLogElements(elements);
            }
        });
    }

    public static native void nativeOnUpdateCommonLogElements(String elements);

    /**
     * Runs on the caller's thread. paramMap must be a JSON object string. For example,
     * {"a":1,"b":{"c":"x"}} becomes a map with a=1 and b as a nested map holding c=x. Text that
     * does not parse prints a trace and sends no log.
     */
    public static void SendGameLog(String command, String paramMap, int category, int subCategory)
    {
        try {
            HashMap<String, Object> dataSet = null;
            dataSet = deserializeJson(new JSONObject(paramMap));

            CommonLog.sendGameLog(category, subCategory, command, dataSet);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }



    }


    /**
     * Turns a JSON object into a HashMap, recursing into nested objects so each level becomes a
     * map. Arrays, JSONObject.NULL and primitive values are stored as json.get returns them, so
     * arrays stay JSONArray. A key whose read throws is skipped and the rest are still copied. The
     * recursion goes as deep as the objects are nested.
     */
    public static HashMap<String, Object> deserializeJson(JSONObject json)
    {
        Iterator<String> keys = json.keys();
        HashMap<String, Object> dataSet = new HashMap<>();
        while (keys.hasNext())
        {
            String key = keys.next();
            try
            {
                Object object = json.get(key);

                if (object instanceof JSONObject)
                {
                    JSONObject innerDataSet = (JSONObject) object;
                    Map<String, Object> map = deserializeJson(innerDataSet);
                    object = map;
                }
                dataSet.put(key, object);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return dataSet;
    }

    /**
     * Queued; passes the ID to Profile without checking for a session and without any native
     * callback.
     */
    public static void SetCharacterID(final String characterID)
    {
        PluginCommon.getHandler().postDelayed(new Runnable()
        {
            public void  run () {
                PluginCommon.SetLog("[Monster] PluginZalvovanSJava SetCharacterID characterID:" + characterID);

                Profile.setCharacterID(characterID);
            }
        }, 0);

    }


};
