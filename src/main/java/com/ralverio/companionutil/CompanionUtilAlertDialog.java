/*
 * Shows a one-button message dialog whose text, button label and click action are set through
 * chained setters before it is first shown. onCreate inflates the layout by name, makes the window
 * transparent, undimmed and full width, and copies the stored values into the views.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class CompanionUtilAlertDialog extends CompanionUtilBaseDialog {
	private static final String TAG = CompanionUtilAlertDialog.class.getSimpleName();

	private String mAlertText;
	private String mButtonText;
	private TextView mAlertTextView;
	private View.OnClickListener mListener;

	public CompanionUtilAlertDialog(Context context) {
		super(context, android.R.style.Theme_Dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CompanionUtilLogUtil.d(TAG, "@@@ onCreate @@@");

		// The layout and the view ids are resolved by name at run time through the base dialog's
		// R_ helpers.
		setContentView(R_layout("com_ralverio_companionutil_layout_alert_dialog"));

		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND); // no dimming behind the dialog
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		mAlertTextView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_alert_text"));
		// The fields are read only here, so setMessage or setPositiveButton calls made after
		// creation do not change the views already shown.
		mAlertTextView.setText(mAlertText);

		Button positiveButton = (Button) findViewById(R_id("com_ralverio_companionutil_id_alert_positive_button"));
		positiveButton.setText(mButtonText);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the listener runs, and with a null listener the
				// button only closes the dialog.
				dismiss();
				if (mListener != null) {
					mListener.onClick(v);
				}
			}
		});
	}

	public CompanionUtilAlertDialog setMessage(String text) {
		mAlertText = text;
		return this;
	}

	public CompanionUtilAlertDialog setPositiveButton(String buttonText, View.OnClickListener listener) {
		mButtonText = buttonText;
		mListener = listener;
		return this;
	}
}
