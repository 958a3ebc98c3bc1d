/*
 * Drives a bound CompanionUtilManager and its session service against a ConsoleStandIn listening
 * on the loopback host, with Robolectric in place of the device. bindHost gives every test the
 * same start: it resets the native shadow, points the broadcast address at the console, starts the
 * console with one registered account, reports Wi-Fi, binds the manager to a plain activity and
 * fetches the service interface by reflection. Host notifications collect in notified and service
 * callbacks in results. The helpers until, result and notified poll those lists while idling the
 * main looper, because the console answers on its own threads. unbind releases the binding and
 * closes the console after each test.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import console.ConsoleStandIn;
import engine.ShadowCDAndroidNativeCalls;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** A host's remote keyboard, anonymous discovery and the session's other requests, against a loopback console. */
@RunWith(RobolectricTestRunner.class)
public class CompanionUtilConsoleRequestsTest {
    /**
     * The account registered with the console and stored as the signed-in user; the wake-up test
     * looks for it in the console's record.
     */
    private static final String ACCOUNT = "1111222233334444";

    private ConsoleStandIn console;
    private Activity host;
    private CompanionUtilManager manager;
    private ICompanionUtilSessionService service;
    /** What the host's handler was told. */
    private final List<Message> notified = new ArrayList<>();
    /** What the service's callbacks were given: code, object. */
    private final List<Object[]> results = new ArrayList<>();
    /**
     * Set by openRemoteOsk and read by error, so manager.getResult receives the request code the
     * keyboard was started with.
     */
    private int oskRequestCode;

