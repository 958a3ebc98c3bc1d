/*
 * Image view that reads its android:src resource id from XML and, on attach or configuration
 * change, replaces its image with the drawable CompanionUtilCustomImageViewManager returns for
 * that id. It clears the image on detach. A process-wide flag, computed at the first construction,
 * decides whether each image change is followed by a System.gc() call. The flag is set only on API
 * level 18 or lower with a memory class of 64 MB or less.
 */
package com.ralverio.companionutil;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CompanionUtilCustomImageView extends ImageView {
    private static final String TAG = CompanionUtilCustomImageView.class.getSimpleName();

    /**
     * Null until the first instance is built; after that it is shared by every instance.
     */
    private static Boolean mEnableGarbageCollection;
    private int mResId = 0;

    public CompanionUtilCustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        String namespace = "http://schemas.android.com/apk/res/android";
        // Stays 0 when android:src is absent or not a resource reference, which makes isReady
        // false and skips the manager lookup.
        mResId = attrs.getAttributeResourceValue(namespace, "src", 0);

        initialize(context);
    }

    @Override
    protected void onAttachedToWindow() {
        CompanionUtilLogUtil.d(TAG, "### onAttachedToWindow ###");
        super.onAttachedToWindow();
        // In edit mode, as in a layout preview, the manager is not consulted at all.
        if (isInEditMode()) {
            return;
        }
        if (!isReady()) {
            return;
        }

        Drawable drawable = CompanionUtilCustomImageViewManager.INSTANCE
                .getDrawable(mResId);
        // A null drawable leaves whatever image the view already shows.
        if (drawable != null) {
            setImageDrawable(drawable);
            garbageCollection();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Performs the same reload as onAttachedToWindow, before passing the change on to super.
        if (!isInEditMode() && isReady()) {
            Drawable drawable = CompanionUtilCustomImageViewManager.INSTANCE
                    .getDrawable(mResId);
            if (drawable != null) {
                setImageDrawable(drawable);
                garbageCollection();
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the drawable on detach removes this view's reference to it.
        setImageDrawable(null);
        garbageCollection();
    }

    private void initialize(Context context) {
        if (null == mEnableGarbageCollection) {
            mEnableGarbageCollection = false;
            // On higher API levels the flag stays false and no extra collection is requested.
            if (Build.VERSION.SDK_INT <= 18) {
                try {
                    PackageInfo packageInfo = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0);
                    ActivityManager am = (ActivityManager) context
                            .getSystemService(Context.ACTIVITY_SERVICE);
                    int memoryClass;
                    // With android:largeHeap set, the large memory class is compared instead; both
                    // values are in megabytes.
                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0) {
                        memoryClass = am.getLargeMemoryClass();
                    } else {
                        memoryClass = am.getMemoryClass();
                    }
                    // force garbage collection on low-memory heaps
                    if (memoryClass <= 64) {
                        mEnableGarbageCollection = true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package lookup fails, the flag stays false.
                    CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                }
            }
        }
    }

    private boolean isReady() {
        return mResId != 0 && CompanionUtilCustomImageViewManager.INSTANCE
                .isReady();
    }

    private void garbageCollection() {
        if (mEnableGarbageCollection) {
            System.gc();
        }
    }
}
