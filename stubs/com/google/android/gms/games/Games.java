/*
 * Stand-in for Google Play Games services' entry point (play-services-games is not served; it needs
 * Google Play services on the device): the Play Games player signed in on this device is the one the
 * host sets in currentPlayerId (null: no player signed in to Play Games).
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {
    public static String currentPlayerId;

    private Games() {
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient();
    }
}
