package com.ralverio.companionutil;

import android.view.View;

class CompanionUtilSigninClickListener implements View.OnClickListener {

    final CompanionUtilSigninActivity activity;

    CompanionUtilSigninClickListener(CompanionUtilSigninActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The detail depends on whether the account-loading stage has begun; both values are
        // error details passed with result code 3.
        int errorDetail = activity.getAccountLoadTask() == null
                ? -2131228159
                : -2131227903;
        activity.finishWithResult(3, errorDetail);
    }

}
