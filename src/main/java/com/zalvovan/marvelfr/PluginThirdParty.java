/*
 * Sets up the Singular and Firebase analytics SDKs for the game, tags both with the player's ID
 * and forwards game events to them. Most entry points post their work to PluginCommon's handler
 * with zero delay, so the work runs in posting order on that handler's thread, not on the
 * caller's. InitThirdParty has to run first, because it fills m_UseSingular and
 * mFirebaseAnalytics, and the ID and event methods skip their work while these are unset.
 */
package com.zalvovan.marvelfr;

import android.content.Context;
import android.os.Bundle;

import com.evrivel.ue4.GameActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

import java.util.Map;

import org.json.JSONObject;

// 써드파티 관련 
public class PluginThirdParty {

    /**
     * Read and written only inside InitThirdParty's posted runnable, so a repeat call skips the
     * setup block.
     */
    private static boolean m_isThirdInit = false;
    private static boolean m_isSingularInit  = false;
    
    /**
     * Fixed by the first InitSingular call; every Singular method returns early while it is false.
     */
    private static boolean m_UseSingular = false;
    
    
    public static native void nativeOnInitThirdPartySDK();
    public static native void nativeOnInitSingularSDK();
    
    
    // 목표
    // UE4 에서 사이에서 fire base 및 Singular 세팅 
    // 또한 유저아이디 업데이트 
    

    static void InitSingular(boolean isUse){
    	
    	// The flag is set before isUse is read, so the first call decides m_UseSingular:
    	// InitSingular(false) followed by InitSingular(true) leaves Singular off.
    	if(m_isSingularInit == false){
    		m_isSingularInit = true;
    	}else{
    		return;
    	}
        
        PluginCommon.SetLog("[Monster] InitSingular");

        m_UseSingular = isUse;
        if (!m_UseSingular) return;
        
        SingularConfig config = new SingularConfig("YOUR_SINGULAR_API_KEY", "YOUR_SINGULAR_SECRET");
        Context context = GameActivity.Get().getApplicationContext();
        if (context  != null){
            Singular.init(context, config);
        }
    }
  

    static void InitThirdParty(final boolean useSingular){

    	PluginCommon.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {

				if(m_isThirdInit == false){
					m_isThirdInit = true;
					
					PluginCommon.SetLog("[Monster] InitThirdParty ");
					
	                InitSingular(useSingular);
	                initFirebase();
				}
                
				// Outside the guard, so a second InitThirdParty still reports completion to native
				// code.
				nativeOnInitThirdPartySDK();
			}
		}, 0);
    }
    
    
    /**
     * If posted after InitThirdParty on the same handler, this runs after setup; if posted before
     * it, both IDs are dropped because the SDK state is still unset.
     */
    static void SetThirdPartyPid(final  String userID){

    	PluginCommon.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				PluginCommon.SetLog("[Monster] SetThirdPartyPid ");
				setSingularUserID(userID);
				setFirebaseUserID(userID);
			}
		}, 0);
    }
    
    
    ////////////////////////
    // Singular

    private static void setSingularUserID(String UID)
    {
    	if (!m_UseSingular) return;
        PluginCommon.SetLog("[Monster] setSingularUserID");
        
        Context context = GameActivity.Get().getApplicationContext();
        if (context != null) {
            Singular.setCustomUserId(UID);
        }
    }

    static void SendSingularEvent(final String eventName){

        // Checked on the caller's thread before posting, so events sent before InitThirdParty's
        // runnable has run are dropped, not queued.
        if (!m_UseSingular) return;
        
    	PluginCommon.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				PluginCommon.SetLog("[Monster] SendSingularEvent");
				
				Context context = GameActivity.Get().getApplicationContext();
		        if (context  != null){
		            Singular.event(eventName);
		        }
			}
		}, 0);

    }
    

    static void SendSingularEventWithArgs(final String eventName, final Map<String, Object> args) {

        if (!m_UseSingular) return;

        PluginCommon.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				
				PluginCommon.SetLog("[Monster] SendSingularEventWithArgs");
		        
		        Context context = GameActivity.Get().getApplicationContext();
		        if (context  != null){
		            Singular.eventJSON(eventName, new JSONObject(args));
		        }
			}
		}, 0);
    }
    
    
    
    
    
    ///////////////////////////
    // fire base
    
    private static FirebaseAnalytics mFirebaseAnalytics;

    static void initFirebase() {
        PluginCommon.SetLog("[Monster] initFirebase ");
        
        // Uses the activity as the context; until this runs the field stays null and every
        // Firebase call is skipped.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(GameActivity.Get());
    }

    private static void setFirebaseUserID(String userID) {
        PluginCommon.SetLog("[Monster] setFirebaseUserID");
        
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setUserId(userID);
        }
    }
    
    static void SendFirebaseEvent(final String eventName){
        
    	PluginCommon.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				PluginCommon.SetLog("[Monster] SendFirebaseEvent");
				if (mFirebaseAnalytics != null) {
					mFirebaseAnalytics.logEvent(eventName, null);
				}
			}
		}, 0);

    }
    
    
    static void SendFirebaseEventWithArgs(final String eventName, final Map<String, String> args) {
        
        PluginCommon.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				
				PluginCommon.SetLog("[Monster] SendFirebaseEventWithArgs");
                Bundle params = new Bundle();
				
				// args must not be null; each entry is copied as a string parameter, e.g.
				// {"stage":"3"} logs the event with stage="3".
				for (Map.Entry<String, String> entry : args.entrySet()) {
					params.putString(entry.getKey(), entry.getValue());
				}
	            
	            if (mFirebaseAnalytics != null) {
	                mFirebaseAnalytics.logEvent(eventName, params);
	            }
			}
		}, 0);	
    }
  
}
