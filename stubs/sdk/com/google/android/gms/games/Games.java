/*
 * Stand-in for Google Play services' com.google.android.gms.games.Games (GoogleApiClient era): the
 * Games calls answer from PlayServicesState and update it (unlocks, steps, best scores); the screens
 * are plain intents. Only the members the project uses.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.PlayServicesState;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.List;

public final class Games {

    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    /** Achievement.STATE_UNLOCKED. */
    private static final int UNLOCKED = 0;

    /**
     * Each call here ignores the client, so it answers even when that client is not connected,
     * unlike Play services, which throws.
     */
    public static final Players Players = new Players() {
        public String getCurrentPlayerId(GoogleApiClient client) {
            Player player = PlayServicesState.player;
            return player == null ? null : player.getPlayerId();
        }

        public Player getCurrentPlayer(GoogleApiClient client) {
            return PlayServicesState.player;
        }

        public PendingResult<LoadPlayersResult> loadInvitablePlayers(GoogleApiClient client, int pageSize, boolean forceReload) {
            List<Player> players = PlayServicesState.invitablePlayers;
            final PlayerBuffer page = new PlayerBuffer(players.subList(0, Math.min(pageSize, players.size())));
            return new PendingResult<LoadPlayersResult>(new LoadPlayersResult() {
                public PlayerBuffer getPlayers() {
                    return page;
                }
            });
        }
    };

    public static final Achievements Achievements = new Achievements() {
        public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
            final AchievementBuffer buffer = new AchievementBuffer(PlayServicesState.achievements);
            return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
                public AchievementBuffer getAchievements() {
                    return buffer;
                }
            });
        }

        public PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int numSteps) {
            return update(id, numSteps);
        }

        public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
            return update(id, -1);
        }

        /** Adds the steps (or unlocks, for -1) to the achievement with this id, if there is one. */
        private PendingResult<UpdateAchievementResult> update(String id, int numSteps) {
            List<Achievement> all = PlayServicesState.achievements;
            for (int i = 0; i < all.size(); i++) {
                Achievement a = all.get(i);
                if (a.getAchievementId().equals(id)) {
                    // Steps are added whatever the achievement's type and an unknown id changes
                    // nothing, while Play services reports a non-incremental or unknown
                    // achievement in the result's status.
                    int steps = numSteps < 0 ? a.getCurrentSteps() : Math.min(a.getTotalSteps(), a.getCurrentSteps() + numSteps);
                    boolean unlocked = numSteps < 0 || steps >= a.getTotalSteps();
                    all.set(i, new Achievement(id, a.getName(), a.getType(), unlocked ? UNLOCKED : a.getState(), steps, a.getTotalSteps()));
                }
            }
            return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult() {
            });
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }
    };

    public static final Leaderboards Leaderboards = new Leaderboards() {
        public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score) {
            Long best = PlayServicesState.scores.get(leaderboardId);
            // A higher score always counts as better here; Play services also has leaderboards
            // where the lower score wins.
            if (best == null || score > best) {
                PlayServicesState.scores.put(leaderboardId, score);
            }
            return new PendingResult<SubmitScoreResult>(new SubmitScoreResult() {
            });
        }

        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        }

        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                    .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
        }
    };

    private Games() {
    }

    /** Signs the player out: no player is signed in afterwards. */
    public static PendingResult<Status> signOut(GoogleApiClient client) {
        PlayServicesState.player = null;
        return new PendingResult<Status>(new Status(0));
    }
}
