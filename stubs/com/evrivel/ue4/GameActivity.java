/*
 * Stand-in for the Unreal engine's GameActivity (the engine is not rebuilt). A plain Activity that,
 * as the engine's generated activity does, holds the Samsung GameSDK wrapper and forwards its
 * lifecycle to the bridge's lifecycle methods.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.os.Bundle;

import com.zalvovan.marvelfr.PluginZalvovanSSecurity;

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
        PluginZalvovanSSecurity.create(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginZalvovanSSecurity.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PluginZalvovanSSecurity.onPause();
    }
}
