/*
 * Drives the game's connect-and-start flow from start to finish under Robolectric, against a
 * console running on the local host, while the test plays both the user and the system's activity
 * stack. The setup resets the recorded engine calls, points the companion's discovery at the
 * console's host and sets up an active Wi-Fi network. It then boots NoFModBoot, waits for the bind
 * answer (request 514), stores a signed-in account and adds the title to the glue's list. Each
 * test starts the flow and steps through the companion screens with helpers that all poll through
 * runUntil. It reads the outcome from the bundles the glue delivers to the engine, mostly under
 * request 511. The screens list is the shared stack: launch pushes onto it, and runUntil pops
 * finished screens and routes their results.
 */
package com.dorralio.mynba2k16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralverio.companionutil.CompanionUtilBaseDialog;
import com.ralverio.companionutil.CompanionUtilConnectingActivity;
import com.ralverio.companionutil.CompanionUtilDiscoveryActivity;
import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.CompanionUtilPassCodeActivity;
import com.ralverio.companionutil.CompanionUtilPinCodeActivity;
import com.ralverio.companionutil.CompanionUtilSessionService;
import com.ralverio.companionutil.SignedInUser;

import console.ConsoleStandIn;
import engine.ShadowCDAndroidNativeCalls;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The game connects to a console and starts itself there, through the companion's screens, against a loopback console. */
@RunWith(RobolectricTestRunner.class)
public class CDSonyCompConnectTest {
    /**
     * Installed on the console and added to the glue's title list; assertBooted expects it back as
     * the connectable title, and the console reports it as running after a boot.
     */
    private static final String TITLE = "CUSA01234_00";
    /**
     * Stored as the signed-in user in the setup; tests register it on the console and look for it
     * in the console's login and wake-up records.
     */
    private static final String ACCOUNT = "1111222233334444";

    private ConsoleStandIn console;
    /**
     * The game activity; the glue starts the companion screens from it, and runUntil polls its
     * shadow for those starts.
     */
    private ActivityController<NoFModBoot> game;
    /** The screens the flow started, the top one last. */
    private final List<Screen> screens = new ArrayList<>();

