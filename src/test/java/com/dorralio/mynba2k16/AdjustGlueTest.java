/*
 * Boots the game activity under Robolectric and reads back what the Adjust glue told the Adjust
 * classes.
 */
package com.dorralio.mynba2k16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;

import engine.ShadowCDAndroidNativeCalls;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Ad attribution: the game starts Adjust, follows it through resume and pause, and tracks events. */
@RunWith(RobolectricTestRunner.class)
public class AdjustGlueTest {

    /**
     * Clears the recorded native calls so no test sees calls left by another.
     */
    @Before
    public void newEngine() {
        ShadowCDAndroidNativeCalls.reset();
    }

    @Test
    public void eventsAreTrackedWithRevenueOnlyWhenACurrencyIsGiven() {
        // setup() runs create, start and resume, so the glue has already configured and resumed
        // Adjust.
        ActivityController<NoFModBoot> game = Robolectric.buildActivity(NoFModBoot.class).setup();
        AdjustConfig config = Adjust.getConfig();
        // The app token comes from the string resource, and the environment must be sandbox.
        assertEquals(game.get().getString(R.string.adjust_app_token), config.getAppToken());
        assertEquals(AdjustConfig.ENVIRONMENT_SANDBOX, config.getEnvironment());
        assertTrue(Adjust.isResumed());

        game.get().mAdjustGlue.event("purchase", 1.99, "EUR");
        // An empty currency and a null currency should both track the event without revenue.
        game.get().mAdjustGlue.event("win", 5, "");
        game.get().mAdjustGlue.event("loss", 5, null);
        List<AdjustEvent> events = Adjust.getTrackedEvents();
        // Events are recorded in call order, so index 0 is "purchase", 1 is "win" and 2 is "loss".
        assertEquals(3, events.size());
        assertEquals("purchase", events.get(0).getEventToken());
        assertEquals(1.99, events.get(0).getRevenue(), 0);
        assertEquals("EUR", events.get(0).getCurrency());
        assertEquals("win", events.get(1).getEventToken());
        assertNull(events.get(1).getRevenue());
        assertNull(events.get(2).getRevenue());

        // Pausing the activity must pause Adjust too.
        game.pause();
        assertFalse(Adjust.isResumed());
    }
}
