/*
 * Runs the companion's sign-in and friend-list requests through CDSonyCompGlue and
 * CompanionUtilManager against a local auth server, whose base URL reaches the SSO client through
 * a system property. The setup boots the game and plays the bind, so that the manager and its
 * session service exist. Tests open a sign-in screen with openScreen, play the browser with browse
 * and read the engine's answer with finish. Requests 516, 517 and 518 are sign-in, sign-in as
 * another user and transparent sign-in. The friend-list tests start getFriends and poll its status
 * until it leaves PENDING. tearDown destroys the game, unbinds the service, stops the server and
 * clears the property.
 */
package com.dorralio.mynba2k16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.draratro.snei.np.android.sso.client.internal.config.AppEnvironment;
import com.ralverio.companionutil.CompanionUtilBrowserActivity;
import com.ralverio.companionutil.CompanionUtilBrowserRedirectReceiverActivity;
import com.ralverio.companionutil.CompanionUtilDummyActivity;
import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.CompanionUtilSigninActivity;
import com.ralverio.companionutil.CompanionUtilSigninData;
import com.ralverio.companionutil.CompanionUtilSigninTransparentActivity;

import authserver.VersaAuthServer;
import engine.ShadowCDAndroidNativeCalls;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The companion's PSN sign-in and friend list as the game runs them through CDSonyCompGlue,
 * against the auth server stand-in; the test plays the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class CDSonyCompSigninTest {

    /**
     * The getFriendsAsyncStatus values that the friend-list tests compare against.
     */
    private static final int FAILED = 0, SUCCESS = 4, PENDING = 5;

    private VersaAuthServer server;
    private ActivityController<NoFModBoot> controller;
    private NoFModBoot game;
    private CDSonyCompGlue glue;
    private CompanionUtilManager manager;
    private Service service;

    @Before
    public void setUp() throws Exception {
        ShadowCDAndroidNativeCalls.reset();
        server = new VersaAuthServer();
        // The account that the server signs in on each browser visit; a test can switch it with
        // setUser.
        server.setUser("1111", "alice");
        // Set before the game boots, so that the SSO client points at this server.
        System.setProperty(AppEnvironment.SERVER_URL_PROPERTY, server.getBaseUrl());
        controller = Robolectric.buildActivity(NoFModBoot.class).setup();
        game = controller.get();
        glue = game.mSonyCompGlue;
        // The bind is played as in CDSonyCompGlueTest, with no result intent, so that the manager
        // is bound before any test runs.
        ShadowActivity.IntentForResult bind = shadowOf(game).getNextStartedActivityForResult();
        Activity dummy = Robolectric.buildActivity(CompanionUtilDummyActivity.class, bind.intent).setup().get();
        await(dummy::isFinishing);
        shadowOf(game).callOnActivityResult(bind.requestCode, shadowOf(dummy).getResultCode(), null);
        manager = (CompanionUtilManager) field(glue, "mCompanionManager");
        service = (Service) field(manager, "mSessionServiceIf");
    }

    /**
     * Reads a field declared on the object's own class only; fields inherited from a superclass
     * are not found.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // The system ends the service when its last client has gone.
        service.onUnbind(null);
        server.stop();
        System.clearProperty(AppEnvironment.SERVER_URL_PROPERTY);
    }

    private void knowTheGame() {
        // Registers the game's client id, secret and package-based redirect URI; without this the
        // server refuses the client, as refusedAndCancelledSignins checks.
        server.addClient(game.getString(R.string.companion_client_id), game.getString(R.string.companion_client_secret),
                game.getPackageName() + ".scecompcall://redirect");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds, each of 10 ms of looper time plus 10 ms of real sleep, so the app's
        // worker threads can move on; the test fails if the condition never holds.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The activity the app starts next (from a worker thread, maybe later). */
    private static Intent started(Activity activity, Class<?> started) throws InterruptedException {
        await(() -> {
            // Only the head of the queue is peeked, so a different start comes first and is left
            // unconsumed, and the wait times out.
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(started.getName());
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The game's call starts the dummy activity, which opens the given sign-in screen. */
    private <T extends Activity> ActivityController<T> openScreen(Runnable call, Class<T> screen, int requestCode) throws Exception {
        call.run();
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        // The game's call must start the dummy activity under the expected request code; the dummy
        // finishes during setup after starting the screen.
        assertEquals(requestCode, started.requestCode);
        Activity dummy = Robolectric.buildActivity(CompanionUtilDummyActivity.class, started.intent).setup().get();
        assertTrue(dummy.isFinishing());
        return Robolectric.buildActivity(screen, started(dummy, screen)).setup();
    }

    /** The browser the screen opens: the user is on the stand-in's page, then comes back. */
    private String browse(Activity screen, boolean signsIn) throws Exception {
        ActivityController<CompanionUtilBrowserActivity> page = Robolectric.buildActivity(
                CompanionUtilBrowserActivity.class, started(screen, CompanionUtilBrowserActivity.class)).setup();
        // The page opens the sign-in URL in an external browser; the data of that started intent
        // is the URL the user would visit.
        String uri = shadowOf(page.get()).getNextStartedActivity().getDataString();
        // The page goes to the background while the user is in the browser.
        page.pause().stop();
        if (signsIn) {
            // server.open returns the redirect that the browser would follow after the visit; the
            // receiver activity takes it and starts the page again with it, which reaches the page
            // through newIntent.
            Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(server.open(uri)));
            Activity receiver = Robolectric.buildActivity(CompanionUtilBrowserRedirectReceiverActivity.class, redirect)
                    .setup().get();
            page.newIntent(shadowOf(receiver).getNextStartedActivity());
        } else {
            // Coming back with no redirect just restarts and resumes the page, which ends the
            // sign-in without an account.
            page.restart().resume();
        }
        return uri;
    }

    /** The screen's result, forwarded to the game as the dummy activity asked. */
    private Bundle finish(ActivityController<?> controller, int requestCode) throws Exception {
        Activity screen = controller.get();
        await(screen::isFinishing);
        controller.pause().stop().destroy();
        // The screen's result goes to the game under the request code the dummy activity
        // forwarded, and the glue's answer must be the last bundle delivered, for that same
        // request code.
        shadowOf(game).callOnActivityResult(requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        List<ShadowCDAndroidNativeCalls.Call> bundles = ShadowCDAndroidNativeCalls.calls("deliverBundle");
        ShadowCDAndroidNativeCalls.Call last = bundles.get(bundles.size() - 1);
        assertEquals(52, last.id);
        assertEquals(requestCode, ((Bundle) last.payload).getInt("requestCode"));
        return (Bundle) last.payload;
    }

    private Bundle signin(boolean signsIn) throws Exception {
        ActivityController<?> screen = openScreen(glue::signin, CompanionUtilSigninActivity.class, 516);
        browse(screen.get(), signsIn);
        return finish(screen, 516);
    }

    @Test
    public void signinGivesTheAccountAndToken() throws Exception {
        knowTheGame();
        Bundle result = signin(true);
        assertEquals(-1, result.getInt("errorCode"));
        assertEquals("alice", result.getString("onlineID"));
        assertFalse(result.getString("accessToken").isEmpty());
        assertTrue(glue.isSignedIn());
    }

    @Test
    public void refusedAndCancelledSignins() throws Exception {
        // The server refuses a client it doesn't know: the error dialog, then error 3.
        ActivityController<?> screen = openScreen(glue::signin, CompanionUtilSigninActivity.class, 516);
        browse(screen.get(), true);
        // Looked up by name through getIdentifier, because the error dialog is the latest one
        // shown.
        await(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(game.getResources().getIdentifier(
                "com_ralverio_companionutil_id_alert_positive_button", "id", game.getPackageName())).performClick();
        Bundle result = finish(screen, 516);
        assertEquals(3, result.getInt("errorCode"));
        assertEquals(0x80F80A01, result.getInt("detailErrorCode"));
        assertEquals("", result.getString("accessToken"));

        // The user comes back from the browser without signing in, then declines on the page.
        knowTheGame();
        // Coming back from the browser without a redirect gives errorCode 0 and an empty online
        // id; declining on the page also gives 0.
        result = signin(false);
        assertEquals(0, result.getInt("errorCode"));
        assertEquals("", result.getString("onlineID"));
        server.setUserDeclines(true);
        assertEquals(0, signin(true).getInt("errorCode"));
        assertFalse(glue.isSignedIn());
    }

    @Test
    public void signinAsAnotherUserGivesTheOtherAccount() throws Exception {
        knowTheGame();
        signin(true);
        server.setUser("2222", "bob");
        ActivityController<?> screen = openScreen(glue::signinAsAnotherUser, CompanionUtilSigninActivity.class, 517);
        // Signing in as another user sends the page URL with a prompt parameter.
        assertTrue(browse(screen.get(), true).contains("prompt="));
        Bundle result = finish(screen, 517);
        assertEquals(-1, result.getInt("errorCode"));
        assertEquals("bob", result.getString("onlineID"));
    }

    @Test
    public void signinTransparentGivesTheSigninDataThroughRequest263() throws Exception {
        knowTheGame();
        String token = signin(true).getString("accessToken");
        // Signed in before: the SSO client's token is renewed with no screen at all.
        ActivityController<?> screen = openScreen(() -> manager.signinTransparent(CompanionUtilManager.TYPE_SIGNIN_TRANSPARENT_WITHOUT_INDICATOR),
                CompanionUtilSigninTransparentActivity.class, 518);
        await(screen.get()::isFinishing);
        screen.pause().stop().destroy();
        // The transparent result is read directly through manager.getResult rather than through
        // the glue and the engine.
        CompanionUtilSigninData data = (CompanionUtilSigninData) manager.getResult(518,
                shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        assertEquals(-1, data.getError());
        assertEquals("alice", manager.getOnlineId());
        // The token has been renewed, so it differs from the one the first sign-in returned.
        assertFalse(token.equals(manager.getAccessToken()));
    }

    @Test
    public void signinTransparentOfANewUserSignsInOnThePage() throws Exception {
        knowTheGame();
        ActivityController<?> screen = openScreen(() -> manager.signinTransparent(CompanionUtilManager.TYPE_SIGNIN_TRANSPARENT_WITHOUT_INDICATOR),
                CompanionUtilSigninTransparentActivity.class, 518);
        // With no earlier sign-in, the transparent screen falls back to the browser page.
        browse(screen.get(), true);
        await(screen.get()::isFinishing);
        screen.pause().stop().destroy();
        CompanionUtilSigninData data = (CompanionUtilSigninData) manager.getResult(518,
                shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        assertEquals(-1, data.getError());
        assertEquals("alice", manager.getOnlineId());
    }

    private int friends() throws InterruptedException {
        glue.getFriends();
        // getFriends returns at once with the status PENDING; the answer comes later from another
        // thread.
        assertEquals(PENDING, glue.getFriendsAsyncStatus());
        await(() -> glue.getFriendsAsyncStatus() != PENDING);
        return glue.getFriendsAsyncStatus();
    }

    @Test
    public void getFriendsGivesTheFriendList() throws Exception {
        knowTheGame();
        signin(true);
        server.setFriends("alice", "bob", "carol");
        assertEquals(SUCCESS, friends());
        // The list that comes back leaves out the signed-in user's own entry.
        assertEquals(VersaAuthServer.friendListJson("bob", "carol"), glue.getFriendsRespondJSON());
    }

    @Test
    public void getFriendsFailsSignedOutOrWithAnExpiredToken() throws Exception {
        // Signed out, the request fails; after signing in, it fails again once the server expires
        // the tokens.
        assertEquals(FAILED, friends());
        knowTheGame();
        signin(true);
        server.expireAccessTokens();
        assertEquals(FAILED, friends());
    }

    @Test
    public void getFriendsWaitsForTheRateLimitAndTriesAgain() throws Exception {
        knowTheGame();
        signin(true);
        // The first request is refused for the rate; the glue waits and retries, so the server
        // sees two requests at least 900 ms apart.
        server.limitRate(1);
        assertEquals(SUCCESS, friends());
        List<Long> requests = server.getFriendListRequests();
        assertEquals(2, requests.size());
        assertTrue(requests.get(1) - requests.get(0) >= 900);
    }

    @Test
    public void getFriendsAgainCancelsTheRunningRequest() throws Exception {
        knowTheGame();
        signin(true);
        server.setFriends("alice", "bob");
        server.holdNextFriendList();
        glue.getFriends();
        // Waits until the first request is held at the server before starting the second.
        server.awaitHeld();
        // The held request is aborted, so the new one is answered while the server still holds it.
        assertEquals(SUCCESS, friends());
        assertEquals(VersaAuthServer.friendListJson("bob"), glue.getFriendsRespondJSON());
        // Lets the held request's thread finish before tearDown stops the server.
        server.release();
    }
}
