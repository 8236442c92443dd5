/*
 * Stand-in for the Unreal engine's GameActivity (the engine is not rebuilt). A plain Activity that,
 * as the engine's generated activity does, holds the Samsung GameSDK wrapper and forwards its
 * lifecycle to the bridge's lifecycle methods.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zalvovan.marvelfr.PluginZalvovanSJava;

public class GameActivity extends Activity {
    private static GameActivity current;

    public AndroidGameSDK AndroidGameSDK;

    public static GameActivity Get() {
        return current;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        AndroidGameSDK = new AndroidGameSDK();
        PluginZalvovanSJava.onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginZalvovanSJava.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PluginZalvovanSJava.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PluginZalvovanSJava.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PluginZalvovanSJava.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PluginZalvovanSJava.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PluginZalvovanSJava.onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        PluginZalvovanSJava.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PluginZalvovanSJava.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
