package net.zalvovan.m.billing.raven.sku;

import android.content.Context;

import com.zalvovan.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 상품 리스트 관련 SkuManager 를 생성, 관리하는 클래스.
 * 
 * (신규 생성시 newInstance 로 생성. factory 에 등록하지 않음)
 * (factory 등록시 일회 등록하면, 모든 factory 관련 함수에서 적용)
 *
 */
public class SkuManagerFactory {
	private static final String TAG = "SkuManagerFactory";
	
	/**
	 * Maps each key to one shared SkuManager, guarded by the class lock.
	 */
	private static Map<String, SkuManager> factory = new HashMap<String, SkuManager>();
	
	public static boolean containKey(String key) {
		synchronized (SkuManagerFactory.class) {
			return factory.containsKey(key);
		}
	}
	
	/**
	 * The first call for a key creates the manager; later calls return it and ignore their
	 * context.
	 */
	public static SkuManager getInstance(Context mContext, String key) {
		synchronized (SkuManagerFactory.class) {
			SkuManager skuFactory = null;
			
			if(factory.containsKey(key)) {
				skuFactory = factory.get(key);
			} else {
				skuFactory = new SkuManager(mContext);
				factory.put(key, skuFactory);
				
				Log.d(TAG, "skuFactory created > "+key);
			}
			
			return skuFactory;
		}
	}
	
	/**
	 * This manager is never registered, so key lookups never see it.
	 */
	public static SkuManager newInstance(Context mContext) {
		return new SkuManager(mContext);
	}
	
	/**
	 * The next getInstance for this key builds a fresh manager.
	 */
	public static void release(String key) {
		synchronized (SkuManagerFactory.class) {
			factory.remove(key);
			Log.d(TAG, "skuFactory removed > "+key);
		}
	}
}
