/*
 * Robolectric tests of the video screen that the game opens. playVideo is called on a running
 * launcher activity, and the intent it starts is handed to a built CDVideoViewActivity. One test
 * follows a clip from its start offset, through jumps between chapters made with the media
 * controller's next and previous buttons, and across a stop and a restart. The other test checks
 * that Up leads back to the launcher activity.
 */
package com.dorralio.mynba2k16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import engine.ShadowCDAndroidNativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CDVideoViewActivityTest {

    @Before
    public void newEngine() {
        // The native-call shadow is reset through a static call, so its record is cleared before
        // every test and earlier calls don't leak in.
        ShadowCDAndroidNativeCalls.reset();
    }

    @Test
    public void videoPlaysFromStartAtStepsThroughChaptersAndKeepsItsPlace() {
        // The launcher must already be running: playVideo takes it as its context, and the intent
        // it starts is read back from the launcher's shadow.
        NoFModBoot game = Robolectric.buildActivity(NoFModBoot.class).setup().get();
        // Chapters are held on the activity class, so any left over from another test are dropped
        // before these are added.
        CDVideoViewActivity.clearChapters();
        // The three chapters start at 0, 30 and 60 seconds; the positions asserted below are those
        // starts in milliseconds.
        CDVideoViewActivity.addChapter("Tip-off", 0, 30);
        CDVideoViewActivity.addChapter("Second quarter", 30, 30);
        CDVideoViewActivity.addChapter("Half time", 60, 30);
        Bundle extras = new Bundle();
        extras.putString("url", "http://media.test/highlights.mp4");
        // The start offset is given in seconds; after preparation it becomes 12 × 1000 = 12000 ms.
        extras.putInt("startAt", 12);
        extras.putString("progressTitle", "Highlights");
        extras.putString("progressLoadingMsg", "Loading...");
        CDVideoViewActivity.playVideo(game, extras);

        Intent started = shadowOf(game).getNextStartedActivity();
        ActivityController<CDVideoViewActivity> controller = Robolectric.buildActivity(CDVideoViewActivity.class, started).setup();
        VideoView video = controller.get().findViewById(R.id.videoview);
        ShadowVideoView player = shadowOf(video);
        assertEquals("http://media.test/highlights.mp4", player.getVideoPath());
        assertTrue(video.isPlaying());
        // The progress dialog stays up from setup until the player reports it is prepared.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // The prepared listener is fired by hand with no media player, to act out the moment
        // preparation ends.
        player.getOnPreparedListener().onPrepared(null);
        assertFalse(progress.isShowing());
        assertEquals(12000, video.getCurrentPosition());

        // The controller and its buttons are private fields of the platform classes, so they are
        // read by reflection to click the real buttons the activity wired up.
        MediaController controls = ReflectionHelpers.getField(video, "mMediaController");
        video.seekTo(45000);
        // At 45 s, inside the chapter that starts at 30 s, next lands on the following chapter's
        // start, 60000 ms, and toasts its name.
        ReflectionHelpers.<View>getField(controls, "mNextButton").performClick();
        assertEquals(60000, video.getCurrentPosition());
        assertEquals("Half time", ShadowToast.getTextOfLatestToast());
        video.seekTo(40000);
        // At 40 s, still in the chapter that starts at 30 s, previous lands on 0 ms, the start of
        // the chapter before it rather than of the current one.
        ReflectionHelpers.<View>getField(controls, "mPrevButton").performClick();
        assertEquals(0, video.getCurrentPosition());
        assertEquals("Tip-off", ShadowToast.getTextOfLatestToast());

        video.seekTo(50000);
        controller.pause().stop();
        assertFalse(video.isPlaying());
        video.seekTo(0); // the stopped player loses its place
        // After the restart the activity prepares again and seeks back to 50000 ms, the place it
        // held when it stopped, not the 0 set while it was stopped.
        controller.restart();
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(50000, video.getCurrentPosition());
        assertTrue(video.isPlaying());
    }

    @Test
    public void upFromTheVideoLeadsBackToTheGame() {
        NoFModBoot game = Robolectric.buildActivity(NoFModBoot.class).setup().get();
        Bundle extras = new Bundle();
        extras.putString("url", "http://media.test/highlights.mp4");
        CDVideoViewActivity.playVideo(game, extras);
        CDVideoViewActivity video = Robolectric.buildActivity(CDVideoViewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();

        // A true return means the activity handled the home item itself.
        assertTrue(shadowOf(video).clickMenuItem(android.R.id.home));
        assertEquals(NoFModBoot.class.getName(), video.getParentActivityIntent().getComponent().getClassName());
    }
}
