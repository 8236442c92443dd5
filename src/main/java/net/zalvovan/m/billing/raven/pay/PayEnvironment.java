/*
 * Describes where the billing proxy lives and how the payment screen behaves: a proxy domain, API
 * version, optional front URL and closable flag. The regist and verify URLs are built on demand as
 * domain + "/v" + version + path. The nested Builder collects settings and resolves the domain on
 * build, so a PayEnvironment is normally obtained through it.
 */
package net.zalvovan.m.billing.raven.pay;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;

import net.zalvovan.m.billing.raven.helper.Utility;

public class PayEnvironment implements Serializable {

	static final long serialVersionUID = 800119L;

	private String proxyDomain;
	private String frontUrl;
	private int proxyVersion;
	private boolean isClosable;

	public PayEnvironment(String proxyDomain, int proxyVersion, String frontUrl, boolean isClosable) {
		this.proxyDomain = proxyDomain;
		this.frontUrl = frontUrl;
		this.proxyVersion = proxyVersion;
		this.isClosable = isClosable;
	}
	
	public String getFrontUrl() {
		return frontUrl;
	}

	public String getProxyDomain() { return proxyDomain; }

	/**
	 * With domain D and version 2 this yields D + "/v2/regist"; the version is inserted without
	 * padding or validation.
	 */
	public String getProxyRegistUrl() {
		return proxyDomain + "/v" + proxyVersion + "/regist";
	}

	public String getProxyVerifyUrl() {
		return proxyDomain + "/v" + proxyVersion + "/verify";
	}

	public boolean isClosable() { return this.isClosable; }

	public static class Builder {

		/**
		 * An empty value means the domain is still unresolved. build fills it in and keeps it, so
		 * later builds from the same Builder skip the lookup.
		 */
		private String DEFAULT_PROXY_DOMAIN = "";
		private String DEFAULT_FRONT_URL = null;
		private int DEFAULT_PROXY_VERSION = 1;
		private boolean DEFAULT_IS_CLOSABLE = false;

		public PayEnvironment build(Context context) {

			// TextUtils.isEmpty also treats null as empty, so passing null or an empty string to
			// setProxyDomain makes build resolve the domain again.
			if (TextUtils.isEmpty(DEFAULT_PROXY_DOMAIN)) {
				// A domain declared in the app manifest meta-data wins over the built-in dev and
				// production defaults.
				String proxyDomain = Utility.getMetaData(context, "net.zalvovan.m.billing.raven.proxy.host");
				if (TextUtils.isEmpty(proxyDomain)) {
					if (Utility.isDevZone()) {
						proxyDomain = "https://dev-billing-gateway.example";
					} else {
						proxyDomain = "https://billing-gateway.example";
					}
				}

				DEFAULT_PROXY_DOMAIN = proxyDomain;
			}

			return new PayEnvironment(DEFAULT_PROXY_DOMAIN, DEFAULT_PROXY_VERSION,
					DEFAULT_FRONT_URL, DEFAULT_IS_CLOSABLE);
		}

		public Builder setClosable(boolean isClosable) {
			this.DEFAULT_IS_CLOSABLE = isClosable;

			return this;
		}

		public Builder setFrontUrl(String frontUrl) {
			this.DEFAULT_FRONT_URL = frontUrl;

			return this;
		}
		
		public Builder setProxyDomain(String proxyDomain) {
			this.DEFAULT_PROXY_DOMAIN = proxyDomain;

			return this;
		}
		
		public Builder setProxyVersion(int version) {
			this.DEFAULT_PROXY_VERSION = version;

			return this;
		}
		
		/**
		 * Writes the same field as setProxyVersion.
		 */
		public Builder setVersion(int version) {
			this.DEFAULT_PROXY_VERSION = version;

			return this;
		}

	}

}