    @Before
    public void bindHost() throws Exception {
        // Clears what an earlier test left in the native shadow.
        ShadowCDAndroidNativeCalls.reset();
        // The field is static, so each test starts by setting it again; one test sets it to null.
        CompanionUtilManager.mBroadCastAddress = ConsoleStandIn.HOST;
        // The account is registered before start, so the console knows it from its first request.
        console = new ConsoleStandIn("0A1B2C3D", "Living room").registerDevice(ACCOUNT).start();
        // Wi-Fi is reported before binding; the discovery test shows that once the network is not
        // Wi-Fi, discovery fails at once.
        network(ConnectivityManager.TYPE_WIFI);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new CompanionUtilManager(1000);
        // The handler runs on the main looper, so a notification arrives only when the test idles
        // that looper.
        manager.bindService(host, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept because the looper recycles the original once handleMessage
                // returns.
                notified.add(Message.obtain(msg));
            }
        });
        // Lets the service connection complete; without it mSessionServiceIf could still be unset
        // when it is read below.
        shadowOf(Looper.getMainLooper()).idle();
        service = ReflectionHelpers.getField(manager, "mSessionServiceIf");
        // The stores are process-wide: a test that left the service bound left its initial info.
        CompanionUtilStoreInitialInfo.getInstance().clear();
        CompanionUtilInitialInfo info = new CompanionUtilInitialInfo();
        info.setClientId("client");
        info.setClientSecret("secret");
        manager.setInitialInfo(info);
        // Callbacks can come from other threads, so each write locks results, and result() takes
        // the same lock to read.
        service.registerCallback((code, result) -> {
            synchronized (results) {
                results.add(new Object[] {code, result});
            }
        });
    }

    @After
    public void unbind() {
        manager.unbindService();
        // Runs the looper so the unbinding completes before the console closes under it.
        shadowOf(Looper.getMainLooper()).idle();
        console.close();
    }

    private static void network(int type) {
        // Only the shadow's active network changes here; the manager learns of it only when a
        // CONNECTIVITY_ACTION broadcast follows, as the tests send one.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Gives up after 10 s of wall time. Each round advances the main looper by 50 ms and
        // sleeps 10 ms of real time so the console's threads can make progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Waits for the service's next callback of the code: its object. */
    private Object result(int code) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local variable.
        Object[][] found = new Object[1][];
        until(() -> {
            synchronized (results) {
                for (Object[] r : results) {
                    // The matched entry is removed, so a second call with the same code waits for
                    // a new callback. The method returns at once after the removal, so the
                    // iteration never goes on over the changed list.
                    if ((int) r[0] == code && results.remove(r)) {
                        found[0] = r;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0][1];
    }

    /** Waits for the host's handler to be told what: the message's object. */
    private Object notified(int what) throws InterruptedException {
        until(() -> notified.stream().anyMatch(m -> m.what == what));
        // Unlike result(), nothing is removed here, so the same message keeps answering later
        // calls for that what.
        return notified.stream().filter(m -> m.what == what).findFirst().get().obj;
    }

    /** Connects and logs in to the console as the connecting screen does. */
    private void connect() throws InterruptedException {
        // Login needs a token and an account in the stores, as the sign-in screen would leave
        // them.
        SignedInUser.store(ACCOUNT, "player");
        CompanionUtilManager.setApplicationInfo(host);
        ConcurrentHashMap<String, Object> server = new ConcurrentHashMap<>();
        // The session port is the console's own, and the status argument is 1; the wake-up test
        // uses 2 instead.
        server.put("ServerData", new CompanionUtilServerData("0A1B2C3D", "Living room", ConsoleStandIn.HOST, console.getSessionPort(), 1));
        // The two commands are sent in this order on the same map, and the login result then
        // arrives on callback code 0.
        service.serviceCommand(1, server);
        service.serviceCommand(3, server);
        assertEquals(0, ((CompanionUtilPacketLoginResult) result(0)).getResult());
    }

    private ActivityController<CompanionUtilRemoteOskActivity> openRemoteOsk() {
        manager.openRemoteOsk();
        // The manager starts the keyboard for a result from the host; its intent and request code
        // are taken from the shadow to build the activity.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        oskRequestCode = started.requestCode;
        return Robolectric.buildActivity(CompanionUtilRemoteOskActivity.class, started.intent).setup();
    }

    private static EditText field(ActivityController<CompanionUtilRemoteOskActivity> osk) {
        // The text field is expected as the first child of the content view.
        return (EditText) ((ViewGroup) osk.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The keyboard's result as the host gets it: its error. */
    private int error(ActivityController<CompanionUtilRemoteOskActivity> osk) throws InterruptedException {
        until(() -> osk.get().isFinishing());
        Intent data = shadowOf(osk.get()).getResultIntent();
        // The result code and intent are passed through manager.getResult, as the host's
        // onActivityResult would.
        CompanionUtilRemoteOskData result = (CompanionUtilRemoteOskData) manager.getResult(oskRequestCode, shadowOf(osk.get()).getResultCode(), data);
        // The finished keyboard is taken through the rest of its lifecycle so it does not outlive
        // the check.
        osk.pause().stop().destroy();
        return result.getError();
    }

    @Test
    public void remoteKeyboardShowsTheConsolesTextSendsTypingAndEndsOnEnterOrSocketClose() throws Exception {
        console.setKeyboardText("Player");
        connect();
        ActivityController<CompanionUtilRemoteOskActivity> osk = openRemoteOsk();
        EditText field = field(osk);
        until(() -> field.getText().toString().equals("Player"));
        console.typeOnKeyboard("Player 2");
        until(() -> field.getText().toString().equals("Player 2"));
        field.setText("Player 23");
        // Text typed on the phone reaches the console as an "osk text" entry.
        until(() -> console.record().contains("osk text Player 23"));
        // The console's own text isn't sent back to it.
        assertFalse(console.record().contains("osk text Player 2"));
        // Done ends the keyboard with error -1, and the console then records the same text as
        // entered.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(-1, error(osk));
        until(() -> console.record().contains("osk enter Player 23"));

        // A second keyboard opens with the text the console kept from the first.
        ActivityController<CompanionUtilRemoteOskActivity> again = openRemoteOsk();
        until(() -> field(again).getText().toString().equals("Player 23"));
        // When the console drops the session, the open keyboard ends with error 3, and the host is
        // told of a disconnect that carries no object.
        console.dropSession();
        assertEquals(3, error(again));
        assertEquals(null, notified(CompanionUtilManager.NOTIFY_NETWORK_DISCONNECT));
    }

    @Test
    public void remoteKeyboardWithNoSessionEndsAtOnceWithAnError() throws Exception {
        // With no login the keyboard is already finishing after setup, and the console never sees
        // it open.
        ActivityController<CompanionUtilRemoteOskActivity> osk = openRemoteOsk();
        assertTrue(osk.get().isFinishing());
        assertEquals(3, error(osk));
        assertFalse(console.record().contains("osk open"));
    }

    @Test
    public void discoveryReportsTheConsoleFoundAndCancelStopsIt() throws Exception {
        ArrayList<String> titles = new ArrayList<>(Arrays.asList("CUSA01234_00"));
        manager.startDiscovery(titles);
        // A second start while one discovery runs throws instead of starting another.
        assertThrows(CompanionUtilDiscoveryException.class, () -> manager.startDiscovery(titles));
        CompanionUtilDiscoveryResult found = (CompanionUtilDiscoveryResult) notified(CompanionUtilManager.NOTIFY_DISCOVERY);
        assertEquals(-1, found.getError());
        List<CompanionUtilServerData> servers = found.getServers();
        assertEquals("Living room", servers.get(0).getName());
        assertEquals(ConsoleStandIn.HOST, servers.get(0).getIpAddress());
        assertEquals(1, servers.get(0).getStatus());

        // A discovery cancelled right after it starts sends nothing. After 6 s of looper time only
        // the first result is in notified, and command 26 answers "false".
        manager.startDiscovery(titles);
        manager.cancelDiscovery();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, notified.size());
        assertEquals("false", service.serviceCommand(26, null)[0]);

        // Off Wi-Fi the discovery ends at once with an error.
        network(ConnectivityManager.TYPE_MOBILE);
        host.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        manager.startDiscovery(titles);
        shadowOf(Looper.getMainLooper()).idle();
        CompanionUtilDiscoveryResult failed = (CompanionUtilDiscoveryResult) notified.get(1).obj;
        assertEquals(3, failed.getError());
        assertEquals(0x80F80801, failed.getDetailError());
        assertEquals(1, failed.getReason());
    }

    @Test
    public void aLoginToAConsoleAtRestWakesItEvenWithNoDiscovery() throws Exception {
        // No address to search: the discovery can't start.
        CompanionUtilManager.mBroadCastAddress = null;
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.ACCESS_WIFI_STATE");
        assertEquals("false", service.serviceCommand(21, null)[0]);

        // The console is put at rest, and the server data below has status 2 instead of 1.
        console.setResting(true, 60000);
        SignedInUser.store(ACCOUNT, "player");
        ConcurrentHashMap<String, Object> server = new ConcurrentHashMap<>();
        server.put("ServerData", new CompanionUtilServerData("0A1B2C3D", "Living room", ConsoleStandIn.HOST, console.getSessionPort(), 2));
        service.serviceCommand(1, server);
        service.serviceCommand(3, server);
        // The login still makes the console record a wake-up for the stored account.
        until(() -> console.record().contains("wakeup " + ACCOUNT));
        service.serviceCommand(22, null);
    }

    @Test
    public void eachAnonymousDiscoveryListsTheConsole() throws Exception {
        ArrayList<String> titles = new ArrayList<>(Arrays.asList("CUSA01234_00"));
        for (int i = 0; i < 3; i++) {
            manager.startDiscovery(titles);
            // The pending result is read by reflection straight after the start, before the main
            // looper has run.
            CompanionUtilDiscoveryResult pending = ReflectionHelpers.getField(service, "mAnonymousDiscoveryResult");
            // The console answers at once; its answer is taken on the main thread, after startDiscovery.
            Thread.sleep(300);
            assertTrue(pending.getServers().isEmpty());
            until(() -> notified.size() > 0);
            // The message is removed, so the next round waits for a new notification; every round
            // must list the console again.
            CompanionUtilDiscoveryResult found = (CompanionUtilDiscoveryResult) notified.remove(0).obj;
            assertEquals("Living room", found.getServers().get(0).getName());
        }
    }

    @Test
    public void eachOtherRequestIsAnsweredThroughTheCallbacksAndStores() throws Exception {
        console.setHttpdPort(8080);
        connect();
        // Commands 17 and 18 are each answered on callback code 5, and the console's resting state
        // toggles between them.
        service.serviceCommand(17, null);
        result(5);
        assertTrue(console.isResting());
        service.serviceCommand(18, null);
        result(5);
        assertFalse(console.isResting());

        // A 12-byte packet: the header takes 8 bytes, and the status 2 goes in the int at offset
        // 8.
        CompanionUtilPacket rc = new CompanionUtilPacket(12, CompanionUtilPacket.ID_REMOTE_CONTROL_STATUS);
        rc.byteBuffer.putInt(8, 2);
        service.serviceCommand(19, rc);
        assertEquals(2, ((CompanionUtilPacketScreenStatus) result(7)).getStatus());
        // The answer reaches both the callback (code 7) and the process-wide screen-status store.
        assertEquals(2, (int) ReflectionHelpers.getField(CompanionUtilStoreScreenStatus.getInstance(), "mStatus"));

        service.serviceCommand(30, null);
        // The port set on the console comes back on code 6 and is also kept in the httpd-status
        // store.
        assertEquals(8080, ((CompanionUtilPacketHttpdStatus) result(6)).getPort());
        assertEquals(8080, (int) ReflectionHelpers.getField(CompanionUtilStoreHttpdStatus.getInstance(), "mPort"));

        // A header-only 8-byte start request, answered on code 15 by an object whose toString is
        // "result[0]".
        service.serviceCommand(31, new CompanionUtilPacket(8, CompanionUtilPacket.ID_COMMENT_VIEWER_START_REQUEST));
        assertEquals("result[0]", result(15).toString());
        CompanionUtilPacket event = new CompanionUtilPacket(12, CompanionUtilPacket.ID_COMMENT_VIEWER_EVENT);
        event.byteBuffer.putInt(8, 7);
        service.serviceCommand(32, event);
        assertEquals(7, ((CompanionUtilPacket) result(18)).byteBuffer.getInt(8));
        // 520 bytes: the 8-byte header and a 512-byte string field at offset 8, echoed back on
        // code 16.
        CompanionUtilPacket comment = new CompanionUtilPacket(520, CompanionUtilPacket.ID_COMMENT_VIEWER_SEND_COMMENT);
        comment.putString(8, 512, "Nice dunk");
        service.serviceCommand(33, comment);
        assertEquals("Nice dunk", ((CompanionUtilPacket) result(16)).getString(8, 512));

        // Losing the Wi-Fi closes the session, and the host is told.
        network(ConnectivityManager.TYPE_MOBILE);
        host.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(notified(CompanionUtilManager.NOTIFY_NETWORK_DISCONNECT));
    }
}
