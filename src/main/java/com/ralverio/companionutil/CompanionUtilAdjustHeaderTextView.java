/*
 * Measures the text with the view's own paint against the width inside the padding, so it only
 * works once the view is laid out.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A header text that resize() shrinks until it fits its width on one line.
 */
public class CompanionUtilAdjustHeaderTextView extends TextView {
	private static final float MIN_TEXT_SIZE_PX = 8f;

	public CompanionUtilAdjustHeaderTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void resize() {
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		// Before layout the width is zero, so the size stays as it is.
		if (width <= 0) {
			return;
		}
		String text = getText().toString();
		float size = getTextSize();
		// Each setTextSize updates the paint that measureText reads, so the loop sees the new
		// size; it stops at 8 px even if the text still overflows.
		while (size > MIN_TEXT_SIZE_PX && getPaint().measureText(text) > width) {
			size -= 1f;
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
