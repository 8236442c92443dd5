/*
 * Connects the game to the NmssSa library. create registers a callback that passes each
 * detection's number and name to native code, and initSecurity starts the library with the player
 * ID. The class also relays the activity lifecycle and touch coordinates to it.
 */
package com.zalvovan.marvelfr;

import com.evrivel.ue4.GameActivity;

import nmss.app.NmssSa;

//보안 관련
public class PluginZalvovanSSecurity {
	
	public static native void nativeOnDetectNotify(int detectionNum, String detectionName);

	/**
	 * Call this first: initSecurity and DetectAppFalsification use getInstObj() without the null
	 * check that onResume, onPause and OnMouseDown make.
	 */
	public static void create(GameActivity currentActivity){
		NmssSa.DetectCallBack detectionListener = new NmssSa.DetectCallBack() {
			@Override
			public void onDetectNotify(int type, String name) {
				nativeOnDetectNotify(type, name);
			}
		};
		
		PluginCommon.SetLog("[Monster] PluginZalvovanSSecurity create");
		
		NmssSa.getInstObj().init(currentActivity, detectionListener);
		
		PluginCommon.SetLog("[Monster] PluginZalvovanSSecurity create end");
		
	}
	
	public static void initSecurity(String pid){
		PluginCommon.SetLog("[Monster] PluginZalvovanSSecurity initSecurity pid :" + pid);
		
		NmssSa.getInstObj().run(pid);
		
		PluginCommon.SetLog("[Monster] PluginZalvovanSSecurity initSecurity end");
		
	}
	
	public static void onResume(){
		PluginCommon.SetLog("[Monster] PluginZalvovanSSecurity onResume");
		
		NmssSa instObj = NmssSa.getInstObj();

		if (instObj != null) instObj.onResume();

		PluginCommon.SetLog("[Monster] PluginZalvovanSSecurity onResume end");
	}

	public static void onPause(){
		PluginCommon.SetLog("[Monster] PluginZalvovanSSecurity onPause");

		NmssSa instObj = NmssSa.getInstObj();
		
		if (instObj != null) instObj.onPause();
		
		PluginCommon.SetLog("[Monster] PluginZalvovanSSecurity onPause end");
	}

	public static void DetectAppFalsification(final boolean _showMgs, final boolean _terminateApp)
		{
			// Unlike the other methods here, this one is posted to PluginCommon's handler instead
			// of running on the caller's thread.
			PluginCommon.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					NmssSa.getInstObj().detectApkIntgError(_showMgs, _terminateApp);
				}
			}, 0);
		}
	
		public static void OnMouseDown(int pointX, int pointY){
		NmssSa obj = NmssSa.getInstObj();
		if (obj != null) {
			obj.GetPoint(pointX, pointY);
		}
	}
}
