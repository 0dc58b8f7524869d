/*
 * Robolectric tests of the playback service, driven by intents with an action and a track index
 * started through the host, with each step settled before the checks. A Broadcasts recorder made
 * with the test instance keeps every state, position and error broadcast, so a test can assert the
 * whole sequence of states afterwards. Tracks come from the app's track arrays, built into a
 * playlist the way the screen builds it, and kept progress is read back from the cache service.
 * The last test goes through the playlist manager, which saves or expands a playlist for the
 * service to load.
 */
package com.galnerio.santridigital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String ACTION = "com.galnerio.santridigital.audio.action.";
    private static final String EXTRA = "com.galnerio.santridigital.extra.";
    private static final String BROADCAST = "com.galnerio.santridigital.broadcast.";

    private final AppHost host = new AppHost();
    /**
     * Set up as a field so that it is registered before the first intent and catches the first
     * Preparing state.
     */
    private final Broadcasts broadcasts = Broadcasts.listen(host.app, BROADCAST + "STATE_CHANGED",
        BROADCAST + "POSITION_CHANGED", BROADCAST + "ERROR");
    private final AudioService service = host.service(AudioService.class);

    /**
     * The playlist of the track arrays, as the screen builds it.
     */
    private Playlist playlist() {
        Resources resources = host.app.getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.name = "Audio498468/test";
        expander.setTracks(resources.getStringArray(R.array.Audio498468_track_files),
            resources.getStringArray(R.array.Audio498468_track_titles),
            resources.getStringArray(R.array.Audio498468_track_descriptions),
            resources.getStringArray(R.array.Audio498468_track_types));
        return expander.build();
    }

    private void send(String action, int index) {
        // An index of -1 names no new track; play(-1) after a pause resumes the current one.
        host.app.startService(new Intent(ACTION + action, null, host.app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
        host.settle();
    }

    private void play(int index) {
        send("PLAY", index);
    }

    private int progressKept(String uri) {
        return host.service(AudioCacheService.class).getCacheItem(uri).progress;
    }

    @Test
    public void playsPausesGoesOnAndStopsKeepingThePosition() {
        service.setPlaylist(playlist());
        play(1);
        assertTrue(service.isPlaying());
        assertEquals("Tone C5", service.getNowPlayingText());
        // Tone C5 lasts 2000 ms, which is why the end-of-track test idles 2100 ms.
        assertEquals(2000, service.getDuration());
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("com.galnerio.santridigital.Audio498468", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        // 700 ms of main-looper time played, so the pause keeps 700 as the track's progress and
        // leaves the foreground.
        assertEquals(700, progressKept("tone_c5.ogg"));
        assertTrue(shadowOf(service).isForegroundStopped());

        play(-1);
        assertTrue(service.isPlaying());
        assertEquals(700, service.getCurrentPosition());
        service.seekTo(1500);
        host.settle();
        assertEquals(1500, broadcasts.last(BROADCAST + "POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0));
        send("STOP", -1);
        assertTrue(service.isStopped());
        // Stop keeps the position, so playing the same track again resumes at 1500.
        play(1);
        assertEquals(1500, service.getCurrentPosition());
        // The second Preparing comes from play(1) loading the track anew after the stop, whereas
        // resuming from a pause goes straight to Playing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped", "Preparing", "Playing"),
            broadcasts.extras(BROADCAST + "STATE_CHANGED", EXTRA + "STATE"));
    }

    @Test
    public void previousAndNextMoveThroughThePlaylist() {
        service.setPlaylist(playlist());
        play(0);
        // Two previous steps from index 1 end on index 0 rather than wrapping round to the last
        // track.
        send("NEXT", -1);
        assertEquals("Tone C5", service.getNowPlayingText());
        send("PREVIOUS", -1);
        send("PREVIOUS", -1);
        assertEquals("Tone A4", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void atATracksEndTheRepeatAndShuffleModesDecide() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        play(2);
        // Idling 2100 ms runs the track past its end.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        host.settle();
        assertTrue("off: stops after the last track", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        host.settle();
        assertEquals("one track: the same again", 1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With the order 1, 2, 0, the track after index 1 is 2 and the one after 2 is 0; the
        // shuffle is set on the same playlist object the service holds.
        playlist.shuffleOrder = Arrays.asList(1, 2, 0);
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        host.settle();
        assertEquals("shuffle: the next of the shuffle order", 2, playlist.getCurrentIndex());
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        host.settle();
        assertEquals("all tracks: round to the first of the order", 0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotPlayIsReported() {
        Playlist playlist = playlist();
        // A fourth item, at index 3, whose data source throws on load, so the service stops and
        // broadcasts an error naming the title.
        playlist.items.add(new AudioItem("/sdcard/missing.ogg", "Missing", "", AudioItem.TrackType.FILE));
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/missing.ogg"), new IOException("no such file"));
        service.setPlaylist(playlist);
        play(3);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Missing", broadcasts.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    /**
     * Asks the service to play a track of the playlist saved in the file, as download-then-play
     * does.
     */
    private void playFromFile(String playlistId, int index, String fileName) {
        Intent load = Audio498468_PlaylistManager.createLoadIntent(host.app, fileName);
        // The request code is the index, so pending intents for different indexes stay apart;
        // matching ignores extras, so the same code would reuse one.
        host.app.startService(new Intent(ACTION + "PLAY", null, host.app, AudioService.class)
            .putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYLIST_ID", playlistId)
            .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, index, load, PendingIntent.FLAG_IMMUTABLE)));
        host.settle();
    }

    private Intent manager(String action, String fileName) {
        return new Intent("com.galnerio.santridigital.Audio498468.PlaylistManager.action." + action, null,
            host.app, Audio498468_PlaylistManager.class).putExtra("com.galnerio.santridigital.PlaylistManager.extra.FILENAME", fileName);
    }

    @Test
    public void aTrackOfAPlaylistTheServiceDoesNotHoldWaitsForThePlaylistManager() {
        Playlist saved = playlist();
        Audio498468_PlaylistManager.setCurrentPlaylist(saved);
        // SAVE writes the manager's current playlist to list.json in the app's files.
        host.app.startService(manager("SAVE", "list.json"));
        host.until(() -> host.app.getFileStreamPath("list.json").exists());
        // The service does not hold this playlist yet, so it loads it through the pending intent
        // and then plays track 2, Tone E5.
        playFromFile(saved.id, 2, "list.json");
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("Tone E5", service.getNowPlayingText());

        // No file: the track waits until the playlist is expanded anew
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(host.app);
        shell.name = "Audio498468/other";
        playFromFile(shell.name, 1, "other.json");
        assertEquals(saved.id, service.getPlaylist().id);
        Audio498468_PlaylistManager.setCurrentPlaylist(shell.build());
        host.app.startService(manager("EXPAND", "other.json").putExtra("com.galnerio.santridigital.PlaylistManager.extra.FILES_RES_ID", R.array.Audio498468_track_files)
            .putExtra("com.galnerio.santridigital.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio498468_track_titles)
            .putExtra("com.galnerio.santridigital.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio498468_track_descriptions)
            .putExtra("com.galnerio.santridigital.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio498468_track_types));
        // Waits until the service holds a playlist whose id is the shell's name, and the settle
        // then lets the waiting track 1 start.
        host.until(() -> shell.name.equals(service.getPlaylist().id));
        host.settle();
        assertEquals("Tone C5", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
