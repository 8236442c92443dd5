/*
 * Wraps the game SDK manager so callers can read CPU and GPU levels, temperatures, GPU frame time
 * and refresh rates, and can request frequency levels and refresh rates. The constructor runs
 * init, and on any failure drops the manager so IsAvailable returns false. Most other methods use
 * the manager without a null check, so callers should check IsAvailable first. Listener callbacks
 * record the latest temperature warning under a dedicated lock and refresh the supported-rate
 * list, which is guarded by this object's monitor.
 */
package com.evrivel.ue4;

import android.util.Log;

import com.samsung.android.gamesdk.GameSDKManager;

import java.util.StringTokenizer;

public class AndroidGameSDK implements GameSDKManager.Listener {
	
	private String TAG = "AndroidGameSDK";
	private GameSDKManager mManager = null;
	
	private Integer mTemperatureWarningLevel = 0;
	private final Object mTemperatureLock = new Object();
	private int[] mRefreshRates;
	private int mTargetRefreshRate = -1;
	private int mPrevTargetRefreshRate = -1;
	
	public AndroidGameSDK() {
		super();
		mManager = new GameSDKManager();
		// A failed init leaves a manager that was never initialized, so it is discarded and
		// IsAvailable reports false.
		if( init() == false ){
			mManager = null;
		}
		
	}
	
	public boolean IsAvailable(){
		return mManager != null;
	}
	public boolean SetFrequencyLevel(int cpu, int gpu){
		return mManager.setLevelWithScene("UE4", cpu, gpu);
	}

	public boolean setDisableTMLevel(int mask){
		return mManager.setDisableTMLevel(mask);
	}

	public int GetCpuLevelMax(){
		return mManager.getCPULevelMax();
	}

	public int GetGpuLevelMax(){
		return mManager.getGPULevelMax();
	}

	public int GetCurrentRefreshRate(){
		if (!isVariableRefreshRateSupported()) return -1;
		return mManager.getCurrentRefreshRate();
	}

	public double GetGPUFrameTime(){	
		// Sentinel returned when the SDK call throws, so callers can tell a failed read from a
		// real frame time.
		double val = -999.0;
		try{
			val = mManager.getGpuFrameTime();
		}catch(Exception e){};
		
		return val;	
	}
	
	public int GetGpuJTLevel(){	
			return mManager.getGpuJTLevel();	
		} 
	
	public int GetCpuJTLevel(){	
		return mManager.getCpuJTLevel();	
	} 
	public int GetSkinTempLevel(){
		return mManager.getSkinTempLevel();
	}
	public double GetHighPrecisionTemp(){
		return mManager.getHighPrecisionSkinTempLevel();
	}
	public int GetMajorVersion() {
		String dotSeparatedVersion = mManager.getVersion();
		// Major version is the text before the first dot, e.g. "3.4" gives 3.
		StringTokenizer st = new StringTokenizer(dotSeparatedVersion,".");
		String token = st.nextToken();
		return Integer.parseInt(token);
	}
	
	// Last level reported through onHighTempWarning
	public int GetTemperatureWarningLevel() {
		synchronized (mTemperatureLock) {
			return mTemperatureWarningLevel;
		}
	}

	// Queries the current temperature level from the SDK
	public int GetTemperatureLevel(){
		return mManager.getTempLevel();
	}

	boolean init() {
		if (mManager != null && GameSDKManager.isAvailable()) {
			String tempVersion = mManager.getVersion();
			// The whole version string is parsed as a float, e.g. "3.4" passes while "3.1" is
			// rejected.
			if (Float.parseFloat(tempVersion) < 3.2f) {
				Log.d(TAG, "[GameSDK] will not try initialize gamesdk, version = " + tempVersion);
				return false;
			}
			if (mManager.initialize(tempVersion) == false) {
				Log.d(TAG, "[GameSDK] initialize fail, version = " + tempVersion);
				return false;
			}
			if (mManager.setListener(this) == false) {
				Log.d(TAG, "[GameSDK] setListener fail, version = " + tempVersion);
				return false;
			}
			
			// The rate list is cached only when variable refresh is supported, and setRefreshRate
			// reads it under the same condition.
			if (isVariableRefreshRateSupported()) {
				updateAvailableVrrList();
			}
			
			Log.d(TAG, "[GameSDK] initialize success, version = " + tempVersion);
			return true;
		}
		return false;
	}

	public boolean isVariableRefreshRateSupported() {
		return mManager.isGameSDKVariableRefreshRateSupported();
	}
	
	private void updateAvailableVrrList() {
		synchronized (this) {
			mRefreshRates = mManager.getSupportedRefreshRates();
		}
	}
	
	
	public boolean setRefreshRate(int targetRefreshRate) {
		boolean result = false;
		
		if (!isVariableRefreshRateSupported()) {
			Log.d(TAG, "[GameSDK] setRefreshRate - setting RefreshRate is not supported");
			return result;
		}
		
		int refreshBias;
		synchronized (this) {
			// mTargetRefreshRate defaults to the first supported refresh rate
			mTargetRefreshRate = mRefreshRates[0];
			for (int r : mRefreshRates) {
				if (r >= targetRefreshRate) {
					mTargetRefreshRate = r;
					break;
				}
			}
			refreshBias = mTargetRefreshRate;
			mPrevTargetRefreshRate = mTargetRefreshRate;
		}
		
		Log.d(TAG, "[GameSDK] setRefreshRate - targetRefreshRate = " + targetRefreshRate);
		
		// The SDK call is made outside the lock, using the value captured while holding it.
		mManager.setRefreshRate(refreshBias);
		
		return true;
	}

	@Override
	public void onHighTempWarning(int temp) {
		synchronized (mTemperatureLock) {
			mTemperatureWarningLevel = temp;
		}
	}

	@Override
	public void onReleasedByTimeout() {

	}
	
	@Override
	public void onRefreshRateChanged() {
		if (isVariableRefreshRateSupported()) {
			updateAvailableVrrList();
			// After refreshing the list, the last chosen target is re-applied once and then
			// cleared, so later changes re-apply nothing until setRefreshRate runs again.
			if (mTargetRefreshRate != -1) {
				setRefreshRate( mTargetRefreshRate );
				mTargetRefreshRate = -1;
			}
		}
	}
}
