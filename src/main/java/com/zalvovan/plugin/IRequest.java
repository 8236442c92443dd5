package com.zalvovan.plugin;

import android.content.Intent;
import android.content.res.Configuration;

/** A part of the SDK that the session holds: it hears the session's events and the game's lifecycle. */
public interface IRequest {
    void onCreatedSession();

    void onInitializedSession();

    void onSignedSession();

    /** An AuthDataManager session event: 1 sign-in, 2 create, 3 load, 4 connect. */
    void onUpdatedSession(int state);

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onConfigurationChanged(Configuration newConfig);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
