package com.ralverio.companionutil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that tells when the soft keyboard takes part of its height (its activity resizes for
 * the keyboard): the listener gets the height the layout lost against its tallest, 0 when the
 * keyboard is gone.
 */
public class CompanionUtilSoftKeyListenerLinearLayout extends LinearLayout {

	public interface OnSoftKeyShownListener {
		void onSoftKeyShown(int heightDifference);
	}

	private OnSoftKeyShownListener mListener;
	private int mMaxHeight = 0;

	public CompanionUtilSoftKeyListenerLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(OnSoftKeyShownListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A change of width is a rotation: the tallest height starts again.
		if (w != oldw) {
			mMaxHeight = 0;
		}
		mMaxHeight = Math.max(mMaxHeight, h);
		if (mListener != null) {
			mListener.onSoftKeyShown(mMaxHeight - h);
		}
	}
}
