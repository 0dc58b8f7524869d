/*
 * Robolectric tests that drive the playlist screen through its track context menu. Each test saves
 * a four-track playlist file, launches the screen on it, then long-presses rows or sends menu
 * selections straight to onContextItemSelected. A local HTTP server, made fresh for each test
 * instance, supplies the http track, a stream status page and a slow download. The player and
 * cache services are read back through the host to check the effects. Most steps start background
 * work, so the helpers settle the host or wait on a condition before asserting. The tracks sit at
 * fixed indexes: 0 the asset tone, 1 the song, 2 the live stream, 3 the slow file.
 */
package com.galnerio.santridigital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The track context menu and the cache on the screen, on a saved playlist of an asset, an http
 * file and a live stream, served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ContextMenuTest {
    private final AppHost host = new AppHost();
    private final HttpServer server;
    private final String base;
    private final String song;
    private final String stream;
    private ActivityController<Activity> controller;
    private Activity screen;

    /**
     * JUnit builds a new instance for each test method, so each test gets its own server on a free
     * port (port 0), which stopServer stops again.
     */
    public ContextMenuTest() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            // Only /7.html gets the status page text; any other path gets 20000 zero bytes as
            // audio.
            byte[] body = path.equals("/7.html") ? "<html><body>3,1,9,100,2,128,Artist - Song</body></html>".getBytes("UTF-8") : new byte[20000];
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/ogg");
            // A length of 0 makes the server send the slow body chunked, with no length given up
            // front.
            exchange.sendResponseHeaders(200, slow ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The slow path writes the body 200 times with 50 ms pauses, about 4,000,000 bytes
                // over roughly 10 s, so a download of it is still running when a test cancels it;
                // other paths write once with no pause.
                for (int i = 0; i < (slow ? 200 : 1); i++) {
                    out.write(body);
                    out.flush();
                    Thread.sleep(slow ? 50 : 0);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        // The track URLs point at this server, and the live stream's status page is served from it
        // as well, at /7.html.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        song = base + "/song.ogg";
        stream = base + "/stream";
        // Asset tracks are told apart by where they start in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Saves the playlist file, so that the screen loads it, and starts the screen.
     */
    private void launch(String... tracks) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.name = "Audio498468/playlist_934989_653135_498468";
        // Four tracks in a fixed order: the tone_a4.ogg asset, the http song, the live stream and
        // the slow file, with titles, descriptions and types matched by index.
        expander.setTracks(new String[] {"tone_a4.ogg", song, stream, base + "/slow.ogg"},
            new String[] {"Tone A4", "Song", "Radio", "Slow"}, new String[] {"A tone", "A song", "A radio", "A long song"},
            new String[] {"FILE", "FILE", "LIVE_STREAM", "FILE"});
        // Mode 0 is private mode and overwrites any earlier file of this name; the file has to be
        // in place before host.launch creates the screen.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio498468_playlist.json", 0))) {
            new Playlist.PlaylistLoader(expander.build()).write(out);
        }
        controller = host.launch();
        screen = controller.get();
    }

    /**
     * Long-presses the child view at that index, which matches the track index only while every
     * row is laid out and the list is unscrolled, and returns the newest dialog once the host has
     * settled.
     */
    private AlertDialog longPress(int position) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).performLongClick();
        host.settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Opens the row's menu and clicks each item whose text equals choice. If nothing matches,
     * nothing is clicked, and the host still settles so the chosen action's work has run.
     */
    private void choose(int position, String choice) {
        AlertDialog menu = longPress(position);
        Adapter items = shadowOf(menu).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(choice)) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        host.settle();
    }

    /**
     * Calls onContextItemSelected directly with a RoboMenuItem, skipping the dialog. The item id
     * is the track position and the group id picks the action; for example, select(12, 1) is
     * followed by the song at index 1 becoming cached.
     */
    private void select(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /**
     * The track info dialog once it is up. Robolectric prepares a managed dialog only when it
     * makes it (Android does on each show), so the last one is dropped first.
     */
    private AlertDialog trackInfo(int position) {
        screen.removeDialog(Audio498468.DIALOG_TRACK_INFO);
        choose(position, "Track info");
        // The details are fetched in the background, so this waits until the latest dialog is one
        // that has the title view.
        host.until(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title_text) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Gives null for a view that is gone or invisible, so a null in an assertion means the field
     * is hidden, not empty.
     */
    private String shown(AlertDialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    @Test
    public void aLongPressOpensTheTracksMenu() throws Exception {
        launch();
        AlertDialog menu = longPress(1);
        // Row 1 is the http song, so its title heads the menu, and the five choices must come in
        // this order.
        assertEquals("Song", shadowOf(menu).getTitle());
        List<String> choices = new ArrayList<>();
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            choices.add(shadowOf(menu).getAdapter().getItem(i).toString());
        }
        assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"), choices);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetOrALinkAndElseTheTitleAndDescription() throws Exception {
        launch();
        // The start offset is the key that the constructor's transform gives this asset, so tags
        // added under asset@offset reach the retriever for track 0.
        long offset = host.app.getAssets().openFd("tone_a4.ogg").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        AlertDialog info = trackInfo(0);
        assertEquals("Tone A4", shown(info, R.id.title_text));
        assertEquals("Placeholder Tones", shown(info, R.id.artist_text));
        // No album tag was added for the asset, so the album line is hidden.
        assertEquals(null, shown(info, R.id.album_text));
        assertEquals("2026", shown(info, R.id.year_text));

        // The http song has no tags yet, so the dialog falls back on its title and description.
        info = trackInfo(1);
        assertEquals("Song", shown(info, R.id.title_text));
        assertEquals(null, shown(info, R.id.album_text));
        assertEquals("A song", shown(info, R.id.description_text));
        // A link is looked up by its URL string, and reopening the dialog picks up the new album
        // tag.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        assertEquals("Album", shown(trackInfo(1), R.id.album_text));
    }

    @Test
    public void aRecreatedScreenKeepsTheTrackAndReopensTheTrackInfo() throws Exception {
        launch();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.settle();
        trackInfo(0);
        controller.recreate();
        screen = controller.get();
        host.settle();
        // The recreated screen still shows the track that the tap on row 0 started.
        assertEquals("Tone A4", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // The info dialog that was open before the recreate is still the latest dialog and is
        // still showing.
        assertTrue(info.isShowing());
        assertEquals("Tone A4", shown(info, R.id.title_text));

        // Recreated while the details are fetched, before the playlist has loaded again
        screen.removeDialog(Audio498468.DIALOG_TRACK_INFO);
        // Group 6 on item 0 starts fetching the details of track 0 without opening the menu.
        select(6, 0);
        controller.recreate();
        screen = controller.get();
        // Android restores the wait dialog; Robolectric keeps no managed dialog across a recreate
        screen.showDialog(Audio498468.DIALOG_GETTING_TRACK_INFO);
        // The wait needs a dialog other than the earlier info dialog, or the stale one would
        // satisfy it at once.
        host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != info
            && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title_text) != null);
        assertEquals("Tone A4", shown(ShadowAlertDialog.getLatestAlertDialog(), R.id.title_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() throws Exception {
        launch();
        AlertDialog info = trackInfo(2);
        // The title joins the track title and the page's song title with a blank line between
        // them.
        assertEquals("Radio\n\nArtist - Song", shown(info, R.id.title_text));
        // Built from the page 3,1,9,100,2,128: 3 listeners, online flag 1, peak 9, maximum 100, 2
        // unique, 128 kbps.
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps",
            shown(info, R.id.shoutcast_text));
    }

    @Test
    public void setsATrackAsRingtoneNotificationSoundOrAlarmAfterThePermissions() throws Exception {
        launch();
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED means the app may not write system settings, so choosing a sound first
        // brings up the explanation dialog.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, "Set as ringtone");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("To set sounds, allow this app to modify system settings.", shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // The positive button started the settings screen for a result, and that intent is handed
        // back below.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The user allows it in the settings screen, then storage when the app asks
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Delivering the result once the op is allowed moves the flow on to asking for storage
        // access.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The sound is set in the background, so the test waits for the default ringtone URI
        // instead of checking at once.
        host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);

        // Both permissions are held now, so this choice sets the sound without asking again.
        choose(1, "Set as notification sound");
        host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
        // Track 2 is the live stream, which is refused as an alarm sound with a toast.
        choose(2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrack() throws Exception {
        launch();
        choose(1, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to", the title and the track URL.
        assertEquals("Listening to Song " + song, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsCancelsAndRemovesTracksAndPlaysThemWhenDownloaded() throws Exception {
        launch();
        // Group 12 downloads, 19 removes the cached file and 11 plays the downloaded copy; each
        // step waits on the cache or the player because the work runs in the background.
        select(12, 1);
        host.until(() -> cache().isFileCached(song));
        // getCachedPath gives the place the download was written, and the file there must be gone
        // again after the removal.
        File file = new File(cache().getCachedPath(song));
        assertTrue(file.exists());
        select(19, 1);
        host.until(() -> !cache().isFileCached(song));
        assertFalse(file.exists());

        select(11, 1);
        host.until(() -> host.service(AudioService.class).isPlaying());
        assertEquals("Song", host.service(AudioService.class).getNowPlayingText());
        // isStreaming being false shows that the player took the local file, not the URL.
        assertFalse("it plays the downloaded file", host.service(AudioService.class).isStreaming());

        // The slow track takes about 10 s to send, so the cancel (group 13) lands while it is
        // still DOWNLOADING.
        select(12, 3);
        host.until(() -> cache().getCacheItem(base + "/slow.ogg").status == CacheItem.CacheStatus.DOWNLOADING);
        select(13, 3);
        host.until(() -> cache().getCacheItem(base + "/slow.ogg").status == CacheItem.CacheStatus.CANCELLED);
    }

    @Test
    public void playsPausesStopsAndClearsTheProgressOfATrack() throws Exception {
        launch();
        AudioService player = host.service(AudioService.class);
        // Group 14 plays track 0. After 600 ms of main-looper time, group 16 pauses it, and the
        // cache keeps the pause position as progress.
        select(14, 0);
        host.settle();
        assertTrue(player.isPlaying());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        select(16, 0);
        host.settle();
        assertTrue(player.isPaused());
        assertEquals(player.getCurrentPosition(), cache().getCacheItem("tone_a4.ogg").progress);
        assertTrue(player.getCurrentPosition() >= 600);
        // Group 18 clears the kept progress to 0 with no settle needed, then group 17 stops the
        // player.
        select(18, 0);
        assertEquals(0, cache().getCacheItem("tone_a4.ogg").progress);
        select(17, 0);
        host.settle();
        assertTrue(player.isStopped());
    }

    @Test
    public void theScreenMergesTheOldCacheFileAndBringsTheStatusesInLine() throws Exception {
        // An empty file that exists, for the entry whose saved file should still count as
        // downloaded.
        File downloaded = new File(host.app.getFilesDir(), "slow.ogg");
        new FileOutputStream(downloaded).close();
        // A cache file in the older name with three entries: the song queued with no file, the
        // slow track downloaded to the file above, and the stream marked downloaded at a path
        // where no file exists.
        try (FileOutputStream out = host.app.openFileOutput("Audio498468_cache.dat", 0)) {
            out.write(("{\"" + song + "\": {\"file\": \"\", \"status\": \"QUEUED\", \"pinned\": false, \"progress\": 0},"
                + " \"" + base + "/slow.ogg\": {\"file\": \"" + downloaded + "\", \"status\": \"DOWNLOADED\", \"pinned\": true, \"progress\": 0},"
                + " \"" + stream + "\": {\"file\": \"/gone/radio.ogg\", \"status\": \"DOWNLOADED\", \"pinned\": true, \"progress\": 0}}").getBytes("UTF-8"));
        }
        launch();
        // Launching merges the old file into the service's cache and then deletes it; right after
        // the merge, the stream's entry keeps its saved DOWNLOADED status.
        host.until(() -> !host.app.getFileStreamPath("Audio498468_cache.dat").exists());
        assertEquals("audio_cache.dat", cache().currentFileName);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache().getCacheItem(stream).status);

        // Each start brings the statuses in line with the files, and queued tracks download
        controller.pause().stop().restart().resume();
        // The song becoming cached shows that the start has run, so the next two checks see the
        // statuses it brought in line.
        host.until(() -> cache().isFileCached(song));
        assertTrue("a downloaded file that is there stays cached", cache().isFileCached(base + "/slow.ogg"));
        assertFalse("a downloaded file that is gone is no longer cached", cache().getCacheItem(stream).pinned);
    }

}
