/*
 * Stand-in for Google Play services' com.google.android.gms.games.Players (Games.Players): the
 * signed-in player and the invitable players. Only the members the project uses.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface Players {

    interface LoadPlayersResult {
        PlayerBuffer getPlayers();
    }

    String getCurrentPlayerId(GoogleApiClient client);

    Player getCurrentPlayer(GoogleApiClient client);

    PendingResult<LoadPlayersResult> loadInvitablePlayers(GoogleApiClient client, int pageSize, boolean forceReload);
}
