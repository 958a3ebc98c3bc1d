/*
 * Scales a view's XML-declared size, margins and padding by a shared ratio, and reads display
 * dimensions. A caller builds it around a view and calls initAttribute with the view's
 * AttributeSet, which converts the android layout and padding attributes to pixels. The caller
 * then sets a ratio with setRatio and calls setLayoutParams and setPadding, which write the scaled
 * values back to the view only when they differ from what is already applied. The static helpers
 * fetch a context's default display and report its size either as currently oriented or swapped
 * back when it is turned a quarter turn.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class CompanionUtilAdjustUtil
{
	public static final String NAME_SPACE_ANDROID = "http://schemas.android.com/apk/res/android";
	private View mView;
	private float mDensity;
	private float mScaleDensity;
	/**
	 * Defaults to 1, so values apply unscaled until setRatio is called.
	 */
	private float mRatio = 1;
	private float mHeight;
	private float mWidth;
	private float mPaddingLeft;
	private float mPaddingTop;
	private float mPaddingRight;
	private float mPaddingBottom;
	/**
	 * Last scaled padding pushed to the view by setPadding; these start at 0, so a first call
	 * whose scaled paddings are all 0 leaves the view's existing padding untouched.
	 */
	private int mRatioPaddingLeft;
	private int mRatioPaddingTop;
	private int mRatioPaddingRight;
	private int mRatioPaddingBottom;
	private float mMarginLeft;
	private float mMarginTop;
	private float mMarginRight;
	private float mMarginBottom;

	public CompanionUtilAdjustUtil(View view) {
		this.mView = view;
		// Both densities are captured once here, so getAttrPx conversions keep using the values
		// from construction time.
		this.mDensity = mView.getResources().getDisplayMetrics().density;
		this.mScaleDensity = mView.getResources().getDisplayMetrics().scaledDensity;
	}

	public void setRatio(float ratio) {
		this.mRatio = ratio;
	}

	public int applyRatio(float value) {
		// Truncates toward zero: with ratio 1.5 and value 10.7 the product 16.05 becomes 16.
		return (int)(mRatio * value);
	}

	public void setLayoutParams() {
		// The view must already hold layout params of a MarginLayoutParams type, or this cast or
		// the field reads fail; initAttribute should run first, since unread sizes are 0 and would
		// set width and height to 0.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
		final int oldWidth = params.width;
		final int oldHeight = params.height;
		if(mHeight > 0) {
			params.height = applyRatio(mHeight);
		} else {
			// Non-positive sizes pass through unscaled, which keeps the negative MATCH_PARENT (-1)
			// and WRAP_CONTENT (-2) constants intact.
			params.height = (int)mHeight;
		}
		if(mWidth > 0) {
			params.width = applyRatio(mWidth);
		} else {
			params.width = (int)mWidth;
		}
		// Margins are written back and setLayoutParams is called only when the size or a scaled
		// margin differs, which avoids an extra layout request on repeated calls.
		if(params.width != oldWidth || params.height != oldHeight
		|| params.leftMargin != applyRatio(mMarginLeft)
		|| params.rightMargin != applyRatio(mMarginRight)
		|| params.topMargin != applyRatio(mMarginTop)
		|| params.bottomMargin != applyRatio(mMarginBottom)) {
			params.leftMargin = applyRatio(mMarginLeft);
			params.rightMargin = applyRatio(mMarginRight);
			params.topMargin = applyRatio(mMarginTop);
			params.bottomMargin = applyRatio(mMarginBottom);
			mView.setLayoutParams(params);
		}
	}

	public float getDensity() {
		return mDensity;
	}

	public void setPadding() {
		if(mRatioPaddingLeft != applyRatio(mPaddingLeft)
		|| mRatioPaddingTop != applyRatio(mPaddingTop)
		|| mRatioPaddingRight != applyRatio(mPaddingRight)
		|| mRatioPaddingBottom != applyRatio(mPaddingBottom)) {
			mRatioPaddingLeft = applyRatio(mPaddingLeft);
			mRatioPaddingTop = applyRatio(mPaddingTop);
			mRatioPaddingRight = applyRatio(mPaddingRight);
			mRatioPaddingBottom = applyRatio(mPaddingBottom);
			mView.setPadding(applyRatio(mPaddingLeft), applyRatio(mPaddingTop), applyRatio(mPaddingRight), applyRatio(mPaddingBottom));
		}
	}

	public float getAndroidAttrPx(String attrString, AttributeSet attrs) {
		return getAttrPx(NAME_SPACE_ANDROID, attrString, attrs);
	}

	public float getUserAttrPx(String attrString, AttributeSet attrs) {
		// A null namespace looks the attribute up without any namespace.
		return getAttrPx(null, attrString, attrs);
	}

	public float getAttrPx(String nameSpace, String attrString, AttributeSet attrs) {
		// A missing attribute yields 0. Units convert to pixels as follows: px is taken as is; pt
		// becomes value*density*160/72, so 12pt at density 2 gives about 53.3; dip and dp are
		// multiplied by density, so 8dp at density 3 gives 24; sp is multiplied by scaledDensity;
		// a bare number counts as pixels. Any other suffix makes parseFloat throw
		// NumberFormatException.
		String attrNum = attrs.getAttributeValue(nameSpace, attrString);
		float ret;
		if(attrNum == null) {
			ret = 0;
		} else if(attrNum.endsWith("px")) {
			ret = Float.parseFloat(attrNum.replace("px", ""));
		} else if(attrNum.endsWith("pt")) {
			ret = Float.parseFloat(attrNum.replace("pt", ""))*mDensity*160/72;
		} else if(attrNum.endsWith("dip")) {
			ret = Float.parseFloat(attrNum.replace("dip", ""))*mDensity;
		} else if(attrNum.endsWith("dp")) {
			ret = Float.parseFloat(attrNum.replace("dp", ""))*mDensity;
		} else if(attrNum.endsWith("sp")) {
			ret = Float.parseFloat(attrNum.replace("sp", ""))*mScaleDensity;
		} else {
			ret = Float.parseFloat(attrNum);
		}
		return ret;
	}

	public void initAttribute(AttributeSet attrs) {
		mHeight = getAndroidAttrPx("layout_height", attrs);
		mWidth = getAndroidAttrPx("layout_width", attrs);
		mMarginLeft = getAndroidAttrPx("layout_marginLeft", attrs);
		mMarginRight = getAndroidAttrPx("layout_marginRight", attrs);
		mMarginTop = getAndroidAttrPx("layout_marginTop", attrs);
		mMarginBottom = getAndroidAttrPx("layout_marginBottom", attrs);
		mPaddingLeft = getAndroidAttrPx("paddingLeft", attrs);
		mPaddingRight = getAndroidAttrPx("paddingRight", attrs);
		mPaddingTop = getAndroidAttrPx("paddingTop", attrs);
		mPaddingBottom = getAndroidAttrPx("paddingBottom", attrs);
	}

    /**
     * Method that get display
     *
     * @param context : the context
     * @return display : the Display
     */
    public static Display getDisplay(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    /**
     * Method that indicates whether the display is rotated to landscape
     * @param display : the Display
     * @return isLandscape
     */
    public static boolean isLandscape(Display display)
    {
        // Only the two quarter-turn rotations count, so ROTATION_0 and ROTATION_180 both return
        // false.
        return display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270;
    }

    /**
     * Method that getting to know whether rotation mode
     * @param display : the Display
     * @return isRotate
     */
    public static boolean isRotate(Display display)
    {
        // Applies the same rotation test as isLandscape.
        return display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270;
    }

    /**
     * Method that Get the rotation was applied to the size of display
     * @param display : the Display
     * @return size
     */
    public static Point getBodySize(Display display)
    {
        Point size = getDisplaySize(display);
        // Display.getSize reports the size in the current orientation, and the swap undoes a
        // quarter turn: 1920x1080 at ROTATION_90 becomes 1080x1920.
        if(isLandscape(display)) {
            int tmp = size.y;
            size.y = size.x;
            size.x = tmp;
        }
        return size;
    }

    /**
     * Method that Gets the size of the display
     * @param display : the Display
     * @return size
     */
    public static Point getDisplaySize(Display display)
    {
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Each call re-reads the default display, so the result follows the current rotation; the int
     * coordinate is widened to float.
     */
    public static float getDisplayWidth(Context context){
        return getDisplaySize(getDisplay(context)).x;
    }

    public static float getDisplayHeight(Context context){
        return getDisplaySize(getDisplay(context)).y;
    }

    /**
     * Orientation-independent counterpart of getDisplayWidth, taken from getBodySize.
     */
    public static float getBodyWidth(Context context){
        return getBodySize(getDisplay(context)).x;
    }

    public static float getBodyHeight(Context context){
        return getBodySize(getDisplay(context)).y;
    }
}