    /**
     * One launched screen and where its result must go: caller and requestCode receive it.
     * forwarded is set once a later screen has taken over this result with
     * FLAG_ACTIVITY_FORWARD_RESULT, so that runUntil delivers it only once.
     */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Activity caller;
        int requestCode;
        boolean forwarded;
    }

    @Before
    public void startGameAndConsole() throws Exception {
        // Cleared so that bundles() sees only this test's engine calls.
        ShadowCDAndroidNativeCalls.reset();
        // Discovery packets go to the console's host instead of the network's broadcast address.
        CompanionUtilManager.mBroadCastAddress = ConsoleStandIn.HOST;
        // The name and application name given here are what assertBooted expects back as name and
        // runningAppName.
        console = new ConsoleStandIn("0A1B2C3D", "Living room").installTitle(TITLE, "Basketball").start();
        // The flow checks the network type first; one test switches to mobile to get the no-Wi-Fi
        // error, so each test starts on Wi-Fi.
        wifi(ConnectivityManager.TYPE_WIFI);
        game = Robolectric.buildActivity(NoFModBoot.class).setup();
        // Booting the game starts the bind through a companion screen. runUntil plays that screen
        // until the bind's bundle reaches the engine, and the glue's manager is usable only after
        // that.
        runUntil(() -> !bundles(514).isEmpty());
        SignedInUser.store(ACCOUNT, "player");
        game.get().mSonyCompGlue.addToTitleIdList(TITLE);
    }

    @After
    public void stop() {
        // Read before the game is destroyed, so that the service can still be unbound afterwards.
        CompanionUtilManager manager = ReflectionHelpers.getField(game.get().mSonyCompGlue, "mCompanionManager");
        Service service = ReflectionHelpers.getField(manager, "mSessionServiceIf");
        // Destroying the game makes the glue disconnect and unbind, as CDSonyCompGlueTest checks.
        game.pause().stop().destroy();
        // The system ends the service when its last client has gone.
        service.onUnbind(null);
        // The console is closed last, after the game and the service have let go of it.
        console.close();
    }

    private static void wifi(int type) {
        // Sets the network the companion reads when a flow starts: connected, available, of the
        // given ConnectivityManager type.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the screens as the system would until done: each activity started is run, each one that finishes hands its result to the one that started it. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // A wall-clock deadline of 30 seconds, because the console answers on real threads;
        // idleFor below moves only the looper's clock.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the main looper's clock by 50 ms and runs what falls due, so the
            // companion's timers and posted tasks fire between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Starts are polled on the game's shadow, including starts made by companion screens;
            // launch attributes each one to the current top screen.
            ShadowActivity.IntentForResult started = shadowOf(game.get()).getNextStartedActivityForResult();
            if (started != null) {
                launch(started);
                // A new screen is set up before any finishing screen is handled, one start for
                // each pass.
                continue;
            }
            Screen finished = null;
            // Keeps the last finishing screen in the list, the one nearest the top, so a stack of
            // finished screens unwinds from the top.
            for (Screen s : screens) {
                if (s.controller.get().isFinishing()) {
                    finished = s;
                }
            }
            if (finished == null) {
                // Nothing started or finished: a short real sleep gives the console threads time
                // to answer.
                Thread.sleep(10);
                continue;
            }
            screens.remove(finished);
            Activity a = finished.controller.get();
            // A forwarded screen's result has passed to the screen that took it over, so only the
            // last one in such a chain reports, with the first caller's request code.
            if (!finished.forwarded) {
                shadowOf(finished.caller).callOnActivityResult(finished.requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
            // Torn down only after its result has been handed on.
            finished.controller.pause().stop().destroy();
        }
    }

    /**
     * The new screen's result goes to the top screen, or to the game when no screen is open. With
     * FORWARD_RESULT it inherits the top's caller and request code instead, and the top is marked
     * forwarded. For example, if the game starts A with code 511 and A starts B with that flag, B
     * reports to the game under 511 and A reports nothing.
     */
    private void launch(ShadowActivity.IntentForResult started) throws InterruptedException {
        Screen s = new Screen();
        Screen top = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        s.caller = top == null ? game.get() : top.controller.get();
        s.requestCode = started.requestCode;
        if ((started.intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
            top.forwarded = true;
            s.caller = top.caller;
            s.requestCode = top.requestCode;
        }
        screens.add(s);
        try {
            // The screen's class comes from the intent's component name, and it is built with the
            // started intent so that its extras reach onCreate.
            s.controller = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the screen of the class to come up with the view: the view. */
    private <T extends View> T view(Class<? extends Activity> screen, int id) throws InterruptedException {
        // An array of one, because the lambda may capture only effectively final locals but must
        // hand the view out.
        View[] found = new View[1];
        runUntil(() -> {
            Screen top = screens.isEmpty() ? null : screens.get(screens.size() - 1);
            // Only the top screen counts, and only when its class is exactly the one asked for.
            // findViewById stays null until that screen's layout exists.
            found[0] = top != null && top.controller.get().getClass() == screen ? top.controller.get().findViewById(id) : null;
            // isShown also needs every parent to be visible, so a view in a hidden part of the
            // layout keeps the wait going.
            return found[0] != null && found[0].isShown();
        });
        @SuppressWarnings("unchecked")
        T view = (T) found[0];
        return view;
    }

    /** Waits for the console to be listed and taps it. */
    private void chooseConsole() throws InterruptedException {
        ListView list = view(CompanionUtilDiscoveryActivity.class, android.R.id.list);
        // The screen can be up before discovery has found the console, so the test waits for the
        // list to fill before tapping.
        runUntil(() -> list.getAdapter().getCount() > 0);
        // Taps the first row, the console the setup started, with a freshly built row view,
        // position 0 and id 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    /** Waits for a dialog of the companion to show: the dialog. */
    private Dialog dialog() throws InterruptedException {
        Dialog[] found = new Dialog[1];
        runUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Keeps the last companion dialog that is still showing; other dialogs and
                // dismissed ones are passed over.
                found[0] = d instanceof CompanionUtilBaseDialog && d.isShowing() ? d : found[0];
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void tap(Dialog d, int button) {
        d.findViewById(button).performClick();
    }

    private void typePasscode(String digits) throws InterruptedException {
        // The passcode screen has four boxes, one digit each, so digits must hold at least four
        // characters.
        int[] boxes = {R.id.com_ralverio_companionutil_id_passcord_edit_text1, R.id.com_ralverio_companionutil_id_passcord_edit_text2,
                R.id.com_ralverio_companionutil_id_passcord_edit_text3, R.id.com_ralverio_companionutil_id_passcord_edit_text4};
        for (int i = 0; i < 4; i++) {
            // Each box is awaited again, because the screen may be replaced or reset between
            // digits, for example after a wrong passcode.
            EditText box = view(CompanionUtilPassCodeActivity.class, boxes[i]);
            box.setText(digits.substring(i, i + 1));
        }
    }

    /** Taps the button of the top screen that reads the text. */
    private void tapText(int text) {
        Activity top = screens.get(screens.size() - 1).controller.get();
        ArrayList<View> found = new ArrayList<>();
        // The text is looked up in the top screen's resources; findViewsWithText matches views
        // whose text contains it, and the first match is tapped.
        top.getWindow().getDecorView().findViewsWithText(found, top.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * Every bundle delivered to the engine under id 52 with the given request code, in the order
     * they were delivered.
     */
    private static List<Bundle> bundles(int requestCode) {
        List<Bundle> found = new ArrayList<>();
        for (ShadowCDAndroidNativeCalls.Call call : ShadowCDAndroidNativeCalls.calls("deliverBundle")) {
            Bundle b = (Bundle) call.payload;
            if (call.id == 52 && b.getInt("requestCode") == requestCode) {
                found.add(b);
            }
        }
        return found;
    }

    private Bundle result(int requestCode) throws InterruptedException {
        // Waits for the first answer and checks that by then every screen has finished and been
        // unwound.
        runUntil(() -> !bundles(requestCode).isEmpty());
        assertTrue(screens.isEmpty());
        return bundles(requestCode).get(0);
    }

    private static void assertBooted(Bundle b) {
        // Success is -1 here; the remaining fields are the values the setup gave the console and
        // the title.
        assertEquals(-1, b.getInt("errorCode"));
        assertEquals(ConsoleStandIn.HOST, b.getString("ip"));
        assertEquals("Living room", b.getString("name"));
        assertEquals("Basketball", b.getString("runningAppName"));
        assertEquals(TITLE, b.getString("connectableGameNpTitleId"));
        assertTrue(b.getBoolean("isConnectableGame"));
    }

    @Test
    public void connectWithPinRegistersTheDeviceAndBootsTheGame() throws Exception {
        // A device that is not registered must enter the console's PIN, and then the account's
        // passcode.
        console.setPinCode("20481024").setPassCode("1357");
        game.get().mSonyCompGlue.connectAndStartGame();
        chooseConsole();

        EditText pin = view(CompanionUtilPinCodeActivity.class, R.id.com_ralverio_companionutil_id_pincode_edit_text);
        View send = view(CompanionUtilPinCodeActivity.class, R.id.com_ralverio_companionutil_id_send_button);
        // The send button enables only once all eight digits are in: off at seven, on at eight.
        pin.setText("2048102");
        assertFalse(send.isEnabled());
        pin.append("4");
        assertTrue(send.isEnabled());
        send.performClick();
        // The console asks the user's passcode next.
        typePasscode("1357");

        assertBooted(result(511));
        assertEquals(TITLE, console.getRunningTitleId());
    }

    @Test
    public void aRegisteredDeviceLogsInWithThePasscodeAfterAWrongOne() throws Exception {
        // A registered device skips the PIN screen and goes straight to the passcode.
        console.registerDevice(ACCOUNT).setPassCode("1357");
        game.get().mSonyCompGlue.connectAndStartGame();
        chooseConsole();

        typePasscode("2468");
        // The warning shows, and the boxes are empty again.
        view(CompanionUtilPassCodeActivity.class, R.id.com_ralverio_companionutil_id_passcord_warning_text);
        typePasscode("1357");

        assertBooted(result(511));
        // The console logs the failed attempt with an empty PIN field and the wrong passcode.
        assertTrue(console.record().contains("login account=" + ACCOUNT + " pin= pass=2468"));
    }

    @Test
    public void aWrongPinAsksAgainAndEachCancelOrNoWifiEndsTheFlow() throws Exception {
        CDSonyCompGlue glue = game.get().mSonyCompGlue;
        glue.connectAndStartGame();
        // Cancelling discovery ends the flow with errorCode 0.
        view(CompanionUtilDiscoveryActivity.class, R.id.com_ralverio_companionutil_id_discovery_cancel_button).performClick();
        assertEquals(0, result(511).getInt("errorCode"));

        // Cleared so that result(511) waits for this round's answer rather than the cancelled one.
        ShadowCDAndroidNativeCalls.reset();
        glue.connectAndStartGame();
        chooseConsole();
        EditText pin = view(CompanionUtilPinCodeActivity.class, R.id.com_ralverio_companionutil_id_pincode_edit_text);
        pin.setText("87654321");
        // The keyboard's done action submits the PIN just as the send button does.
        pin.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        Dialog retry = dialog();
        assertEquals(game.get().getString(R.string.com_ralverio_companionutil_msg_comp_error_wrong_number_entered),
                ((TextView) retry.findViewById(R.id.com_ralverio_companionutil_id_alert_text)).getText().toString());
        tap(retry, R.id.com_ralverio_companionutil_id_alert_positive_button);
        pin = view(CompanionUtilPinCodeActivity.class, R.id.com_ralverio_companionutil_id_pincode_edit_text);
        // After the wrong-number dialog is confirmed, the PIN screen is shown again with an empty
        // box.
        assertEquals("", pin.getText().toString());
        tapText(R.string.com_ralverio_companionutil_msg_cancel);
        Bundle cancelled = result(511);
        assertEquals(0, cancelled.getInt("errorCode"));
        assertEquals(0, cancelled.getInt("detailErrorCode"));

        ShadowCDAndroidNativeCalls.reset();
        // On a mobile network the flow shows a dialog before any discovery; confirming it ends
        // with errorCode 3 and the detail code below.
        wifi(ConnectivityManager.TYPE_MOBILE);
        glue.connectAndStartGame();
        tap(dialog(), R.id.com_ralverio_companionutil_id_alert_positive_button);
        Bundle noWifi = result(511);
        assertEquals(3, noWifi.getInt("errorCode"));
        assertEquals(0x80F80801, noWifi.getInt("detailErrorCode"));
    }

    @Test
    public void anObstructingApplicationIsClosedOnConfirmAndKeptOnCancel() throws Exception {
        // The console runs another application, so the flow asks before closing it, and the dialog
        // names that application.
        console.registerDevice(ACCOUNT).runApplication("Video", 1);
        CDSonyCompGlue glue = game.get().mSonyCompGlue;
        glue.connectAndStartGame();
        chooseConsole();
        Dialog confirm = dialog();
        assertEquals("Video", ((TextView) confirm.findViewById(R.id.com_ralverio_companionutil_id_alert_confirm_game_name_text)).getText().toString());
        tap(confirm, R.id.com_ralverio_companionutil_id_alert_confirm_positive_button);
        assertBooted(result(511));

        // Connected already: the game is started again at once, and the user keeps what runs now.
        ShadowCDAndroidNativeCalls.reset();
        // Connected from the last run, the flow goes straight to the confirm dialog without
        // discovery.
        console.runApplication("Music", 3);
        glue.connectAndStartGame();
        tap(dialog(), R.id.com_ralverio_companionutil_id_alert_confirm_negative_button);
        assertEquals(0, result(511).getInt("errorCode"));
        // Declining answers the game with errorCode 0 at once; the console logs the cancelled boot
        // separately, after which no title runs.
        runUntil(() -> console.record().contains("boot-cancel 2"));
        assertEquals(null, console.getRunningTitleId());
    }

    @Test
    public void disconnectClosesTheSession() throws Exception {
        console.registerDevice(ACCOUNT);
        CDSonyCompGlue glue = game.get().mSonyCompGlue;
        glue.connectAndStartGame();
        chooseConsole();
        assertBooted(result(511));

        // Disconnecting answers under request 513 with RESULT_OK, and the console records that the
        // session closed.
        glue.disconnect();
        assertEquals(-1, result(513).getInt("managerResult"));
        runUntil(() -> console.record().contains("closed"));
    }

    @Test
    public void aConsoleAtRestDuringTheLoginIsGivenTheWakeUpTime() throws Exception {
        console.setResting(true, 2500); // this device isn't registered: it doesn't wake for it
        game.get().mSonyCompGlue.connectAndStartGame();
        chooseConsole();
        // Waits until the top screen is the connecting screen and it holds its server data, that
        // is, until the login is under way.
        Activity[] connecting = new Activity[1];
        runUntil(() -> {
            Activity top = screens.isEmpty() ? null : screens.get(screens.size() - 1).controller.get();
            connecting[0] = top instanceof CompanionUtilConnectingActivity ? top : null;
            return connecting[0] != null && ReflectionHelpers.getField(connecting[0], "mServerData") != null;
        });

        // The discovery reports the console at rest while the login waits.
        CompanionUtilManager manager = ReflectionHelpers.getField(game.get().mSonyCompGlue, "mCompanionManager");
        CompanionUtilSessionService service = ReflectionHelpers.getField(manager, "mSessionServiceIf");
        // Hands the service its own current server data through changeServer, as a discovery
        // update during the login would.
        service.changeServer(ReflectionHelpers.getField(service, "mServerData"));
        // After two minutes of looper time the login is still waiting: the connecting screen is
        // open and no companion dialog shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(connecting[0].isFinishing());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof CompanionUtilBaseDialog && d.isShowing());
        }
        // One more minute, and the login gives up with an error dialog; confirming it ends the
        // flow with errorCode 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        tap(dialog(), R.id.com_ralverio_companionutil_id_alert_positive_button);
        assertEquals(3, result(511).getInt("errorCode"));
    }

    @Test
    public void aRestingConsoleIsWokenUpChosenOrRemembered() throws Exception {
        // A resting console that knows this account is woken for it, and its record shows the
        // wake-up with the account.
        console.registerDevice(ACCOUNT).setResting(true, 2500);
        CDSonyCompGlue glue = game.get().mSonyCompGlue;
        glue.connectAndStartGame();
        chooseConsole();
        assertBooted(result(511));
        assertTrue(console.record().contains("wakeup " + ACCOUNT));

        // Rested again, the console connected last is chosen without a tap.
        glue.disconnect();
        result(513);
        console.setResting(true, 2500);
        ShadowCDAndroidNativeCalls.reset();
        // No chooseConsole here: the console connected last is picked without a tap.
        glue.connectAndStartGame();
        assertBooted(result(511));
    }
}
