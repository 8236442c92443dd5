/*
 * Resolves, once per process, the catalog server URLs that the SKU code calls. The private
 * constructor runs setHostInfo, which takes the host from the app's manifest meta-data, or
 * otherwise picks one from IAP's zone. It then builds the list, private and private-ids URLs,
 * which the getters return.
 */
package net.zalvovan.m.billing.raven.sku;

import android.content.Context;

import com.zalvovan.Log;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.refer.IAP;

public class SkuEnvironment {

	private static final String TAG = "SkuManager";
	
	private static final String HOST_PROTOCOL = "https://";
	//sku 서버 혹은 custom sku 서버를 직접 지정하기 위한 설정값
	private static final String SKU_HOST_META_KEY = "net.zalvovan.m.billing.raven.sku.host";
	
	private static final String SKU_HOST__DEV = "catalog-dev.example";
	private static final String SKU_HOST__REL = "catalog.example";
	
	private static final String SKU_URL = "/product/product_list_select";
	private static final String SKU_PRIVATE_URL = "/product/product_list_custom";
	private static final String SKU_PRIVATE_IDS_URL = "/product/product_list_custom_ids";
	
	/**
	 * Static and never reset, so once an unknown zone sets it, isError stays true and every getter
	 * returns null.
	 */
	private static boolean isError = false;
	
	private String mSkuURL = null;
	private String mSkuPrivateURL = null;
	private String mSkuPrivateIdsURL = null;
	
	private static SkuEnvironment theInstance = null;

	private final static Object lock = new Object();

	private SkuEnvironment(Context context) {
		this.setHostInfo(context);
	}

	/**
	 * Only the first call's context is used; later calls return that same instance whatever
	 * context they pass.
	 */
	public static SkuEnvironment getInstance(Context context) {
		synchronized (lock) {
			if (theInstance == null) {
				theInstance = new SkuEnvironment(context);
			}
		}
		return theInstance;
	}
	
	private void setHostInfo(Context context) {
		String host = Utility.getMetaData(context, SKU_HOST_META_KEY);
		
		//host 값이 없으면 zone 에 따라 기본 SKU 서버로 지정.
		if(host == null) {
			String zone = IAP.getZone();
			// Both checks ignore case, so "DEV" and "Real" both match.
			if(zone.toLowerCase().equalsIgnoreCase("dev")) {
				host = SKU_HOST__DEV;
			} else if(zone.equalsIgnoreCase("real")) {
				host = SKU_HOST__REL;
			} else {
				isError = true;
				Log.d(TAG, "SKU Environment Unknown Error : "+ zone);
			}
		}
		
		if(!isError()) {
			//최종적으로 Host 서버 주소까지로 도메인을 재구성
			// A host set in meta-data may name its own scheme (e.g. a server of this machine over http).
			String protocol = host.contains("://") ? "" : HOST_PROTOCOL;
			mSkuURL = protocol + host + SKU_URL;
			mSkuPrivateURL = protocol + host + SKU_PRIVATE_URL;
			mSkuPrivateIdsURL = protocol + host + SKU_PRIVATE_IDS_URL;
			
			Log.d(TAG, "SKU Environment : "+ host);
		}
	}
	
	public String getSkuListUrl() {
		return mSkuURL;
	}
	
	public String getSkuPrivateIdsUrl() {
		return mSkuPrivateIdsURL;
	}
	
	public String getSkuPrivateUrl() {
		return mSkuPrivateURL;
	}
	
	public boolean isError() {
		return isError;
	}
}
