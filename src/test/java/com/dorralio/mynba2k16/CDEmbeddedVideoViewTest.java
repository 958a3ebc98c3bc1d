/*
 * Drives the embedded video overlay through its static API on a Robolectric game activity.
 * ShadowMediaPlayer supplies a 90000 ms clip. Each step idles the main looper so posted UI work
 * runs before the asserts. The static surface texture is set at the start of each test and reset
 * to null at its end, so no state leaks into the next test.
 */
package com.dorralio.mynba2k16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import engine.ShadowCDAndroidNativeCalls;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Runs under Robolectric so MediaPlayer, fragments and the main looper are shadowed.
 */
@RunWith(RobolectricTestRunner.class)
public class CDEmbeddedVideoViewTest {

    /**
     * The same URL must be registered with ShadowMediaPlayer before a player can prepare it.
     */
    private static final String URL = "http://media.test/replay.mp4";

    @Before
    public void newEngine() {
        // Clears the recorded native calls so last() sees only this test's calls.
        ShadowCDAndroidNativeCalls.reset();
    }

    /**
     * Returns the most recent recorded native call with the given name; with none recorded,
     * get(-1) throws.
     */
    private static ShadowCDAndroidNativeCalls.Call last(String name) {
        List<ShadowCDAndroidNativeCalls.Call> calls = ShadowCDAndroidNativeCalls.calls(name);
        return calls.get(calls.size() - 1);
    }

    @Test
    public void overlayPlaysIntoTheEngineTextureAndCloses() {
        // Registers a 90000 ms clip with zero preparation delay, so it is ready as soon as the
        // looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(90000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created, so the end state of the first one can be checked
        // after close.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        NoFModBoot game = Robolectric.buildActivity(NoFModBoot.class).setup().get();
        CDSurfaceTexture texture = new CDSurfaceTexture(3);
        CDEmbeddedVideoView.setSurfaceTexture(texture);
        // With no video open, duration reads -1 and nothing plays.
        assertEquals(-1, CDEmbeddedVideoView.getDuration());
        assertFalse(CDEmbeddedVideoView.isPlaying());

        Bundle extras = new Bundle();
        extras.putString("url", URL);
        CDEmbeddedVideoView.createVideo(game, extras, 10, 20, 320, 180);
        shadowOf(Looper.getMainLooper()).idle();

        // The overlay fragment must sit in the same container as the game's current view.
        ViewGroup container = (ViewGroup) game.getCurrentView().getParent();
        ViewGroup overlay = (ViewGroup) game.getSupportFragmentManager().findFragmentById(container.getId()).getView();
        assertSame(container, overlay.getParent());
        // The overlay's first child's first child must be the GL video view.
        assertTrue(((ViewGroup) overlay.getChildAt(0)).getChildAt(0) instanceof GLVideoView);
        // Opening must send the engine a bundle with id 56 and isOpen 1.
        assertEquals(56, last("deliverBundle").id);
        assertEquals(1, ((Bundle) last("deliverBundle").payload).getInt("isOpen"));

        assertEquals(90000, CDEmbeddedVideoView.getDuration());
        CDEmbeddedVideoView.play();
        CDEmbeddedVideoView.seek(30000);
        // Play and seek take effect only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CDEmbeddedVideoView.isPlaying());
        assertEquals(30000, CDEmbeddedVideoView.getPosition());
        CDEmbeddedVideoView.pause();
        assertFalse(CDEmbeddedVideoView.isPlaying());

        // A decoded frame lands in the engine's texture, which hands it on.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<SurfaceTexture>(texture)));
        shadowOf(Looper.getMainLooper()).idle();
        // The frame must reach the engine as an object with id 58 whose payload is the same
        // texture.
        assertEquals(58, last("deliverObject").id);
        assertSame(texture, last("deliverObject").payload);

        // Closing must remove the fragment, report isOpen 0, make position read -1 and release the
        // player to END.
        CDEmbeddedVideoView.closeEmbeddedVideo();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(game.getSupportFragmentManager().findFragmentById(container.getId()));
        assertEquals(0, ((Bundle) last("deliverBundle").payload).getInt("isOpen"));
        assertEquals(-1, CDEmbeddedVideoView.getPosition());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // Resets the shared static texture so the next test starts without it.
        CDEmbeddedVideoView.setSurfaceTexture(null);
    }

    /**
     * A close and a create queued from another thread must run in call order on the UI thread,
     * leaving the second video open.
     */
    @Test
    public void aCloseTheUiThreadHasNotRunYetLeavesTheVideoCreatedAfterIt() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(90000, 0));
        NoFModBoot game = Robolectric.buildActivity(NoFModBoot.class).setup().get();
        CDEmbeddedVideoView.setSurfaceTexture(new CDSurfaceTexture(3));
        Bundle first = new Bundle();
        first.putString("url", URL);
        CDEmbeddedVideoView.createVideo(game, first, 0, 0, 320, 180);
        shadowOf(Looper.getMainLooper()).idle();

        // The engine's thread closes the video and at once opens the next one.
        Bundle second = new Bundle();
        second.putString("url", URL);
        // Both calls run on a non-UI thread before the looper idles, so both only queue their UI
        // work.
        Thread engine = new Thread(() -> {
            CDEmbeddedVideoView.closeEmbeddedVideo();
            CDEmbeddedVideoView.createVideo(game, second, 0, 0, 320, 180);
        });
        engine.start();
        engine.join();
        // Runs the queued close and then the queued create.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup container = (ViewGroup) game.getCurrentView().getParent();
        // assertSame proves the fragment shown holds the second bundle object, so the close did
        // not remove it.
        assertSame(second, game.getSupportFragmentManager().findFragmentById(container.getId()).getArguments());
        // A duration of 90000 shows the second video's player was prepared.
        assertEquals(90000, CDEmbeddedVideoView.getDuration());
        // Closes the remaining video and clears the texture so no overlay or static state carries
        // into later tests.
        CDEmbeddedVideoView.closeEmbeddedVideo();
        shadowOf(Looper.getMainLooper()).idle();
        CDEmbeddedVideoView.setSurfaceTexture(null);
    }
}
