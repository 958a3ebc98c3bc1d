/*
 * Stand-in for Google Play services' com.google.android.gms.games.leaderboard.Leaderboards
 * (Games.Leaderboards). Only the members the project uses.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface Leaderboards {

    interface SubmitScoreResult {
    }

    PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score);

    Intent getAllLeaderboardsIntent(GoogleApiClient client);

    Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId);
}
