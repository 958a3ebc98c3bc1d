/*
 * Drives the Facebook jobs of the glue that a started NoFModBoot activity owns, and reads what
 * reached the engine from the recorded native calls, filtered by name and id. Log-in, permission
 * and game-request flows all go through a screen the activity starts for a result. screenReturns
 * answers that screen so the SDK's callback runs and the glue delivers its outcome. Graph requests
 * are checked for the text they return with and without a current access token. The logger test
 * shows that an event logged before newLogger never reaches the logger.
 */
package com.dorralio.mynba2k16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;

import engine.ShadowCDAndroidNativeCalls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The Facebook jobs, on the glue of the running game, through the SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CDFacebookGlueTest {

    /**
     * A fresh game is built for each test, and glue is the instance that game built, so screen
     * results come back to the same activity.
     */
    private NoFModBoot game;
    private CDFacebookGlue glue;

    @Before
    public void startTheGame() {
        // The record is reset before the game is built, so it holds the game start's own calls
        // plus the test's.
        ShadowCDAndroidNativeCalls.reset();
        game = Robolectric.buildActivity(NoFModBoot.class).setup().get();
        glue = game.mFacebookGlue;
    }

    /**
     * Builds a token carrying the given permissions that expires an hour (3600000 ms) from now, so
     * it counts as unexpired during the test.
     */
    private static AccessToken token(String token, String... permissions) {
        return new AccessToken(token, Arrays.asList(permissions), new Date(System.currentTimeMillis() + 3600000));
    }

    /** The screen the SDK started returns its result to the game. */
    private Intent screenReturns(int resultCode) {
        // Takes the next screen started for a result, feeds the given result code back with no
        // data, and returns that screen's intent so its extras can be checked. It throws if no
        // screen was started.
        ShadowActivity shadow = shadowOf(game);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(started.intent, resultCode, null);
        return started.intent;
    }

    /**
     * Keeps the payloads of every recorded call with this name and id, in call order.
     */
    private static List<Object> delivered(String name, int id) {
        List<Object> payloads = new ArrayList<>();
        for (ShadowCDAndroidNativeCalls.Call call : ShadowCDAndroidNativeCalls.calls(name)) {
            if (call.id == id) {
                payloads.add(call.payload);
            }
        }
        return payloads;
    }

    @Test
    public void logInDeliversTheTokenOrTheErrorText() {
        // With tok-1 primed as the log-in answer, authorize(false) asks for public_profile and
        // user_friends. On success the token goes to id 1 as a string and true goes to id 3.
        LoginManager.getInstance().answerNextLogIn(token("tok-1", "public_profile"));
        glue.authorize(false);
        Intent screen = screenReturns(Activity.RESULT_OK);
        assertEquals(Arrays.asList("public_profile", "user_friends"), screen.getStringArrayListExtra("permissions"));
        assertTrue(delivered("deliverString", 1).contains("tok-1"));
        assertTrue(delivered("deliverBoolean", 3).contains(true));

        // authorize(true) records exactly one call, onActivityResult, and nothing is delivered.
        ShadowCDAndroidNativeCalls.reset();
        glue.authorize(true);
        screenReturns(Activity.RESULT_OK);
        assertEquals(1, ShadowCDAndroidNativeCalls.calls().size());
        assertEquals("onActivityResult", ShadowCDAndroidNativeCalls.calls().get(0).name);

        // A failed log-in sends the exception's message to id 6 and leaves the earlier current
        // token in place.
        LoginManager.getInstance().answerNextLogIn(new FacebookException("no connection"));
        glue.authorize(false);
        screenReturns(Activity.RESULT_OK);
        assertEquals(Arrays.asList("no connection"), delivered("deliverString", 6));
        assertEquals("tok-1", AccessToken.getCurrentAccessToken().getToken());
    }

    @Test
    public void sessionAndPermissionsFollowTheTokenAndLogoutEndsIt() {
        // Session validity follows the current token. The permission check ignores case: a token
        // granting Publish_Actions answers true for publish_actions.
        assertFalse(glue.isSessionValid());
        AccessToken.setCurrentAccessToken(token("tok-2", "Publish_Actions"));
        assertTrue(glue.isSessionValid());
        assertTrue(glue.hasPermission("publish_actions"));
        assertFalse(glue.hasPermission("user_friends"));

        // logout returns the text true and ends the session. Id 1 then holds tok-2, sent earlier,
        // followed by the empty string.
        assertEquals("true", glue.logout());
        assertFalse(glue.isSessionValid());
        assertFalse(glue.hasPermission("publish_actions"));
        assertEquals(Arrays.asList("tok-2", ""), delivered("deliverString", 1));

        // A token that expired at epoch 0 gives no session and grants no permission.
        AccessToken.setCurrentAccessToken(new AccessToken("old", Arrays.asList("publish_actions"), new Date(0)));
        assertFalse(glue.isSessionValid());
        assertFalse(glue.hasPermission("publish_actions"));
    }

    @Test
    public void requestReturnsTheBodyTheErrorBodyOrItsMessageAndNothingWithoutASession() throws Exception {
        // With nothing but primed answers and no token, both request forms return an empty string.
        GraphRequest.answer("me", "{\"id\":\"7\"}");
        GraphRequest.answerError("me/feed", new JSONObject("{\"error\":{\"code\":200}}"));
        assertEquals("", glue.request("me"));
        assertEquals("", glue.request("me/feed", new Bundle(), "POST", null));

        AccessToken.setCurrentAccessToken(token("tok-3"));
        assertEquals("{\"id\":\"7\"}", glue.request("me"));
        // The method name is matched regardless of case, and an error answer comes back as its raw
        // JSON body from either overload.
        assertEquals("{\"id\":\"7\"}", glue.request("me", new Bundle(), "get", null));
        assertEquals("{\"error\":{\"code\":200}}", glue.request("me/feed", new Bundle(), "POST", null));
        assertEquals("{\"error\":{\"code\":200}}", glue.request("me/feed"));
        // No answer at all (no network): the error's message, not a crash.
        assertEquals("No answer from the server for me/photos", glue.request("me/photos"));
        assertEquals("No answer from the server for me/photos", glue.request("me/photos", new Bundle(), "GET", null));
    }

    @Test
    public void requestedPermissionsEndIn28() {
        // Passing true puts a publish flag on the log-in screen along with the requested
        // permissions; success sends true to id 28.
        LoginManager.getInstance().answerNextLogIn(token("tok-4", "publish_actions"));
        glue.requestPermissions(new String[] {"publish_actions"}, true);
        Intent screen = screenReturns(Activity.RESULT_OK);
        assertTrue(screen.getBooleanExtra("publish", false));
        assertEquals(Arrays.asList("publish_actions"), screen.getStringArrayListExtra("permissions"));
        assertEquals(Arrays.asList(true), delivered("deliverBoolean", 28));

        // A cancelled permission screen sends false to id 28.
        ShadowCDAndroidNativeCalls.reset();
        glue.requestPermissions(new String[] {"user_likes"}, false);
        screenReturns(Activity.RESULT_CANCELED);
        assertEquals(Arrays.asList(false), delivered("deliverBoolean", 28));

        // A cancelled authorize adds nothing at id 28, so the list still holds the single false.
        glue.authorize(false);
        screenReturns(Activity.RESULT_CANCELED);
        assertEquals(Arrays.asList(false), delivered("deliverBoolean", 28));
    }

    @Test
    public void gameRequestGives7ForARequestIdAnd8ForACancel() {
        // With a request id primed, the dialog's message, to and data travel as extras on the
        // started screen, and success sends true to id 7.
        GameRequestDialog.answerNextRequest("req-1");
        glue.joinRequestDialog("Play with me", "42", "deep-link");
        Intent screen = screenReturns(Activity.RESULT_OK);
        assertEquals("Play with me", screen.getStringExtra("message"));
        assertEquals("42", screen.getStringExtra("to"));
        assertEquals("deep-link", screen.getStringExtra("data"));
        assertEquals(Arrays.asList(true), delivered("deliverBoolean", 7));

        // The second dialog has no primed id, so it reports true at id 8 as a cancel, and id 7
        // still holds only one true.
        glue.joinRequestDialog("again", "43", null);
        screenReturns(Activity.RESULT_OK);
        assertEquals(Arrays.asList(true), delivered("deliverBoolean", 7));
        assertEquals(Arrays.asList(true), delivered("deliverBoolean", 8));
    }

    @Test
    public void eventsAndPurchasesReachTheLoggerOnceItIsMade() {
        // The event logged before newLogger is missing from the three logged events.
        glue.logEvent("too_early", null);
        glue.newLogger();
        Bundle params = new Bundle();
        params.putString("level", "3");
        glue.logEvent("level_up", params);
        glue.logEvent("opened", null);
        glue.logPurchase(0.99, null);

        List<AppEventsLogger.Event> events = AppEventsLogger.getLoggedEvents(game);
        assertEquals(3, events.size());
        assertEquals("level_up", events.get(0).name);
        // The parameters bundle reaches the logger as the same object, and a null bundle stays
        // null.
        assertSame(params, events.get(0).parameters);
        assertEquals("opened", events.get(1).name);
        assertNull(events.get(1).parameters);
        // A purchase logged with no currency is recorded in USD.
        assertEquals(0.99, events.get(2).purchaseAmount.doubleValue(), 0);
        assertEquals("USD", events.get(2).currency.getCurrencyCode());
    }
}
