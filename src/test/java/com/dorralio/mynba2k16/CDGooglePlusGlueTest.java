/*
 * Checks the Play Games side of the glue a started NoFModBoot activity holds, with
 * PlayServicesState fixing availability, the connect result, the signed-in player, achievements,
 * scores and invitable players. Each test reads what the engine got from the recorded native
 * calls, filtered by name and id and kept in call order. A sign-in that needs resolving is
 * answered through onActivityResult with request code 26142, and the games screens are started for
 * a result with 26143. The main looper is idled where a connect must finish before a check.
 */
package com.dorralio.mynba2k16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.PlayServicesState;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;

import engine.ShadowCDAndroidNativeCalls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Play Games through the glue of a running game, read from the engine's record. */
@RunWith(RobolectricTestRunner.class)
public class CDGooglePlusGlueTest {

    @Before
    public void newEngine() {
        // Every test starts from reset state with services marked available, so a game start
        // connects unless the test changes the state first.
        ShadowCDAndroidNativeCalls.reset();
        PlayServicesState.reset();
        PlayServicesState.availability = ConnectionResult.SUCCESS;
    }

    @After
    public void noPlayServices() {
        // Resetting again after each test keeps primed players, results and availability out of
        // other test classes.
        PlayServicesState.reset();
    }

    /** The payloads the engine got by this native with this id, in order. */
    private static List<Object> got(String name, int id) {
        List<Object> found = new ArrayList<>();
        for (ShadowCDAndroidNativeCalls.Call call : ShadowCDAndroidNativeCalls.calls(name)) {
            if (call.id == id) {
                found.add(call.payload);
            }
        }
        return found;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An error with code 4 that carries a pending intent, so the glue has a resolution screen to
     * start.
     */
    private static ConnectionResult resolvable(Activity activity) {
        PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE);
        return new ConnectionResult(4, resolution);
    }

    @Test
    public void signInGivesThePlayerACancelTurnsSilentOffAFailureGives39AndSignOutGives50() {
        // Starting the game connects and sends the player to id 37 as a bundle. The icon uri's
        // string goes in iconImageURL; with no hi-res uri, hasHiResImage is false and
        // hiResImageURL is absent.
        PlayServicesState.player = new Player("p1", "Ann", Uri.parse("content://icons/p1"), null);
        ActivityController<NoFModBoot> controller = Robolectric.buildActivity(NoFModBoot.class).setup();
        NoFModBoot game = controller.get();
        CDGooglePlusGlue glue = game.mGooglePlusGlue;
        Bundle player = (Bundle) got("deliverObject", 37).get(0);
        assertEquals("Ann", player.getString("displayName"));
        assertEquals("p1", player.getString("playerId"));
        assertEquals("content://icons/p1", player.getString("iconImageURL"));
        assertFalse(player.getBoolean("hasHiResImage"));
        assertFalse(player.containsKey("hiResImageURL"));

        // signOut sends true to id 50.
        glue.signOut();
        assertEquals(Arrays.asList(true), got("deliverBoolean", 50));

        // The resolvable result makes signIn(false) return true and start the resolution with
        // request code 26142; cancelling that screen sends true to id 51.
        PlayServicesState.connectResult = resolvable(game);
        assertTrue(glue.signIn(false));
        idle();
        assertEquals(26142, shadowOf(game).getLastIntentSenderRequest().requestCode);
        shadowOf(game).callOnActivityResult(26142, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(true), got("deliverBoolean", 51));

        // After that cancel, a restart with a successful connect leaves the glue disconnected,
        // signIn(true) returns false and no second player reaches 37.
        PlayServicesState.connectResult = new ConnectionResult(ConnectionResult.SUCCESS);
        controller.pause().stop().start().resume();
        idle();
        assertFalse(glue.isConnected());
        assertFalse(glue.signIn(true));
        assertEquals(1, got("deliverObject", 37).size());

        // A failure with no resolution sends its toString to id 39, while signIn(false) still
        // returns true.
        ConnectionResult networkError = new ConnectionResult(7);
        PlayServicesState.connectResult = networkError;
        assertTrue(glue.signIn(false));
        idle();
        assertEquals(Arrays.asList(networkError.toString()), got("deliverString", 39));
    }

