/*
 * Stand-in for Samsung's GameSDK service (a device service, not rebuilt). It plays a device that has
 * the service: the device's values are plain fields that its setters and the host change, and the
 * host tells it when to call its listener.
 */
package com.samsung.android.gamesdk;

public class GameSDKManager {
    public interface Listener {
        void onHighTempWarning(int temp);

        void onReleasedByTimeout();

        void onRefreshRateChanged();
    }

    public static String version = "3.5";
    public static boolean vrrSupported = true;
    public static int[] supportedRefreshRates = {60, 90, 120};
    public static int currentRefreshRate = 60;
    public static int cpuLevelMax = 5;
    public static int gpuLevelMax = 5;
    public static int cpuLevel;
    public static int gpuLevel;
    public static int disabledTMLevel;
    public static int tempLevel;
    public static int skinTempLevel;
    public static double highPrecisionSkinTemp = 36.5;
    public static double gpuFrameTime = 16.6;
    public static int cpuJTLevel;
    public static int gpuJTLevel;

    private static Listener listener;

    public static boolean isAvailable() {
        return true;
    }

    public String getVersion() {
        return version;
    }

    public boolean initialize(String version) {
        return GameSDKManager.version.equals(version);
    }

    public boolean setListener(Listener l) {
        listener = l;
        return true;
    }

    public boolean setLevelWithScene(String scene, int cpu, int gpu) {
        if (cpu < 0 || cpu > cpuLevelMax || gpu < 0 || gpu > gpuLevelMax) return false;
        cpuLevel = cpu;
        gpuLevel = gpu;
        return true;
    }

    public boolean setDisableTMLevel(int mask) {
        disabledTMLevel = mask;
        return true;
    }

    public int getCPULevelMax() {
        return cpuLevelMax;
    }

    public int getGPULevelMax() {
        return gpuLevelMax;
    }

    public boolean isGameSDKVariableRefreshRateSupported() {
        return vrrSupported;
    }

    public int[] getSupportedRefreshRates() {
        return supportedRefreshRates.clone();
    }

    public int getCurrentRefreshRate() {
        return currentRefreshRate;
    }

    public void setRefreshRate(int rate) {
        currentRefreshRate = rate;
    }

    public double getGpuFrameTime() {
        return gpuFrameTime;
    }

    public int getGpuJTLevel() {
        return gpuJTLevel;
    }

    public int getCpuJTLevel() {
        return cpuJTLevel;
    }

    public int getSkinTempLevel() {
        return skinTempLevel;
    }

    public double getHighPrecisionSkinTempLevel() {
        return highPrecisionSkinTemp;
    }

    public int getTempLevel() {
        return tempLevel;
    }

    /** The device warns of heat: its temperature level rises and the listener hears of it. */
    public static void warnHighTemp(int level) {
        tempLevel = level;
        if (listener != null) listener.onHighTempWarning(level);
    }

    /** The device's refresh rates change: the listener hears of it. */
    public static void changeRefreshRates(int... rates) {
        supportedRefreshRates = rates;
        if (listener != null) listener.onRefreshRateChanged();
    }
}
