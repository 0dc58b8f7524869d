/*
 * Drives Audio498468_PlaylistManager with intents under Robolectric and checks the broadcasts it
 * sends back and the playlist it holds. Each request comes from intent(), and the reply is read
 * from the Broadcasts listener that is created with the test instance. expandAndSave() builds and
 * stores a playlist, and load() then reads it back from the same file. The loading tests therefore
 * call expandAndSave() before load() whenever they need a file on disk.
 */
package com.galnerio.santridigital;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are built on PREFIX, while extra keys use EXTRA. The two strings
     * differ, so each key must keep the prefix it uses here.
     */
    private static final String PREFIX = "com.galnerio.santridigital.Audio498468.PlaylistManager.";
    private static final String EXTRA = "com.galnerio.santridigital.PlaylistManager.extra.";

    private final AppHost host = new AppHost();
    /**
     * The listener is set up before any request is sent, and the tests read its received list by
     * index.
     */
    private final Broadcasts broadcasts = Broadcasts.listen(host.app, PREFIX + "broadcast.PLAYLIST_LOADED",
        PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
        PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

    /**
     * Every request carries the same FILENAME, so saving, loading and the broken file written in
     * aMissingStaleOrBrokenFileIsNotLoaded all use one file.
     */
    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, host.app, Audio498468_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", "Audio498468_playlist.json");
    }

    /**
     * Expands the track arrays on a shell playlist and saves it, as the screen asks.
     */
    private void expandAndSave() {
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(host.app);
        shell.name = "Audio498468/test";
        // The EXPAND request fills this empty named playlist from the four array resources, and
        // SAVE_AFTER_EXPANDING asks for it to be stored straight after.
        Audio498468_PlaylistManager.setCurrentPlaylist(shell.build());
        host.app.startService(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio498468_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio498468_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio498468_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio498468_track_types)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // The wait ends only on PLAYLIST_SAVED, which comes after PLAYLIST_EXPANDED, as the first
        // test asserts.
        host.until(() -> broadcasts.last(PREFIX + "broadcast.PLAYLIST_SAVED") != null);
    }

    private String load(long maxAge) {
        // Cleared so that index 0 is this load's reply and not an earlier expand or save
        // broadcast.
        broadcasts.received.clear();
        host.app.startService(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        host.until(() -> !broadcasts.received.isEmpty());
        Intent result = broadcasts.received.get(0);
        String status = result.getStringExtra(EXTRA + "STATUS");
        // Drops the prefix and appends any STATUS extra, so a refused load reads like
        // "PLAYLIST_NOT_LOADED STALE" and a success reads just "PLAYLIST_LOADED".
        return result.getAction().replace(PREFIX + "broadcast.", "") + ((status != null) ? " " + status : "");
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() {
        expandAndSave();
        assertEquals(Arrays.asList(PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED"),
            Arrays.asList(broadcasts.received.get(0).getAction(), broadcasts.received.get(1).getAction()));
        assertEquals(3, Audio498468_PlaylistManager.getCurrentPlaylist().size());

        // With the current playlist cleared, the checks below can only pass on data read back from
        // the saved file.
        Audio498468_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", load(86400000L));
        Playlist loaded = Audio498468_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio498468/test", loaded.id);
        assertEquals("Tone C5", loaded.getItem(1).title);
        assertEquals(AudioItem.TrackType.FILE, loaded.getItem(2).trackType);
        assertEquals(PlaylistStatus.FRESH, Audio498468_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void aMissingStaleOrBrokenFileIsNotLoaded() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load(86400000L));
        expandAndSave();
        // The short sleep makes the saved file older than the 1 ms max age of the next load, so
        // the load reports it STALE.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE", load(1L));
        // Replaces the file with cut-off JSON, which must be reported as ERROR_LOADING even with a
        // max age of 0.
        try (FileOutputStream out = host.app.openFileOutput("Audio498468_playlist.json", 0)) {
            out.write("{\"timestamp\": 1, \"items\": [".getBytes("UTF-8"));
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", load(0L));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio498468_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void aCancelStopsTheLoad() {
        expandAndSave();
        // CANCEL is sent before LOAD, and the load then answers with the ERROR broadcast carrying
        // CANCELLED_LOADING instead of a PLAYLIST_ broadcast.
        host.app.startService(intent("CANCEL"));
        assertEquals("ERROR CANCELLED_LOADING", load(0L));
    }
}