    @Test
    public void achievementsLoadOneByOneThenEndAndUpdatesGive42WithTheId() {
        // a1 has type 0 and state 1; a2 is incremental at 3 of 10 steps.
        PlayServicesState.achievements.add(new Achievement("a1", "First", 0, 1, 0, 0));
        PlayServicesState.achievements.add(new Achievement("a2", "Tenth", Achievement.TYPE_INCREMENTAL, 1, 3, 10));
        CDGooglePlusGlue glue = Robolectric.buildActivity(NoFModBoot.class).setup().get().mGooglePlusGlue;

        // Loading sends one bundle per achievement to id 40 and ends with a deliverLong to id 41
        // as the very last call.
        glue.loadAchievements(false);
        List<ShadowCDAndroidNativeCalls.Call> calls = ShadowCDAndroidNativeCalls.calls();
        ShadowCDAndroidNativeCalls.Call last = calls.get(calls.size() - 1);
        assertEquals("deliverLong", last.name);
        assertEquals(41, last.id);
        List<Object> loaded = got("deliverObject", 40);
        assertEquals(2, loaded.size());
        Bundle first = (Bundle) loaded.get(0);
        assertEquals("First", first.getString("name"));
        assertEquals("a1", first.getString("id"));
        assertEquals(1, first.getInt("state"));
        // The standard achievement has no currentSteps key, while the incremental one carries its
        // type together with its current and total steps.
        assertFalse(first.containsKey("currentSteps"));
        Bundle tenth = (Bundle) loaded.get(1);
        assertEquals(Achievement.TYPE_INCREMENTAL, tenth.getInt("type"));
        assertEquals(3, tenth.getInt("currentSteps"));
        assertEquals(10, tenth.getInt("totalSteps"));

        // Unlocking and incrementing each send the achievement id to 42. Unlocking sets a1's state
        // to 0, and incrementing by 2 takes a2 from 3 to 5 steps.
        glue.unlockAchievement("a1");
        glue.incrementAchievement("a2", 2);
        assertEquals(Arrays.asList("a1", "a2"), got("deliverString", 42));
        assertEquals(0, PlayServicesState.achievements.get(0).getState());
        assertEquals(5, PlayServicesState.achievements.get(1).getCurrentSteps());
    }

