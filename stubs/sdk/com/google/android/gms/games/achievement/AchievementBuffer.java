/*
 * Stand-in for Google Play services' com.google.android.gms.games.achievement.AchievementBuffer:
 * the achievements of a load; empty once closed. Only the members the project uses.
 */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AchievementBuffer implements Iterable<Achievement> {

    private List<Achievement> mAchievements;

    public AchievementBuffer(List<Achievement> achievements) {
        mAchievements = new ArrayList<>(achievements);
    }

    public void close() {
        mAchievements = new ArrayList<>();
    }

    @Override
    public Iterator<Achievement> iterator() {
        return mAchievements.iterator();
    }
}
