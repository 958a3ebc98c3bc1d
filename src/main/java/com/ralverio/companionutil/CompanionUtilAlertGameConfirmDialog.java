/*
 * Shows a confirmation dialog that names one or two games and has positive and negative buttons.
 * Callers set the message, the game names and the listeners through chained setters. onCreate
 * reads these once: it picks a single-game or two-game layout, fills whichever texts are set, and
 * wires both buttons to dismiss the dialog and then call their listener. Because the values are
 * read only during creation, they must be set before the dialog is first shown.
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

public class CompanionUtilAlertGameConfirmDialog extends CompanionUtilBaseDialog {
    private String mMessage;
    private String mGameName1;
    private String mGameName2;
    private View.OnClickListener mPositiveListener;
    private View.OnClickListener mNegativeListener;

    public CompanionUtilAlertGameConfirmDialog(Context context) {
        super(context, android.R.style.Theme_Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // The two-game layout is chosen only when both names are non-null; a lone second name
        // falls back to the single-game layout and is not displayed.
        if (mGameName1 == null || mGameName2 == null) {
            // one game
            setContentView(R_layout("com_ralverio_companionutil_layout_alert_dialog_game_confirm"));
        } else {
            // two game
            setContentView(R_layout("com_ralverio_companionutil_layout_alert_dialog_game2_confirm"));
        }

        // FLAG_DIM_BEHIND is cleared by passing 0 as the value with the flag as the mask, and the
        // window is stretched to full width at content height.
        getWindow().setFlags(0,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND); // no dimming behind the dialog
        getWindow().setLayout(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);

        // A null message leaves the layout's own text in place.
        if (mMessage != null) {
            TextView mainMessageTextView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_alert_confirm_message_text"));
            mainMessageTextView.setText(mMessage);
        }
        // The first name goes into the same view id whichever layout was inflated.
        if (mGameName1 != null) {
            TextView gameNameTextView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_alert_confirm_game_name_text"));
            gameNameTextView.setText(mGameName1);
        }
        if (mGameName1 != null && mGameName2 != null) {
            TextView gameNameTextView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_alert_confirm_game_name2_text"));
            gameNameTextView.setText(mGameName2);
        }

        Button positiveButton = (Button) findViewById(R_id("com_ralverio_companionutil_id_alert_confirm_positive_button"));
        // Each button dismisses first; with a null listener it only closes the dialog.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if (mPositiveListener != null) {
                    mPositiveListener.onClick(v);
                }
            }
        });

        Button negativeButton = (Button) findViewById(R_id("com_ralverio_companionutil_id_alert_confirm_negative_button"));
        negativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if (mNegativeListener != null) {
                    mNegativeListener.onClick(v);
                }
            }
        });
    }

    public CompanionUtilAlertGameConfirmDialog setMessage(String message) {
        mMessage = message;
        return this;
    }

    /**
     * Changes only the first name, so a second name from an earlier two-name call stays and still
     * selects the two-game layout.
     */
    public CompanionUtilAlertGameConfirmDialog setGameName(String gameName1) {
        mGameName1 = gameName1;
        return this;
    }

    /**
     * Passing null for either name selects the single-game layout.
     */
    public CompanionUtilAlertGameConfirmDialog setGameName(String gameName1,
                                                           String gameName2) {
        mGameName1 = gameName1;
        mGameName2 = gameName2;
        return this;
    }

    public CompanionUtilAlertGameConfirmDialog setPositiveButton(View.OnClickListener positiveListener) {
        mPositiveListener = positiveListener;
        return this;
    }

    public CompanionUtilAlertGameConfirmDialog setNegativeButton(View.OnClickListener negativeListener) {
        mNegativeListener = negativeListener;
        return this;
    }
}
