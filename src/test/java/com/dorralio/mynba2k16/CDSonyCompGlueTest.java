/*
 * Checks the bundles CDSonyCompGlue gives the engine for requests that the game activity's
 * lifecycle sends to the companion manager, with no console involved. Each request starts
 * CompanionUtilDummyActivity for a result. runNextForResult plays that activity and returns its
 * result to the game, and the glue answers by delivering a bundle that ShadowCDAndroidNativeCalls
 * records. The before step clears those records so that bundle indexes start at 0 in each test.
 */
package com.dorralio.mynba2k16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.ralverio.companionutil.CompanionUtilDummyActivity;

import engine.ShadowCDAndroidNativeCalls;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The console companion's glue: binding, unbinding and sign-in state, as the game runs them. */
@RunWith(RobolectricTestRunner.class)
public class CDSonyCompGlueTest {

    @Before
    public void newEngine() {
        ShadowCDAndroidNativeCalls.reset();
    }

    /** Runs the next activity the game started for a result, and hands its result back to the game. */
    private static void runNextForResult(Activity game) {
        // The game must have started the dummy activity; it is built with the started intent and
        // given 500 ms of looper time in which it has to finish by itself.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(CompanionUtilDummyActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity dummy = Robolectric.buildActivity(CompanionUtilDummyActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(dummy.isFinishing());
        // The result goes back under the request code the game used, as the system would.
        shadowOf(game).callOnActivityResult(started.requestCode, shadowOf(dummy).getResultCode(), shadowOf(dummy).getResultIntent());
    }

    private static List<ShadowCDAndroidNativeCalls.Call> bundles() {
        return ShadowCDAndroidNativeCalls.calls("deliverBundle");
    }

    private static Bundle bundle(int index) {
        ShadowCDAndroidNativeCalls.Call call = bundles().get(index);
        // Every answer the glue delivers here is expected under id 52.
        assertEquals(52, call.id);
        return (Bundle) call.payload;
    }

    @Test
    public void bindResultSetsTheInitialInfoOnce() {
        ActivityController<NoFModBoot> controller = Robolectric.buildActivity(NoFModBoot.class).setup();
        // Setting up the game starts the bind; its answer is the first bundle, request 514 with
        // RESULT_OK and the initial info set.
        runNextForResult(controller.get());

        Bundle bound = bundle(0);
        assertEquals(514, bound.getInt("requestCode"));
        assertEquals(-1, bound.getInt("managerResult"));
        assertTrue(bound.getBoolean("initialInfoSet"));

        // A second bind result sets the initial info again, which the manager refuses.
        controller.get().mSonyCompGlue.onActivityResult(controller.get(), 514, -1, null);
        assertFalse(bundle(1).getBoolean("initialInfoSet"));
        controller.pause().stop().destroy();
    }

    @Test
    public void destroyDisconnectsAndUnbinds() {
        ActivityController<NoFModBoot> controller = Robolectric.buildActivity(NoFModBoot.class).setup();
        NoFModBoot game = controller.get();
        // The bind's start is dropped unplayed, so the only starts left are the two that destroy
        // issues.
        shadowOf(game).getNextStartedActivityForResult();
        controller.pause().stop().destroy();
        runNextForResult(game);
        runNextForResult(game);

        // The results come back in either order: disconnect is 513, unbind 515.
        assertEquals(2, bundles().size());
        int first = bundle(0).getInt("requestCode");
        assertTrue(first == 513 || first == 515);
        assertEquals(513 + 515, first + bundle(1).getInt("requestCode"));
        assertEquals(-1, bundle(0).getInt("managerResult"));
        assertEquals(-1, bundle(1).getInt("managerResult"));
    }

    @Test
    public void signinNeedsTheBindResultAndNoTokenIsNotSignedIn() {
        ActivityController<NoFModBoot> controller = Robolectric.buildActivity(NoFModBoot.class).setup();
        CDSonyCompGlue glue = controller.get().mSonyCompGlue;
        // Before any bind result, signin returns false and the glue reports nobody signed in.
        assertFalse(glue.signin());
        assertFalse(glue.isSignedIn());
        controller.pause().stop().destroy();
    }
}
