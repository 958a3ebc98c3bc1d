/*
 * Stand-in for Google Play services' com.google.android.gms.games.PlayerBuffer: the players of a
 * load; empty once closed. Only the members the project uses.
 */
package com.google.android.gms.games;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PlayerBuffer implements Iterable<Player> {

    private List<Player> mPlayers;

    public PlayerBuffer(List<Player> players) {
        mPlayers = new ArrayList<>(players);
    }

    public int getCount() {
        return mPlayers.size();
    }

    public void close() {
        mPlayers = new ArrayList<>();
    }

    @Override
    public Iterator<Player> iterator() {
        return mPlayers.iterator();
    }
}
