package com.ralverio.companionutil;

import android.content.DialogInterface;

class CompanionUtilSigninCancelListener implements DialogInterface.OnCancelListener {

    final CompanionUtilSigninActivity activity;

    CompanionUtilSigninCancelListener(CompanionUtilSigninActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Behaves the same as the click listener: the detail is chosen by whether the account load
        // task has been set, then the activity finishes with result code 3.
        int errorDetail = activity.getAccountLoadTask() == null
                ? -2131228159
                : -2131227903;
        activity.finishWithResult(3, errorDetail);
    }

}
