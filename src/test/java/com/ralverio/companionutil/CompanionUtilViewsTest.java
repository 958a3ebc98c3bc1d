/*
 * Checks three of the library's views with Robolectric. CompanionUtilAdjustUtil resizes an already
 * laid-out view from its attribute size times a ratio. CompanionUtilSideMarginLinearLayout,
 * measured with a wide size, takes its left margin from the portrait value times
 * CompanionUtilAdjustRatio's ratio. CompanionUtilCustomImageView, given a source drawable that is
 * not a bitmap, still holds that same drawable after it is laid out.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The library's self-scaling views: their size, margins and background art. */
@RunWith(RobolectricTestRunner.class)
public class CompanionUtilViewsTest {

    @Test
    public void aNewRatioResizesTheViewEvenWithNoMargins() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        View view = new View(activity);
        parent.addView(view, new FrameLayout.LayoutParams(100, 50));
        activity.setContentView(parent);
        shadowOf(Looper.getMainLooper()).idle();
        // The first layout has already completed, so any later size change can only come from
        // setLayoutParams requesting a new layout.
        assertFalse(view.isLayoutRequested());

        CompanionUtilAdjustUtil adjust = new CompanionUtilAdjustUtil(view);
        // The attributes repeat the 100 × 50 px size and set no margins.
        adjust.initAttribute(Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "100px").addAttribute(android.R.attr.layout_height, "50px").build());
        // Ratio 2 scales 100 × 50 to the 200 × 100 checked after the next layout.
        adjust.setRatio(2);
        adjust.setLayoutParams();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200, view.getWidth());
        assertEquals(100, view.getHeight());
    }

    @Test
    public void aWideLayoutOnAPortraitDeviceTakesThePortraitMargins() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The ratio comes from the activity, so it must be set before the layout below is
        // measured.
        CompanionUtilAdjustRatio.initialize(activity);
        CompanionUtilSideMarginLinearLayout layout = new CompanionUtilSideMarginLinearLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "800px").addAttribute(android.R.attr.layout_height, "100px").build());
        // portrait_marginLeft="10px" landscape_marginLeft="40px"
        ReflectionHelpers.setField(layout, "mPortLeft", 10f);
        ReflectionHelpers.setField(layout, "mLandLeft", 40f);
        // The FrameLayout parent gives the layout FrameLayout.LayoutParams, which the cast in the
        // assertion relies on.
        new FrameLayout(activity).addView(layout, new FrameLayout.LayoutParams(0, 0));

        // The measure size of 800 × 100 is wide. The expected left margin is the portrait 10, not
        // the landscape 40, times the ratio, truncated to int.
        layout.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        float ratio = CompanionUtilAdjustRatio.getInstance().getRatio();
        assertEquals((int) (ratio * 10), ((FrameLayout.LayoutParams) layout.getLayoutParams()).leftMargin);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBackgroundThatIsNoBitmapKeepsItsOwnDrawable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The manager is initialized with the application context before the view is built.
        CompanionUtilCustomImageViewManager.INSTANCE.initialize(activity.getApplicationContext());
        CompanionUtilCustomImageView view = new CompanionUtilCustomImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@android:drawable/btn_default").build());
        Drawable selector = view.getDrawable();
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        // The view still holds the very same drawable object after being attached and laid out.
        assertSame(selector, view.getDrawable());
    }
}