    @Test
    public void leaderboardScoreIsSubmittedAndTheScreensStartForResult26143() {
        NoFModBoot game = Robolectric.buildActivity(NoFModBoot.class).setup().get();
        CDGooglePlusGlue glue = game.mGooglePlusGlue;
        // The submitted score is stored under the board id as 1234.
        glue.submitLeaderboardScore("board", 1234L);
        assertEquals(Long.valueOf(1234L), PlayServicesState.scores.get("board"));

        ShadowActivity shadow = shadowOf(game);
        // All three screens are started with request code 26143. The single-board screen puts the
        // board id in the LEADERBOARD_ID extra, and the achievements screen uses the
        // VIEW_ACHIEVEMENTS action.
        glue.showLeaderboards();
        ShadowActivity.IntentForResult all = shadow.getNextStartedActivityForResult();
        glue.showLeaderboard("board");
        ShadowActivity.IntentForResult one = shadow.getNextStartedActivityForResult();
        glue.showAchievements();
        ShadowActivity.IntentForResult achievements = shadow.getNextStartedActivityForResult();
        for (ShadowActivity.IntentForResult started : Arrays.asList(all, one, achievements)) {
            assertEquals(26143, started.requestCode);
        }
        assertEquals("board", one.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", achievements.intent.getAction());

        // A games screen returning RESULT_RECONNECT_REQUIRED signs out: true reaches id 50 and the
        // glue is disconnected.
        shadow.receiveResult(all.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertEquals(Arrays.asList(true), got("deliverBoolean", 50));
        assertFalse(glue.isConnected());
    }

    @Test
    public void invitablePlayersComeOneByOneThenTrueAndFalseWhenNotConnected() {
        PlayServicesState.invitablePlayers.add(new Player("p2", "Bea", null, null));
        PlayServicesState.invitablePlayers.add(new Player("p3", "Cy", null, Uri.parse("content://icons/p3")));
        ActivityController<NoFModBoot> controller = Robolectric.buildActivity(NoFModBoot.class).setup();
        CDGooglePlusGlue glue = controller.get().mGooglePlusGlue;

        // One bundle per player goes to id 43, then true goes to 44. p3 only has a hi-res uri, and
        // it is read back from hiResImageURL.
        glue.loadInvitablePlayers();
        List<Object> players = got("deliverObject", 43);
        assertEquals(2, players.size());
        assertEquals("p2", ((Bundle) players.get(0)).getString("playerId"));
        assertEquals("content://icons/p3", ((Bundle) players.get(1)).getString("hiResImageURL"));
        assertEquals(Arrays.asList(true), got("deliverBoolean", 44));

        // After pause and stop the glue is disconnected, so a second load adds only false at id
        // 44.
        controller.pause().stop();
        glue.loadInvitablePlayers();
        assertEquals(Arrays.asList(true, false), got("deliverBoolean", 44));
    }

    @Test
    public void availabilityConnectedAndConnectingFollowTheState() {
        CDGooglePlusGlue glue = Robolectric.buildActivity(NoFModBoot.class).setup().get().mGooglePlusGlue;
        // The glue is connected after start and onStop disconnects it. signIn(false) returns true
        // and reports connecting until the looper runs the connect.
        assertEquals(ConnectionResult.SUCCESS, glue.isGooglePlayServicesAvailable());
        assertTrue(glue.isConnected());
        glue.onStop();
        assertFalse(glue.isConnected());
        assertTrue(glue.signIn(false));
        assertTrue(glue.isConnecting());
        idle();
        assertFalse(glue.isConnecting());
        assertTrue(glue.isConnected());

        // SERVICE_INVALID at game start shows an error dialog; signIn then returns false and
        // nothing connects.
        PlayServicesState.availability = ConnectionResult.SERVICE_INVALID;
        glue = Robolectric.buildActivity(NoFModBoot.class).setup().get().mGooglePlusGlue;
        assertEquals(ConnectionResult.SERVICE_INVALID, glue.isGooglePlayServicesAvailable());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(glue.signIn(false));
        assertFalse(glue.isConnected());
    }

    /** A code the user can't resolve has no error dialog: the game still starts, with no client. */
    @Test
    public void unresolvableUnavailabilityStillStartsTheGame() {
        PlayServicesState.availability = 18;
        CDGooglePlusGlue glue = Robolectric.buildActivity(NoFModBoot.class).setup().get().mGooglePlusGlue;
        assertFalse(glue.signIn(false));
    }

    /** After a failure with no resolution, a later connect that succeeds lets signIn work again. */
    @Test
    public void signInWorksAgainOnceAConnectSucceedsAfterAFailure() {
        // The connect that fails at game start sends one string to id 39.
        PlayServicesState.connectResult = new ConnectionResult(7);
        ActivityController<NoFModBoot> controller = Robolectric.buildActivity(NoFModBoot.class).setup();
        CDGooglePlusGlue glue = controller.get().mGooglePlusGlue;
        assertEquals(1, got("deliverString", 39).size());

        // A restart with a successful connect reconnects the glue. signIn then returns true, and
        // after the idle a second player bundle reaches 37.
        PlayServicesState.connectResult = new ConnectionResult(ConnectionResult.SUCCESS);
        controller.pause().stop().start().resume();
        idle();
        assertTrue(glue.isConnected());
        assertTrue(glue.signIn(false));
        idle();
        assertEquals(2, got("deliverObject", 37).size());
    }
}
