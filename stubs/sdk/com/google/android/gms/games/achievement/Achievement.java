/*
 * Stand-in for Google Play services' com.google.android.gms.games.achievement.Achievement: an
 * achievement as its caller (a test) makes it. Only the members the project uses.
 */
package com.google.android.gms.games.achievement;

public class Achievement {

    public static final int TYPE_INCREMENTAL = 1;

    private final String mAchievementId;
    private final String mName;
    private final int mType;
    private final int mState;
    private final int mCurrentSteps;
    private final int mTotalSteps;

    public Achievement(String achievementId, String name, int type, int state, int currentSteps, int totalSteps) {
        mAchievementId = achievementId;
        mName = name;
        mType = type;
        mState = state;
        mCurrentSteps = currentSteps;
        mTotalSteps = totalSteps;
    }

    public String getAchievementId() {
        return mAchievementId;
    }

    public String getName() {
        return mName;
    }

    public int getType() {
        return mType;
    }

    public int getState() {
        return mState;
    }

    /**
     * Steps are returned for any type here; Play services allows them only for incremental
     * achievements.
     */
    public int getCurrentSteps() {
        return mCurrentSteps;
    }

    public int getTotalSteps() {
        return mTotalSteps;
    }
}
