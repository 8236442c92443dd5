package net.zalvovan.crash.impl;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import java.security.SecureRandom;

/**
 * Applies the wrapped HTTPS factory to the default SSL context too, so that code which takes its
 * factory from SSLContext.getDefault() is monitored like HttpsURLConnection.
 */
class SslSetup {
    static void apply() {
        try {
            final SSLContext original = SSLContext.getDefault();
            final SSLSocketFactory wrapped = HttpsURLConnection.getDefaultSSLSocketFactory();
            SSLContextSpi spi = new SSLContextSpi() {
                @Override
                protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) {
                }

                @Override
                protected SSLSocketFactory engineGetSocketFactory() {
                    return wrapped;
                }

                @Override
                protected SSLServerSocketFactory engineGetServerSocketFactory() {
                    return original.getServerSocketFactory();
                }

                @Override
                protected SSLEngine engineCreateSSLEngine() {
                    return original.createSSLEngine();
                }

                @Override
                protected SSLEngine engineCreateSSLEngine(String host, int port) {
                    return original.createSSLEngine(host, port);
                }

                @Override
                protected SSLSessionContext engineGetServerSessionContext() {
                    return original.getServerSessionContext();
                }

                @Override
                protected SSLSessionContext engineGetClientSessionContext() {
                    return original.getClientSessionContext();
                }
            };
            SSLContext.setDefault(new SSLContext(spi, original.getProvider(), original.getProtocol()) {
            });
        } catch (Exception e) {
            CrashLog.error("Error to apply SSL setup : " + e.getMessage());
        }
    }
}
