/*
 * Bridges the game's push-notification settings and local notifications between native code and
 * the PushNotification and LocalPushNotification libraries. Each non-native public method posts
 * its work to PluginCommon's handler with zero delay and does nothing when the application context
 * is null. Settings cross the bridge as small integers: GetAllowType turns the game's 0/1/2 into
 * NONE/ON/OFF for SetPushAllow, and GetAllowTypeToInt turns library values back into 1 or 2 for
 * GetPushAllow. Results of both settings calls come back later through the nativeOnGetPushAllow
 * and nativeOnSetPushAllow callbacks, not as return values.
 */
package com.zalvovan.marvelfr;

import android.content.Context;

import androidx.work.WorkManager;

import com.evrivel.ue4.GameActivity;
import com.zalvovan.Result;
import com.zalvovan.pushnotification.LocalPushNotification;
import com.zalvovan.pushnotification.PushNotification;
import com.zalvovan.pushnotification.PushNotificationPayload;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class PluginZalvovanSPush {
	
	
	/**
	 * Receives the notice, game and night-notice settings as 1 (ON) or 2 (anything else), or -1
	 * for all three when the query fails.
	 */
	public static native void nativeOnGetPushAllow(int notice, int game, int nightNotice);

	// 수신설정 얻기
	public static void GetPushAllow(){
		PluginCommon.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Context context = GameActivity.Get().getApplicationContext();
				if (context != null)
				{
					PushNotification.INSTANCE.getAllowPushNotification(context,
							new Function2<Result, PushNotification.AllowTypes, Unit>() {
								@Override
								public Unit invoke(Result result, PushNotification.AllowTypes types) {
									if (result.isSuccess()) {
										// Success
										int noticeType = GetAllowTypeToInt(types.getNotice());
										int gameType = GetAllowTypeToInt(types.getGame());
										int nightNoticeType = GetAllowTypeToInt(types.getNightNotice());
										PluginCommon.SetLog("[Monster] SetPush Success"); 
										nativeOnGetPushAllow(noticeType,gameType,nightNoticeType);
									} else {
										// Failure
										PluginCommon.SetLog("[Monster] SetPush fail result :" +result.getCode()  + "detail : " + result.getDetailCode());
										// Three -1 values mark failure, a value GetAllowTypeToInt
										// never produces.
										nativeOnGetPushAllow(-1,-1,-1);
									}

									// The callback's Unit result carries nothing, so null is
									// returned.
									return null;
								}
							}
					);
				}
			}
		}, 0);
	}

	/**
	 * result is true only on library success; detailCode is passed on in both cases, and -9999
	 * marks the not-registered case, which never reaches the library.
	 */
	public static native void nativeOnSetPushAllow(boolean result,int detailCode);

	// 수신설정 변경
	public static void SetPushAllow(final int _notice, final int _game,final  int _nightNotice){
		PluginCommon.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Argument order is notice, game, night notice, the same order as the native
				// parameters.
				PushNotification.AllowTypes pushSetting = new PushNotification.AllowTypes(
						GetAllowType(_notice), //notice
						GetAllowType(_game),  //game
						GetAllowType(_nightNotice)
				);


				Context context = GameActivity.Get().getApplicationContext();
				if (context != null)
				{

					// When the device is not registered, the library call is skipped and failure
					// is reported straight to native code.
					if (PushNotification.INSTANCE.isRegistered(context)) {
						PushNotification.INSTANCE.setAllowPushNotification(context, pushSetting,
								new Function1<Result, Unit>() {
									@Override
									public Unit invoke(Result result) {
										boolean resultBool = false;

										if (result.isSuccess()){
											// Success
											PluginCommon.SetLog("[Monster] SetPush Success");
											resultBool = true;
										} else {
											// Failure
											PluginCommon.SetLog("[Monster] SetPush fail result :" +result.getCode()  + "detail : " + result.getDetailCode());
										}
										nativeOnSetPushAllow(resultBool, result.getDetailCode());
										return null;
									}
								}
						);
					}else{
						PluginCommon.SetLog("[Monster] SetPush PushNotification.isRegistered is false");
						nativeOnSetPushAllow(false,-9999);
					}
				}
			}
		}, 0);
	}


	/**
	 * Only ON maps to 1; OFF and NONE both map to 2, so SetPushAllow(0, …) followed by
	 * GetPushAllow reports 2 for that type, not 0.
	 */
	private static int GetAllowTypeToInt(PushNotification.AllowType _type){
		int returnValue = 0;
		if(_type == PushNotification.AllowType.ON){
			returnValue = 1;
		}else{
			returnValue = 2;
		}
		return returnValue;
	}
	
	/**
	 * Values outside 0–2 fall back to NONE, e.g. 5 or -1 both become NONE.
	 */
	private static PushNotification.AllowType GetAllowType(int _type){
		PushNotification.AllowType returnValue = PushNotification.AllowType.NONE;
		if(_type == 0){
			returnValue = PushNotification.AllowType.NONE;
		}else if (_type == 1){
			returnValue = PushNotification.AllowType.ON;
		}else if (_type == 2){
			returnValue = PushNotification.AllowType.OFF;
		}
		return returnValue;
	}

	public static void CancleAllLocalPush(){
		PluginCommon.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				PluginCommon.SetLog("[Monster] CancleAllLocalPush");
				
				Context context = GameActivity.Get().getApplicationContext();
				if (context != null)
				{
					LocalPushNotification.INSTANCE.cancelAllLocalNotifications(context);
				}
			}
		}, 0);
	}


	/**
	 * Cancels every unfinished WorkManager job carrying the tag, e.g. localID 7 targets
	 * "NSP-Local-Group-7"; WorkManager queues the cancel, so it may not be done when this returns.
	 */
	public static void CancleLocalPush(final int localID){
		PluginCommon.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				PluginCommon.SetLog("[Monster] CancleLocalPush localID :" + localID);
				
				Context context = GameActivity.Get().getApplicationContext();
				if (context != null)
				{
					// The game cancels by the number it scheduled under (SendLocalPush's _type, the work's group tag).
					WorkManager.getInstance(context).cancelAllWorkByTag("NSP-Local-Group-" + localID);
				}
			}
		}, 0);
	}

	public static void SendLocalPush(final int second, final int _type, final String _title, final String _message){

		PluginCommon.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				PluginCommon.SetLog("[Monster] SendLocalPush second :" + second);
				PluginCommon.SetLog("[Monster] SendLocalPush _type :" + _type);
				PluginCommon.SetLog("[Monster] SendLocalPush _title :" + _title);
				PluginCommon.SetLog("[Monster] SendLocalPush _message :" + _message);
				
				Context context = GameActivity.Get().getApplicationContext();
				
				
				if (context != null)
				{
					// The message comes before the title in the constructor; the remaining fields
					// are left as 0, empty strings and null.
					PushNotificationPayload payload = new PushNotificationPayload(
														_message,
														_title,
														0,
														"",
														"",
														"",
														"",
														"",
														null );

					LocalPushNotification.INSTANCE.setLocalNotification(context,second,_type, payload);
					PluginCommon.SetLog("[Monster] SendLocalPush send");
				}
			}
		}, 0);
	}
}
