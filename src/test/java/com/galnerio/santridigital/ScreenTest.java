/*
 * Launches the main screen through AppHost and checks what it shows and how its controls, rows and
 * menu drive AudioService. launch() must run first, because every other helper reads views from
 * screen. click(), menu() and playFor() each call host.settle() before returning, so the
 * assertions that follow see the result. playFor() also moves the main looper's clock forward,
 * which lets timed work such as the time display and the end of a track happen without real
 * waiting.
 */
package com.galnerio.santridigital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final AppHost host = new AppHost();
    /**
     * Kept so that tests can tear the screen down (pause, stop, destroy) and check what happens
     * after it is gone.
     */
    private ActivityController<Activity> controller;
    private Activity screen;

    private void launch() throws Exception {
        controller = host.launch();
        screen = controller.get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // Takes a child of the RecyclerView, which is a laid-out row and not an adapter position,
        // so the tests rely on the rows they read being on screen.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private void playFor(long millis) {
        // Advances the paused main looper by millis, so delayed work posted up to that time runs
        // and stands in for playback time passing.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        host.settle();
    }

    @Test
    public void startsWithThePlaylistExpandedFirstAndLoadedLater() throws Exception {
        launch();
        assertEquals("Santri Digital Audio", screen.getTitle());
        assertEquals("Tone E5", ((TextView) row(2).findViewById(android.R.id.text1)).getText());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        // On the first launch the playlist is expanded from resources and saved, so the status
        // reads SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio498468_PlaylistManager.getStatus(screen));

        // Tearing down the first screen makes the relaunch start from the saved file. The listener
        // is registered only after the teardown, so it counts just the relaunch's broadcasts: one
        // PLAYLIST_LOADED and no PLAYLIST_EXPANDED.
        controller.pause().stop().destroy();
        host.settle();
        String prefix = "com.galnerio.santridigital.Audio498468.PlaylistManager.broadcast.";
        Broadcasts broadcasts = Broadcasts.listen(host.app, prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_EXPANDED");
        launch();
        assertEquals(prefix + "PLAYLIST_LOADED", broadcasts.received.get(0).getAction());
        assertEquals(1, broadcasts.received.size());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() throws Exception {
        launch();
        row(1).performClick();
        host.settle();
        assertEquals("Tone C5", player().getNowPlayingText());
        assertEquals("Tone C5", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(row(1).isActivated());
        // After 1000 ms of looper time the current time reads 0:01, and the seek bar, which counts
        // milliseconds, is at 1000 or more.
        playFor(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
    }

    @Test
    public void playAndPauseButtons() throws Exception {
        launch();
        // With no row tapped, play starts the first track, Tone A4.
        click(R.id.play);
        assertEquals("Tone A4", player().getNowPlayingText());
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // While paused, the current time blinks and is hidden after 500 ms. Once the screen is
        // destroyed its visibility must stay the same, which shows the blinking stops with the
        // screen.
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        playFor(500);
        assertEquals("paused, the time blinks", View.INVISIBLE, time.getVisibility());
        controller.pause().stop().destroy();
        int shown = time.getVisibility();
        playFor(500);
        assertEquals("the blink ends with the screen", shown, time.getVisibility());
    }

    @Test
    public void previousAndNextMoveTheSelectionOrThePlayer() throws Exception {
        launch();
        // Before anything plays, next only moves the selection, and two presses leave row 1
        // activated.
        click(R.id.next);
        click(R.id.next);
        assertTrue("the selection moves", row(1).isActivated());
        // Once playing, next moves the player itself, from Tone C5 in the selected row 1 to Tone
        // E5, and prev moves it back.
        click(R.id.play);
        click(R.id.next);
        assertEquals("the player moves", "Tone E5", player().getNowPlayingText());
        click(R.id.prev);
        assertEquals("Tone C5", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarMovesPlayback() throws Exception {
        launch();
        click(R.id.play);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 1500 ms (fromUser is true). 1500 ms shows as 0:01
        // because the display counts whole seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertEquals(1500, player().getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesAreShownStoredAndHonoured() throws Exception {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The mode is stored under PLAYLIST_MODE in the preferences file named after
        // AudioActivity, and the menu's off item writes SEQUENTIAL back.
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.galnerio.santridigital.AudioActivity", 0).getString("PLAYLIST_MODE", ""));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", screen.getSharedPreferences("com.galnerio.santridigital.AudioActivity", 0).getString("PLAYLIST_MODE", ""));

        // Each tap on the repeat indicator moves one step through single, all and off, as the
        // three toasts show.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // With repeat single set from the menu, 2100 ms of play passes the end of the 0:02 track,
        // and the service starts Tone E5 again instead of moving on or stopping.
        menu(R.id.repeat_mode_single);
        row(2).performClick();
        host.settle();
        playFor(2100);
        assertEquals("the service repeats the track", "Tone E5", player().getNowPlayingText());
        assertTrue(player().isPlaying());
    }

    @Test
    public void theMenuSharesRefreshesStopsAndFindsTheTrack() throws Exception {
        launch();
        row(0).performClick();
        host.settle();
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone A4", share.getStringExtra(Intent.EXTRA_TEXT));

        // Refresh is clicked without host.settle(), so its ProgressBar action view can be seen
        // while the refresh runs. Settling afterwards removes it.
        shadowOf(screen).getOptionsMenu();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        host.settle();
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertTrue("the refreshed list keeps the playing track", row(0).isActivated());
        // With no repeat mode set in this test, 2100 ms runs past the 2 s Tone A4 and the player
        // moves on to Tone C5.
        playFor(2100);
        assertEquals("and goes on to the next", "Tone C5", player().getNowPlayingText());

        menu(R.id.stop);
        assertTrue(player().isStopped());
        // After stop there is no current track, so this menu item only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
