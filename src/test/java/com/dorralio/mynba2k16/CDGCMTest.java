/*
 * Exercises push registration and push messages end to end under Robolectric. A broadcast sent to
 * the app's package reaches the game's receiver, which starts CDGCMIntentService, and the test
 * then runs that service by hand on the intent it was given. What reached the engine is read back
 * from the recorded deliver calls by id. Tests that need registration first install a package
 * named com.google.android.gsf, since without it supportsGCM is false and no registration service
 * starts.
 */
package com.dorralio.mynba2k16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import engine.ShadowCDAndroidNativeCalls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push registration and messages: the GCM broadcasts reach the receiver, the service and the engine. */
@RunWith(RobolectricTestRunner.class)
public class CDGCMTest {

    /**
     * The intent actions that registration results and incoming messages arrive on.
     */
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newEngine() {
        ShadowCDAndroidNativeCalls.reset();
    }

    /** What the engine got under this id. */
    private static List<Object> delivered(int id) {
        List<Object> found = new ArrayList<>();
        for (ShadowCDAndroidNativeCalls.Call call : ShadowCDAndroidNativeCalls.calls()) {
            if (call.name.startsWith("deliver") && call.id == id) {
                found.add(call.payload);
            }
        }
        return found;
    }

    /** The receiver takes what was broadcast; the GCM service then handles what it was handed. */
    private void runService() {
        // Idling first lets the receiver handle the broadcast. The loop skips services that are
        // not CDGCMIntentService and fails with a null pointer if the queue runs out first. The
        // service is then built on that exact intent, and handleIntent runs on the test thread.
        shadowOf(Looper.getMainLooper()).idle();
        Intent handedOn;
        do { // other services the game starts (the companion's) are not this test's
            handedOn = shadowOf(app).getNextStartedService();
        } while (!CDGCMIntentService.class.getName().equals(handedOn.getComponent().getClassName()));
        Robolectric.buildIntentService(CDGCMIntentService.class, handedOn).create().handleIntent();
    }

    /** A broadcast as the push server sends it. */
    private void push(Intent intent) {
        // Sets the app's package name as both the target package and a category before sending,
        // then runs the service the receiver started.
        app.sendBroadcast(intent.setPackage(app.getPackageName()).addCategory(app.getPackageName()));
        runService();
    }

    /** A device that gets pushes has the Google Services Framework. */
    private void installGsf() {
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(gsf);
    }

    @Test
    public void startRegistersAndALaterStartDeliversTheStoredIdAtOnce() {
        // On a first start nothing is stored: the getter returns empty and id 45 stays empty until
        // the registration service runs. After it runs, exactly one non-empty id has reached 45.
        installGsf();
        CDGoogleCloudMessagingGlue glue = Robolectric.buildActivity(NoFModBoot.class).setup().get().mGCMGlue;
        assertTrue(glue.supportsGCM());
        assertEquals("", glue.getGCMRegistrationID());
        assertTrue(delivered(45).isEmpty());
        runService();
        List<Object> registered = delivered(45);
        assertEquals(1, registered.size());
        String regId = (String) registered.get(0);
        assertFalse(regId.isEmpty());

        // A second game start finds the stored id, delivers it to 45 at once, and the loop shows
        // that no new registration service was started.
        ShadowCDAndroidNativeCalls.reset();
        glue = Robolectric.buildActivity(NoFModBoot.class).setup().get().mGCMGlue;
        assertTrue(glue.supportsGCM());
        assertEquals(regId, glue.getGCMRegistrationID());
        assertEquals(Arrays.asList(regId), delivered(45));
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(CDGCMIntentService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void aDeviceWithoutGcmGetsNoRegistrationId() {
        // Without the gsf package, supportsGCM is false, no GCM service starts and id 45 stays
        // empty.
        CDGoogleCloudMessagingGlue glue = Robolectric.buildActivity(NoFModBoot.class).setup().get().mGCMGlue;
        assertFalse(glue.supportsGCM());
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(CDGCMIntentService.class.getName(), started.getComponent().getClassName());
        }
        assertTrue(delivered(45).isEmpty());
    }

    @Test
    public void pushMessagePostsItsNotification() {
        // The id extra 7 becomes the notification's id, the message becomes its text and the app
        // name becomes its title.
        push(new Intent(RECEIVE).putExtra("message", "Your season resumes").putExtra("id", "7"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("Your season resumes", shadowOf(notification).getContentText());
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
    }

    @Test
    public void deletedMessagesErrorsAndUnregisteringReachTheEngine() {
        installGsf();
        // A deleted_messages push sends total_deleted to id 49 as the long 3.
        push(new Intent(RECEIVE).putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        assertEquals(Arrays.asList(3L), delivered(49));

        // The ACCOUNT_MISSING error reaches id 47, while SERVICE_NOT_AVAILABLE below reaches id
        // 48.
        push(new Intent(REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
        assertEquals(Arrays.asList("ACCOUNT_MISSING"), delivered(47));

        // After a registration and then an unregistration, id 46 holds reg-1 and no registration
        // id is stored any more.
        push(new Intent(REGISTRATION).putExtra("registration_id", "reg-1"));
        push(new Intent(REGISTRATION).putExtra("unregistered", app.getPackageName()));
        assertEquals(Arrays.asList("reg-1"), delivered(46));
        assertEquals("", GCMRegistrar.getRegistrationId(app));

        // A recoverable error is reported, then the registration is tried again.
        push(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertEquals(Arrays.asList("SERVICE_NOT_AVAILABLE"), delivered(48));
        // The extra run handles the retry, after which id 45 holds two entries.
        runService();
        assertEquals(2, delivered(45).size());
    }
}
