package com.ralverio.companionutil;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * <p>
 * LinearLayout that applies ratio-adjusted size and margins depending on the orientation.<br>
 * <p>
 * <p>
 * This class provides only CompanionUtil module internally.
 */
public class CompanionUtilSideMarginLinearLayout extends LinearLayout {

    private float mLandLeft = 0f; // Left margin for landscape
    private float mLandRight = 0f; // Right margin for landscape
    private float mLandTop = 0f; // Top margin for landscape
    private float mLandBottom = 0f; // Bottom margin for landscape
    private float mPortLeft = 0f; // Left margin for portrait
    private float mPortRight = 0f; // Right margin for portrait
    private float mPortTop = 0f; // Top margin for portrait
    private float mPortBottom = 0f; // Bottom margin for portrait
    private float mHeight; // Height
    private float mWidth; // Width

    private CompanionUtilAdjustUtil mAdjustUtil = new CompanionUtilAdjustUtil(
            this);

    public CompanionUtilSideMarginLinearLayout(Context context,
                                               AttributeSet attrs) {
        super(context, attrs);
        initAttribute(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The margins follow the device's orientation, as on a configuration change.
        resizeMargin(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resizeMargin(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Rescales the size and the margins for the given orientation; nothing happens in the layout
     * editor or before the shared ratio exists.
     */
    private void resizeMargin(boolean isPortrait) {

        if (isInEditMode()) {
            return;
        }
        // Adjust utilities not available
        if ((!isReady())) {
            return;
        }

        // The method in this area might be called from the 'onConfigurationChanged'.
        // So, the change of the ratio might happen.
        // In order to prevent it, adjust the ratio here.
        mAdjustUtil.setRatio(CompanionUtilAdjustRatio.getInstance().getRatio());
        mAdjustUtil.setPadding();

        // The cast needs a parent whose layout params support margins, or it throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) this.getLayoutParams();
        // Positive sizes are scaled by the ratio; zero or negative values, such as MATCH_PARENT
        // (-1) and WRAP_CONTENT (-2), pass through unchanged so their special meaning is kept.
        if (mHeight > 0) {
            lp.height = mAdjustUtil.applyRatio(mHeight);
        } else {
            lp.height = (int) mHeight;
        }
        if (mWidth > 0) {
            lp.width = mAdjustUtil.applyRatio(mWidth);
        } else {
            lp.width = (int) mWidth;
        }

        if (isPortrait) {
            lp.leftMargin = mAdjustUtil.applyRatio(mPortLeft);
            lp.rightMargin = mAdjustUtil.applyRatio(mPortRight);
            lp.topMargin = mAdjustUtil.applyRatio(mPortTop);
            lp.bottomMargin = mAdjustUtil.applyRatio(mPortBottom);
        } else {
            lp.leftMargin = mAdjustUtil.applyRatio(mLandLeft);
            lp.rightMargin = mAdjustUtil.applyRatio(mLandRight);
            lp.topMargin = mAdjustUtil.applyRatio(mLandTop);
            lp.bottomMargin = mAdjustUtil.applyRatio(mLandBottom);
        }
        // Setting the layout params from onMeasure asks for a new layout pass; the values written
        // are the same each time, so the passes settle.
        this.setLayoutParams(lp);
    }

    private void initAttribute(Context context, AttributeSet attrs) {

        if (isInEditMode()) {
            return;
        }
        // Adjust utilities not available
        if ((!isReady())) {
            return;
        }

        // Only left and right margins are read from attributes, so top and bottom margins stay 0
        // in both orientations.
        mAdjustUtil.initAttribute(attrs);

        // height, width
        mHeight = mAdjustUtil.getAndroidAttrPx("layout_height", attrs);
        mWidth = mAdjustUtil.getAndroidAttrPx("layout_width", attrs);

        // margins
        mLandLeft = mAdjustUtil.getUserAttrPx("landscape_marginLeft", attrs);
        mLandRight = mAdjustUtil.getUserAttrPx("landscape_marginRight", attrs);
        mPortLeft = mAdjustUtil.getUserAttrPx("portrait_marginLeft", attrs);
        mPortRight = mAdjustUtil.getUserAttrPx("portrait_marginRight", attrs);
    }

    /**
     * The adjust utility is created when the field is initialised, so in practice only the shared
     * ratio instance can be missing.
     */
    private boolean isReady() {
        return mAdjustUtil != null &&
                CompanionUtilAdjustRatio.getInstance() != null;
    }

}
