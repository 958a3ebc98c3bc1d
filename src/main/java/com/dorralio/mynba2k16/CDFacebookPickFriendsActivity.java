/*
 * Keeps a static reference to the Facebook glue, set from CDFacebookGlue.onCreate, in an otherwise
 * empty FragmentActivity.
 */
package com.dorralio.mynba2k16;

import android.support.v4.app.FragmentActivity;

public class CDFacebookPickFriendsActivity extends FragmentActivity
{
    private static CDFacebookGlue mFacebookGlue = null;
    private static String mTitleText = null;

    public static void setFacebookGlue(CDFacebookGlue glue)
    {
        mFacebookGlue = glue;
    }
}
