/*
 * Stand-in for Google Play services (GoogleApiClient era): the state of the device's Play services
 * and of the player's Games account, which the stand-in's caller (a test) sets. The other stand-in
 * classes read it and write to it; nothing here is filled in by itself. It is not part of the SDK.
 */
package com.google.android.gms.common;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PlayServicesState {

    /** What isGooglePlayServicesAvailable answers; by default Play services is missing (1). */
    public static int availability;
    /** How a connect ends: onConnected when its code is SUCCESS, else onConnectionFailed with it. */
    public static ConnectionResult connectResult;
    /** The signed-in player, or null. */
    public static Player player;
    public static final List<Achievement> achievements = new ArrayList<>();
    public static final List<Player> invitablePlayers = new ArrayList<>();
    /** The best score submitted to each leaderboard. */
    public static final Map<String, Long> scores = new HashMap<>();

    static {
        reset();
    }

    private PlayServicesState() {
    }

    public static void reset() {
        availability = 1;
        connectResult = new ConnectionResult(ConnectionResult.SUCCESS);
        player = null;
        achievements.clear();
        invitablePlayers.clear();
        scores.clear();
    }
}
