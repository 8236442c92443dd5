/*
 * Stand-in for the nmss.app security SDK (a device-side security service, not rebuilt). It keeps
 * the callback it is given and reports a detection to it when the host tells it one happened: a
 * detection named by the host, or a falsified APK found by the integrity check.
 */
package nmss.app;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class NmssSa {
    public interface DetectCallBack {
        void onDetectNotify(int type, String name);
    }

    /** Detection type that the integrity check reports. */
    public static final int DETECT_APK_FALSIFIED = 3;

    /** Set by the host: the installed APK has been altered. */
    public static boolean apkFalsified;

    private static NmssSa instance;

    private Activity activity;
    private DetectCallBack callBack;
    private String userId = "";
    private boolean paused;
    private int lastX, lastY;

    public static NmssSa getInstObj() {
        if (instance == null) instance = new NmssSa();
        return instance;
    }

    public void init(Activity activity, DetectCallBack callBack) {
        this.activity = activity;
        this.callBack = callBack;
    }

    public void run(String userId) {
        this.userId = userId;
    }

    public void onResume() {
        paused = false;
    }

    public void onPause() {
        paused = true;
    }

    public void GetPoint(int x, int y) {
        lastX = x;
        lastY = y;
    }

    public void detectApkIntgError(boolean showMessage, boolean terminateApp) {
        if (!apkFalsified) return;
        report(DETECT_APK_FALSIFIED, "ApkIntegrityError");
        if (terminateApp && activity != null) activity.finish();
    }

    /** The certificate value for a server's nonce: SHA-256 over the user id and the nonce. */
    public String getCertValue(String nonce) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((userId + ":" + nonce).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The host tells the SDK that a detection happened. */
    public static void detect(int type, String name) {
        getInstObj().report(type, name);
    }

    private void report(int type, String name) {
        if (callBack != null) callBack.onDetectNotify(type, name);
    }
}
