/*
 * Tests the expansion-file jobs of the glue that a started NoFModBoot activity holds: the OBB path
 * it reports, whether a download is needed, and which download state follows. Setup mounts
 * external storage and clears the services the game start began. It also registers a created
 * downloader service as the bind target, so the glue's binding and the test's own onStartCommand
 * calls reach one instance. States are read as plain numbers: 3 after the refused licence and 4
 * when the main file already exists.
 */
package com.dorralio.mynba2k16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import engine.ShadowCDAndroidNativeCalls;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

/** The expansion-file jobs of the glue a running game holds; the licence server always refuses. */
@RunWith(RobolectricTestRunner.class)
public class CDGoogleExpansionGlueTest {

    private Application app;
    private CDGoogleExpansionGlue glue;
    private File obbDir;
    private CDGoogleExpansionDownloaderService service;

    @Before
    public void startGame() {
        ShadowCDAndroidNativeCalls.reset();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // obbDir is only computed here; tests that need the folder create it themselves.
        obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
        glue = Robolectric.buildActivity(NoFModBoot.class).setup().get().mGoogleExpansionGlue;
        // The game's start may start other services (push registration): only the downloader's count here.
        shadowOf(app).clearStartedServices();
        // The downloader service the glue binds to, as the system would create it.
        service = Robolectric.buildService(CDGoogleExpansionDownloaderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CDGoogleExpansionDownloaderService.class), service.onBind(null));
    }

    /** Hands the service the start the glue asked for, as the system would. */
    private Intent runStartedService() {
        // Takes the next started service, asserts it is the downloader, and runs its start command
        // with flags 0 and start id 1. It fails if nothing was started.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CDGoogleExpansionDownloaderService.class.getName(), started.getComponent().getClassName());
        service.onStartCommand(started, 0, 1);
        return started;
    }

    @Test
    public void expansionFilePathIsInTheObbFolderOnlyWhenItCanBeThere() throws Exception {
        String pkg = app.getPackageName();
        // Before the folder exists, the path is empty.
        assertEquals("", glue.getExpansionFilePath(true, 7));
        assertTrue(obbDir.mkdirs());
        // With the folder present, the path is the canonical folder plus main or patch, the
        // version and the package, for example main.7.<package>.obb.
        String dir = obbDir.getCanonicalPath();
        assertEquals(dir + "/main.7." + pkg + ".obb", glue.getExpansionFilePath(true, 7));
        assertEquals(dir + "/patch.7." + pkg + ".obb", glue.getExpansionFilePath(false, 7));
        // Unmounted storage empties the path again even though the folder exists.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("", glue.getExpansionFilePath(true, 7));
    }

    @Test
    public void refusedLicenceFailsTheDownload() {
        // The game start asked the engine for the public key exactly once.
        assertEquals(1, ShadowCDAndroidNativeCalls.calls("returnGooglePlayPublicKey").size());
        glue.startDownload();
        runStartedService();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the service has run and the looper is idle, the refused licence leaves state 3.
        assertEquals(3, glue.getDownloadState());
    }

    @Test
    public void expansionFileAlreadyThereNeedsNoDownload() throws Exception {
        assertTrue(obbDir.mkdirs());
        // When the main file for the installed versionCode already exists, startDownload sets
        // state 4 and starts no service.
        int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        assertTrue(new File(glue.getExpansionFilePath(true, versionCode)).createNewFile());
        glue.startDownload();
        assertEquals(4, glue.getDownloadState());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void alarmReceiverRestartsTheService() {
        glue.startDownload();
        Intent first = runStartedService();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        shadowOf(app).clearStartedServices();
        // Firing the scheduled alarm starts the service again, with a pending intent extra equal
        // to the one on the first start.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent restarted = runStartedService();
        assertEquals((PendingIntent) first.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT),
                restarted.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT));
        shadowOf(Looper.getMainLooper()).idle();
        // The restarted download also ends in state 3.
        assertEquals(3, glue.getDownloadState());
    }
}
