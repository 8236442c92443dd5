package net.zalvovan.crash.impl;

import android.content.Context;

import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketImpl;
import java.net.SocketImplFactory;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

@SuppressWarnings("deprecation")
class NetworkMonitoringComponent extends ComponentBase {
    private CrashReportComponent config;
    private LogHandlerComponent options;
    private CustomSocketFactory customSocketFactory;
    private SSLSocketFactory defaultSslFactory;
    private SSLSocketFactory previousSslFactory;

    /**
     * Throws unless a context exists and both components are enabled, so start() never runs
     * without configuration.
     */
    NetworkMonitoringComponent(Context ctx, CrashReportComponent config, LogHandlerComponent options) throws Exception {
        if (ctx == null || !ReflectionUtils.isComponentEnabled(config) || !ReflectionUtils.isComponentEnabled(options)) {
            throw new Exception("Invalid construct arguments.");
        }

        context = ctx;
        this.config = config;
        this.options = options;
    }

    private void installApacheFactory(SSLSocketFactory sslFactory) {
        if (sslFactory == null) return;

        final org.apache.http.conn.ssl.SSLSocketFactory apacheFactory = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();

        try {
            // The Apache factory holds its javax SSLSocketFactory in a field found by type;
            // setting it on the shared default instance changes that factory for later Apache
            // HTTPS connections.
            Field factoryField = ReflectionUtils.findFieldByType(org.apache.http.conn.ssl.SSLSocketFactory.class, javax.net.ssl.SSLSocketFactory.class);
            factoryField.set(apacheFactory, sslFactory);
        } catch (IllegalAccessException e) {
            CrashLog.error(e.getMessage());
        }
    }

    private void installOkHttpFactory(SSLSocketFactory sslFactory) {
        if (sslFactory == null) return;

        try {
            Class okClient = Class.forName("com.squareup.okhttp.OkHttpClient");
            if (okClient != null) {
                // Sets the field on a new OkHttpClient instance; a missing OkHttp library, or any
                // reflection failure, is only logged.
                Field sslField = okClient.getDeclaredField("defaultSslSocketFactory");
                sslField.setAccessible(true);
                sslField.set(okClient.newInstance(), sslFactory);
            }
        } catch (ClassNotFoundException e) {
            CrashLog.error(e.getMessage());
        } catch (NoSuchFieldException e) {
            CrashLog.error(e.getMessage());
        } catch (IllegalAccessException e) {
            CrashLog.error(e.getMessage());
        } catch (InstantiationException e) {
            CrashLog.error(e.getMessage());
        } catch (NoClassDefFoundError e) {
            CrashLog.error(e.getMessage());
        }
    }

    private SSLSocketFactory currentApacheSslFactory() {
        final org.apache.http.conn.ssl.SSLSocketFactory apacheFactory = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();

        try {
            Field factoryField = ReflectionUtils.findFieldByType(org.apache.http.conn.ssl.SSLSocketFactory.class, javax.net.ssl.SSLSocketFactory.class);
            return (SSLSocketFactory) factoryField.get(apacheFactory);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    private void installSslContextFactory() {
        SSLSocketFactory oriFactory = null;

        try {
            // A TLS context with null managers gives the platform default factory; if creating it
            // fails, the current HttpsURLConnection default is wrapped instead.
            final SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, null);
            oriFactory = sc.getSocketFactory();
        } catch (KeyManagementException e) {
            CrashLog.error(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            CrashLog.error(e.getMessage());
        }

        SSLSocketFactory factory;
        if (oriFactory == null) {
            defaultSslFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            factory = new WrappedSslSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
        } else {
            defaultSslFactory = oriFactory;
            factory = new WrappedSslSocketFactory(oriFactory);
        }

        HttpsURLConnection.setDefaultSSLSocketFactory(factory);

        // Kept so disable() can put the unwrapped Apache factory back.
        previousSslFactory = currentApacheSslFactory();
        if (previousSslFactory != null) installApacheFactory(new WrappedSslSocketFactory(previousSslFactory));

        installOkHttpFactory(factory);

        SslSetup.apply();
    }

    private void installSocketFactory() {
        boolean factoryInstalled = false;

        // A SocketImplFactory already set on Socket is passed to CustomSocketFactory; otherwise
        // the SocketImpl class of a throwaway socket is used.
        SocketImplFactory socketImplFactory = (SocketImplFactory) ReflectionUtils.getFieldValue(
                ReflectionUtils.findFieldByType(Socket.class, SocketImplFactory.class), null);

        if (socketImplFactory != null) {
            try {
                // Any exception here, including from Socket.setSocketImplFactory, stays inside
                // this method and only leaves factoryInstalled false.
                CustomSocketFactory socketFactory = customSocketFactory = new CustomSocketFactory(config, this.options, socketImplFactory);
                boolean installed = customSocketFactory.install();
                if (installed) {
                    Socket.setSocketImplFactory(socketFactory);
                }
                factoryInstalled = installed;
            } catch (Exception e) {
                // factoryInstalled stays false and the failure is reported below
            }
        } else {
            final Socket socket = new Socket();
            Object socketImpl = ReflectionUtils.getFieldValue(
                    ReflectionUtils.findFieldByType(Socket.class, SocketImpl.class), socket);

            if (socketImpl != null) {
                try {
                    CustomSocketFactory socketFactory = customSocketFactory = new CustomSocketFactory(config, this.options, socketImpl.getClass());
                    boolean installed = customSocketFactory.install();
                    if (installed) {
                        Socket.setSocketImplFactory(socketFactory);
                    }
                    factoryInstalled = installed;
                } catch (Exception e) {
                    // factoryInstalled stays false and the failure is reported below
                }
            }
        }

        // SSL wrapping happens only after the socket factory is in place; otherwise no SSL factory
        // is touched and only an error is logged.
        if (factoryInstalled) {
            installSslContextFactory();
        } else {
            CrashLog.error("Error to make CustomSocketFactory.");
        }
    }

    @Override
    public void disable() {
        // Only undoes what a successful start() set up; defaultSslFactory is non-null only once
        // SSL wrapping has run.
        if (!enabled.get()) return;

        if (customSocketFactory != null) {
            customSocketFactory.uninstall();
        }

        if (defaultSslFactory != null) {
            installApacheFactory(previousSslFactory);
            installOkHttpFactory(defaultSslFactory);
        }

        enabled.set(false);
    }

    @Override
    public void start() {
        try {
            // A second start() while enabled is logged as an error and tears the component down
            // instead of installing the hooks twice.
            if (isEnabled()) {
                CrashLog.error("Exception occurred during NetworkMonitoringComponent initializing. Exception Message : " + "Already enabled component.");
                disable();
                return;
            }

            installSocketFactory();
            enabled.set(true);
            CrashLog.info(NetworkMonitoringComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
        } catch (Exception e) {
            CrashLog.error("Exception occurred during NetworkMonitoringComponent initializing. Exception Message : " + e.getMessage());
            disable();
        }
    }
}
