/*
 * Collects the details of one network request as callers report them and saves them once as a
 * network event. Callers pass in the URL, method, timings, byte counts, DNS results and response
 * code through setters. saveNetworkData then hands the complete record to LogHandlerComponent,
 * removes the calling thread's RecordRegistry entry, logs a summary and sets logged. The date
 * formatter is static and shared by all instances, so formatting locks on it.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class NetworkData {
    /**
     * Maps an exception's canonical class name to the numeric code stored as the response code
     * when a request fails; any name not listed uses the UnkownException entry.
     */
    static Map<String, Integer> exceptionCodes;
    /**
     * SimpleDateFormat is not thread-safe and this one instance serves every NetworkData, which is
     * why stampLoggingTime locks on it. The static block sets it to GMT, so the offset prints as
     * +0000.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    private CrashReportComponent config;
    private LogHandlerComponent logComponent;

    private String protocol;
    private String domain;
    private String path;
    private String query;
    private String method;
    private String responseMessage;
    private String dnsCName;
    private String dnsARecord;
    private String networkKind;
    private int responseCode;
    private int latency;
    private long requestStart;
    private long responseStart;
    private long requestVolume;
    private long responseVolume;

    /**
     * Accumulates text from appendContent unless contentDisabled is set.
     */
    private StringBuilder content;
    private boolean urlParsed;
    private boolean methodSet;
    private boolean responseSet;
    private boolean contentDisabled;
    /**
     * Once true, saveNetworkData returns early and addResponseVolume stops counting.
     */
    private boolean logged;
    private boolean excluded;

    private String loggingTime;

    static {
        exceptionCodes = new HashMap<String, Integer>();
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        exceptionCodes.put("UnkownException", 1);
        exceptionCodes.put("java.lang.Exception", 2);
        exceptionCodes.put("java.io.IOException", 3);
        exceptionCodes.put("java.net.HttpRetryException", 4);
        exceptionCodes.put("java.io.InterruptedIOException", 5);
        exceptionCodes.put("java.net.SocketTimeoutException", 6);
        exceptionCodes.put("java.net.MalformedURLException", 7);
        exceptionCodes.put("java.net.ProtocolException", 8);
        exceptionCodes.put("java.net.SocketException", 9);
        exceptionCodes.put("java.net.BindException", 10);
        exceptionCodes.put("java.net.ConnectException", 11);
        exceptionCodes.put("java.net.NoRouteToHostException", 12);
        exceptionCodes.put("java.net.PortUnreachableException", 13);
        exceptionCodes.put("java.net.UnknownHostException", 14);
        exceptionCodes.put("java.net.UnknownServiceException", 15);
        exceptionCodes.put("java.net.URISyntaxException", 16);
        exceptionCodes.put("javax.net.ssl.SSLException", 17);
        exceptionCodes.put("javax.net.ssl.SSLHandshakeException", 18);
        exceptionCodes.put("javax.net.ssl.SSLKeyException", 19);
        exceptionCodes.put("javax.net.ssl.SSLPeerUnverifiedException", 20);
        exceptionCodes.put("javax.net.ssl.SSLProtocolException", 21);
        exceptionCodes.put("java.security.GeneralSecurityException", 22);
        exceptionCodes.put("java.security.DigestException", 23);
        exceptionCodes.put("java.security.InvalidAlgorithmParameterException", 24);
        exceptionCodes.put("java.security.KeyException", 25);
        exceptionCodes.put("java.security.InvalidKeyException", 26);
        exceptionCodes.put("java.security.KeyManagementException", 27);
        exceptionCodes.put("java.security.KeyStoreException", 28);
        exceptionCodes.put("java.security.NoSuchAlgorithmException", 29);
        exceptionCodes.put("java.security.NoSuchProviderException", 30);
        exceptionCodes.put("java.security.SignatureException", 31);
        exceptionCodes.put("java.security.UnrecoverableEntryException", 32);
        exceptionCodes.put("java.security.UnrecoverableKeyException", 33);
        exceptionCodes.put("java.security.cert.CertificateEncodingException", 34);
        exceptionCodes.put("java.security.cert.CertificateException", 35);
        exceptionCodes.put("java.security.cert.CertificateExpiredException", 36);
        exceptionCodes.put("java.security.cert.CertificateNotYetValidException", 37);
        exceptionCodes.put("java.security.cert.CertificateParsingException", 38);
        exceptionCodes.put("java.security.cert.CertificateRevokedException", 39);
        exceptionCodes.put("java.security.cert.CertPathBuilderException", 40);
        exceptionCodes.put("java.security.cert.CertPathValidatorException", 41);
        exceptionCodes.put("java.security.cert.CertStoreException", 42);
        exceptionCodes.put("java.security.cert.CRLException", 43);
    }

    /**
     * Defaults assume success: response code 200, zero volumes and empty DNS strings, so a record
     * saved without a response code keeps 200.
     */
    NetworkData(CrashReportComponent config, LogHandlerComponent logComponent) {
        this.dnsARecord = "";
        this.dnsCName = "";
        this.content = new StringBuilder();
        this.urlParsed = false;
        this.methodSet = false;
        this.responseSet = false;
        this.contentDisabled = false;
        this.logged = false;
        this.excluded = false;
        this.loggingTime = "";

        this.requestVolume = 0;
        this.responseVolume = 0;
        this.responseCode = 200;

        this.config = config;
        this.logComponent = logComponent;
    }

    /**
     * True only when the config component is enabled and the domain equals its agreement or crash
     * host; requests to those hosts are never saved. An empty domain is not excluded here, though
     * saveNetworkData rejects it separately.
     */
    private boolean matchesExcludedHost(String domain) {
        if (TextUtils.isEmpty(domain)) return false;

        return ReflectionUtils.isComponentEnabled(config) &&
                (domain.equals(config.getAgreementHost()) || domain.equals(config.getCrashHost()));
    }

    void clearContent() {
        content.setLength(0);
    }

    void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Adds to the running total; setRequestVolume replaces it instead.
     */
    void addRequestVolume(long volume) {
        requestVolume += volume;
    }

    /**
     * The logging time is refreshed even on calls that save nothing. A record is saved only when
     * protocol, domain, path and method are all non-empty and the host is not excluded. Otherwise
     * logged stays false, so a later call with more fields can still save it.
     */
    void saveNetworkData(Exception exception) {
        stampLoggingTime();
        if (logged) return;

        if (!matchesExcludedHost(domain) &&
                !TextUtils.isEmpty(protocol) && !TextUtils.isEmpty(domain) &&
                !TextUtils.isEmpty(path) && !TextUtils.isEmpty(method)) {
            // A failure replaces the HTTP code: java.net.SocketTimeoutException stores 6, an
            // unlisted exception stores 1, and latency is reset to 0.
            if (exception != null) {
                Integer code = exceptionCodes.get(exception.getClass().getCanonicalName());
                if (code == null) code = exceptionCodes.get("UnkownException");

                this.responseCode = code;
                this.latency = 0;
            }

            // Falls back to the config's network type only when no kind was set.
            if (TextUtils.isEmpty(networkKind)) networkKind = config.getNetworkType();

            if (ReflectionUtils.isComponentEnabled(logComponent)) {
                logComponent.saveNetworkEvent(protocol, domain, path, query, method, responseCode, latency, requestVolume, responseVolume, exception, dnsCName, dnsARecord, networkKind);
            } else {
                CrashLog.debug("Cannot save networkData! Because that LogHandleComponent is NULL or not initialized.");
            }
            // Runs only on the save path and is keyed by the calling thread's id, so it removes
            // that thread's record.
            RecordRegistry.getInstance().removeRecord(Thread.currentThread().getId());

            String logNetworkData = "request protocol : " + protocol + "\n" +
                    "request domain : " + domain + "\n" +
                    "request path param : " + path + "\n" +
                    "request query param : " + query + "\n" +
                    "request method : " + method + "\n" +
                    "DNS CName : " + dnsCName + "\n" +
                    "DNS ARecord : " + dnsARecord + "\n" +
                    "response code : " + responseCode + "\n" +
                    "response message : " + responseMessage + "\n" +
                    "latency value : " + latency + "\n" +
                    "request Volume : " + requestVolume + "\n" +
                    "response Volume : " + responseVolume + "\n" +
                    "network kind : " + networkKind + "\n" +
                    "logging time : " + loggingTime + "\n";

            CrashLog.info("\n" +
                    "========================NETWORK BREADCRUMB START========================\n" +
                    logNetworkData +
                    "========================NETWORK BREADCRUMB END========================");

            // Set last, after the event is handed over, so any later call returns at the top.
            logged = true;
        }
    }

    void appendContent(String message) {
        if (!TextUtils.isEmpty(message) && !contentDisabled) {
            content.append(message);
        }
    }

    void setUrlParsed(boolean parsed) {
        urlParsed = parsed;
    }

    /**
     * Zeroing all three lets the first-value-only timing setters accept new values.
     */
    void resetTimings() {
        requestStart = 0;
        responseStart = 0;
        latency = 0;
    }

    /**
     * Fills protocol, host, path and query from the URL; query is null when the URL has none. A
     * malformed URL is logged and leaves every field and urlParsed as they were.
     */
    void parseUrl(String urlStr) {
        try {
            URL url = new URL(urlStr);
            protocol = url.getProtocol();
            domain = url.getHost();
            path = url.getPath();
            query = url.getQuery();

            urlParsed = true;
        } catch (MalformedURLException exception) {
            CrashLog.error(exception.getMessage());
        }
    }

    void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

    /**
     * Counts are added until the record is logged, then ignored.
     */
    void addResponseVolume(long volume) {
        if (!logged) responseVolume += volume;
    }

    public String getDnsARecord() {
        return dnsARecord;
    }

    /**
     * Only the first response start is kept, and latency is computed once, when a request start
     * exists. It uses this call's argument, so a request start of 1000 and a response of 1250 give
     * 250. If the response arrives before any request start, latency stays 0 until a later call
     * made after setRequestStart.
     */
    void setResponseStart(long responseStart) {
        if (this.responseStart == 0) this.responseStart = responseStart;
        if (requestStart != 0 && latency == 0) latency = (int) (responseStart - requestStart);
    }

    void setDnsARecord(String dnsARecord) {
        this.dnsARecord = dnsARecord;
    }

    void setLogged(boolean logged) {
        this.logged = logged;
    }

    String getDnsCName() {
        return dnsCName;
    }

    void setRequestVolume(long volume) {
        this.requestVolume = volume;
    }

    void setDnsCName(String dnsCName) {
        this.dnsCName = dnsCName;
    }

    void setContentDisabled(boolean contentDisabled) {
        this.contentDisabled = contentDisabled;
    }

    String getContent() {
        return content.toString();
    }

    /**
     * Negative values are ignored, leaving the previous count.
     */
    void setResponseVolume(long responseVolume) {
        if (0 <= responseVolume) {
            this.responseVolume = responseVolume;
        }
    }

    void setNetworkKind(String networkKind) {
        this.networkKind = networkKind;
    }

    void setMethodFlag(boolean methodFlag) {
        this.methodSet = methodFlag;
    }

    /**
     * Keeps the first request start; later calls do nothing until resetTimings.
     */
    void setRequestStart(long requestStart) {
        if (this.requestStart == 0) this.requestStart = requestStart;
    }

    void setDomain(String domain) {
        this.domain = domain;
    }

    void setResponseFlag(boolean responseFlag) {
        this.responseSet = responseFlag;
    }

    boolean isUrlParsed() {
        return urlParsed;
    }

    /**
     * Unlike setMethodFlag, this both stores the method and marks it set.
     */
    void setMethod(String method) {
        this.method = method;
        this.methodSet = true;
    }

    boolean isExcluded() {
        return excluded;
    }

    void setPath(String path) {
        this.path = path;
    }

    boolean isLogged() {
        return logged;
    }

    void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    boolean isContentDisabled() {
        return contentDisabled;
    }

    void setQuery(String query) {
        this.query = query;
    }

    boolean isMethodSet() {
        return methodSet;
    }

    boolean isResponseSet() {
        return responseSet;
    }

    String getMethod() {
        return method;
    }

    long getRequestVolume() {
        return requestVolume;
    }

    long getResponseVolume() {
        return responseVolume;
    }

    /**
     * Formats the current time in GMT to the millisecond; the lock guards the shared formatter.
     */
    void stampLoggingTime() {
        synchronized (dateFormat) {
            loggingTime = dateFormat.format(new Date());
        }
    }
}
