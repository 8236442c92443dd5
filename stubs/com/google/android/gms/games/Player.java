/*
 * Stand-in for Google Play Games services' player (play-services-games is not served): its id alone.
 */
package com.google.android.gms.games;

public interface Player {
    String getPlayerId();
}
