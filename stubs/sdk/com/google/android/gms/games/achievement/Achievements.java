/*
 * Stand-in for Google Play services' com.google.android.gms.games.achievement.Achievements
 * (Games.Achievements). Only the members the project uses.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface Achievements {

    /**
     * Unlike the Play services interface, this stub extends neither Result nor Releasable, so it
     * has no getStatus or release.
     */
    interface LoadAchievementsResult {
        AchievementBuffer getAchievements();
    }

    interface UpdateAchievementResult {
    }

    PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload);

    PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int numSteps);

    PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id);

    Intent getAchievementsIntent(GoogleApiClient client);
}
