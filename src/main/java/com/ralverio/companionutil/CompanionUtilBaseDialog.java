/*
 * Base dialog with the same R_ helpers as the base activities: each resolves a resource id by type
 * and name through CompanionUtilResource using the dialog's context, so subclasses can inflate
 * layouts and find views by name.
 */
package com.ralverio.companionutil;

import android.app.Dialog;
import android.content.Context;

public abstract class CompanionUtilBaseDialog extends Dialog {
    public CompanionUtilBaseDialog(Context context) {
        super(context);
    }

    /**
     * This is the constructor both alert dialogs use, passing the platform Theme_Dialog style.
     */
    public CompanionUtilBaseDialog(Context context, int theme) {
        super(context, theme);
    }

    public int R_anim(String targetName) {
        return CompanionUtilResource.getResourceId(getContext(), "anim", targetName);
    }

    public int R_attr(String targetName) {
        return CompanionUtilResource.getResourceId(getContext(), "attr", targetName);
    }

    public int R_drawable(String targetName) {
        return CompanionUtilResource.getResourceId(getContext(), "drawable", targetName);
    }

    public int R_id(String targetName) {
        return CompanionUtilResource.getResourceId(getContext(), "id", targetName);
    }

    public int R_layout(String targetName) {
        return CompanionUtilResource.getResourceId(getContext(), "layout", targetName);
    }

    public int R_string(String targetName) {
        return CompanionUtilResource.getResourceId(getContext(), "string", targetName);
    }
}
