/*
 * Stand-in for Google Play Games services' players client (play-services-games is not served): the
 * current player is the one signed in on this device (Games.currentPlayerId); with none, the task
 * fails as Play Games does when the player is not signed in (SIGN_IN_REQUIRED).
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    PlayersClient() {
    }

    public Task<Player> getCurrentPlayer() {
        String playerId = Games.currentPlayerId;
        if (playerId == null) return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        return Tasks.forResult(() -> playerId);
    }
}
