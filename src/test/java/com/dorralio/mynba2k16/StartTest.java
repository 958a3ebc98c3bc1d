/*
 * Checks that both launcher activities, the phone one and its TV subclass, put the game view
 * inside a parent container that has an id, and pass each lifecycle step to the engine's native
 * side in order. engineLifecycle reduces the recorded native calls to lifecycle names.
 * startAndStop runs one full cycle from create to destroy and checks that record after setup and
 * again after teardown.
 */
package com.dorralio.mynba2k16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import engine.ShadowCDAndroidNativeCalls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The game's start: the launcher comes up, its view is shown, and the engine follows its life. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void newEngine() {
        ShadowCDAndroidNativeCalls.reset();
    }

    /**
     * Keeps only call names that start with "on", so other native calls made at startup don't
     * disturb the lifecycle list; order follows the record.
     */
    private static List<String> engineLifecycle() {
        List<String> names = new ArrayList<>();
        for (ShadowCDAndroidNativeCalls.Call call : ShadowCDAndroidNativeCalls.calls()) {
            if (call.name.startsWith("on")) {
                names.add(call.name);
            }
        }
        return names;
    }

    /**
     * Bounded by NoFModBoot so the TV launcher goes through the same checks; it returns the
     * destroyed activity so callers can still ask isTVApp.
     */
    private static <T extends NoFModBoot> T startAndStop(Class<T> launcher) {
        ActivityController<T> controller = Robolectric.buildActivity(launcher).setup();
        // setup() drives create, start and resume, so the engine has seen exactly these three
        // steps by now.
        assertEquals(Arrays.asList("onCreate", "onStart", "onResume"), engineLifecycle());

        View game = controller.get().getCurrentView();
        assertTrue(game.isAttachedToWindow());
        assertTrue(game.getParent() instanceof ViewGroup);
        assertNotEquals(View.NO_ID, ((ViewGroup) game.getParent()).getId());

        controller.pause().stop().destroy();
        // The record is never reset inside the test, so the list grows cumulatively: the three
        // setup steps followed by the three teardown steps.
        assertEquals(Arrays.asList("onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy"), engineLifecycle());
        return controller.get();
    }

    @Test
    public void launcherStartsTheGameAndTheEngineFollowsItsLife() {
        assertFalse(startAndStop(NoFModBoot.class).isTVApp());
    }

    @Test
    public void tvLauncherDoesTheSameAsATvApp() {
        assertTrue(startAndStop(CDAndroidTVBoot.class).isTVApp());
    }
}
