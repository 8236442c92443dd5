package net.zalvovan.crash;

/**
 * What the game tells the crash reporter about itself at init. The defaults are those of the
 * reporter's own deprecated setters: native support on, Unity's "mono" backend.
 */
public class CrashReportConfig implements Cloneable {
    private boolean ndkSupport = true;
    private String unityVersion = "";
    private String unityScriptingBackend = "mono";
    private String unrealVersion = "";
    private boolean logcatLogReporting = false;
    private String buildId = "";

    public CrashReportConfig() {
    }

    public CrashReportConfig(boolean ndkSupport, String unityVersion, String unityScriptingBackend, boolean logcatLogReporting, String buildId) {
        this.ndkSupport = ndkSupport;
        this.unityVersion = unityVersion;
        this.unityScriptingBackend = unityScriptingBackend;
        this.logcatLogReporting = logcatLogReporting;
        this.buildId = buildId;
    }

    public boolean getNdkSupport() {
        return ndkSupport;
    }

    public String getUnityVersion() {
        return unityVersion;
    }

    public String getUnityScriptingBackend() {
        return unityScriptingBackend;
    }

    public String getUnrealVersion() {
        return unrealVersion;
    }

    public boolean getLogcatLogReporting() {
        return logcatLogReporting;
    }

    @Override
    public CrashReportConfig clone() {
        try {
            return (CrashReportConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "CrashReportConfig{ndkSupport=" + ndkSupport + ", unityVersion=" + unityVersion
                + ", unityScriptingBackend=" + unityScriptingBackend + ", unrealVersion=" + unrealVersion
                + ", logcatLogReporting=" + logcatLogReporting + ", buildId=" + buildId + "}";
    }
}
