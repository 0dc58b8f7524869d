/*
 * Drives the audio cache services end to end under Robolectric. AppHost runs each started service
 * intent on one service instance, and a local HTTP server serves the tracks. Broadcasts records
 * what the services announce, so each test waits with host.until and then checks the cache through
 * AudioCacheService's accessors. The tests cover downloading with autoplay and a repeated request,
 * a refused content type, cancelling a running and a queued download, deletion, saving and
 * reloading the cache file, merging another cache file, and recording a download for another cache
 * file.
 */
package com.galnerio.santridigital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Extra names, cache actions and downloader actions are each built from one of these prefixes
     * plus a suffix, for example EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.galnerio.santridigital.extra.";
    private static final String CACHE = "com.galnerio.santridigital.AudioCache.";
    private static final String DOWNLOADER = "com.galnerio.santridigital.FileDownloader.";

    private final AppHost host = new AppHost();
    /**
     * Records each broadcast of these actions; last(action) gives the newest one or null, which
     * the waits poll.
     */
    private final Broadcasts broadcasts = Broadcasts.listen(host.app, CACHE + "broadcast.DOWNLOADED",
        CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED",
        CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", DOWNLOADER + "broadcast.DOWNLOADING",
        DOWNLOADER + "broadcast.PROGRESS", DOWNLOADER + "broadcast.DOWNLOADED", DOWNLOADER + "broadcast.CANCELLED",
        DOWNLOADER + "broadcast.ERROR", "com.galnerio.santridigital.AudioCacheUpdater.broadcast.SAVED");
    /**
     * Holds one entry per request the server handles, so its size counts the downloads that
     * reached the network.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    private final HttpServer server;
    private final String base;
    /**
     * Built after host, so this is the same instance that AppHost runs started intents on.
     */
    private final AudioCacheService cache = host.service(AudioCacheService.class);

    public AudioCacheTest() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/ogg");
            // A length of 0 makes the server send a chunked body of unknown length for /slow
            // paths; other paths send exactly 40000 zero bytes.
            exchange.sendResponseHeaders(200, slow ? 0 : 40000);
            try (OutputStream out = exchange.getResponseBody()) {
                // A slow body is 200 chunks of 16384 bytes with 50 ms pauses, about ten seconds,
                // which is long enough to cancel it mid-download.
                for (int i = 0; i < (slow ? 200 : 1); i++) {
                    out.write(new byte[slow ? 16384 : 40000]);
                    out.flush();
                    if (slow) {
                        Thread.sleep(50);
                    }
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, so a slow response that is still being written
        // does not hold up the next test.
        server.stop(0);
    }

    private Intent cacheIntent(String action, String uri) {
        return new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
    }

    private void download(String uri) {
        host.app.startService(cacheIntent("DOWNLOAD", uri));
        // Returns only after the cache broadcasts DOWNLOADED, and fails after ten seconds
        // otherwise.
        host.until(() -> broadcasts.last(CACHE + "broadcast.DOWNLOADED") != null);
    }

    private void awaitBroadcast(String action) {
        host.until(() -> broadcasts.last(action) != null);
    }

    @Test
    public void downloadsATrackOnceAndPlaysItWhenAsked() {
        String uri = base + "/track.ogg";
        // The cache is expected to send this PendingIntent once the track is in, which the check
        // on sent broadcasts confirms.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(cacheIntent("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        awaitBroadcast(CACHE + "broadcast.DOWNLOADED");

        // The first request asked for audio only.
        assertEquals("audio/*", acceptHeaders.get(0));
        assertEquals(40000, new File(cache.getCachedPath(uri)).length());
        assertTrue(cache.isFileCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(uri).status);
        // The downloader's DOWNLOADING is the first broadcast of all, before any progress.
        assertEquals(DOWNLOADER + "broadcast.DOWNLOADING", broadcasts.received.get(0).getAction());
        // The last progress report equals the whole 40000-byte body.
        assertEquals(40000, broadcasts.last(DOWNLOADER + "broadcast.PROGRESS").getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertTrue(broadcasts.last(DOWNLOADER + "broadcast.DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The service left the foreground once the download finished.
        assertTrue(shadowOf(cache).isForegroundStopped());

        host.app.startService(cacheIntent("DOWNLOAD", uri));
        awaitBroadcast(CACHE + "broadcast.ALREADY_IN_CACHE");
        // There is still only one request, because a cached track is not fetched again.
        assertEquals(1, acceptHeaders.size());
        assertTrue("no download runs, so no download notification", shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aResponseOfARefusedTypeIsAnError() {
        String uri = base + "/error.html";
        host.app.startService(cacheIntent("DOWNLOAD", uri));
        awaitBroadcast(CACHE + "broadcast.ERROR");
        // The .html path is served as text/html, and the error's FILE extra names that type.
        assertTrue(broadcasts.last(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(uri).status);
        // Nothing of the refused body is left on disk.
        assertFalse(new File(cache.getCachedPath(uri)).exists());
    }

    @Test
    public void aCancelStopsARunningAndAQueuedDownload() {
        String running = base + "/slow.ogg";
        String queued = base + "/track.ogg";
        // Two downloads are started back to back: the slow one runs while the second waits its
        // turn.
        host.app.startService(cacheIntent("DOWNLOAD", running));
        host.app.startService(cacheIntent("DOWNLOAD", queued));
        // The first progress report shows that the slow download is under way before the cancels
        // go out.
        awaitBroadcast(DOWNLOADER + "broadcast.PROGRESS");
        for (String uri : new String[] {running, queued}) {
            // Each cancel names its URI and carries the current time as TIMESTAMP.
            host.app.startService(new Intent(DOWNLOADER + "action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        host.until(() -> broadcasts.extras(DOWNLOADER + "broadcast.CANCELLED", EXTRA + "FROM_URI").size() == 2);
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(running).status);
        assertFalse(new File(cache.getCachedPath(running)).exists());
        // Only one download ever started, so the queued track was dropped before it ran.
        assertEquals(1, broadcasts.extras(DOWNLOADER + "broadcast.DOWNLOADING", EXTRA + "FROM_URI").size());
        // Neither download completed.
        assertNull(broadcasts.last(DOWNLOADER + "broadcast.DOWNLOADED"));
    }

    @Test
    public void deletesACachedTrack() {
        String uri = base + "/track.ogg";
        download(uri);
        String path = cache.getCachedPath(uri);
        host.app.startService(cacheIntent("DELETE", uri));
        awaitBroadcast(CACHE + "broadcast.DELETED");
        // Deletion removes both the file on disk and the cache entry.
        assertFalse(new File(path).exists());
        assertFalse(cache.isFileCached(uri));
    }

    @Test
    public void savesTheCacheAndLoadsItBack() {
        String uri = base + "/track.ogg";
        // Switches the cache to the file that SAVE_CACHE later writes.
        cache.switchToFile("audio_cache.dat", false);
        download(uri);
        host.app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class)
            .putExtra(EXTRA + "FILENAME", "audio_cache.dat"));
        awaitBroadcast(CACHE + "broadcast.SAVED");
        // Lets any work that follows the SAVED broadcast finish before the map is dropped.
        host.settle();

        // As a new process would: no map in memory, so the file is read
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Under another file, the track is not cached.
        cache.switchToFile("other.dat", false);
        assertFalse(cache.isFileCached(uri));
        cache.switchToFile("audio_cache.dat", false);
        // Switching back finds no map in memory, so the file is read and LOADED is broadcast.
        awaitBroadcast(CACHE + "broadcast.LOADED");
        assertTrue(cache.isFileCached(uri));
    }

    @Test
    public void anotherCacheFileIsMergedAndDeleted() throws Exception {
        File mine = new File(host.app.getFilesDir(), "mine.ogg");
        File theirs = new File(host.app.getFilesDir(), "theirs.ogg");
        // Both files exist, so the deletion of the losing one can be checked.
        new FileOutputStream(mine).close();
        new FileOutputStream(theirs).close();
        cache.switchToFile("audio_cache.dat", false);
        // The current map already holds the shared key, with mine.ogg as its file.
        cache.setItemFlag("http://a/shared.ogg", true);
        cache.audioCacheMap.set("http://a/shared.ogg", mine.getPath());
        try (FileOutputStream out = host.app.openFileOutput("Audio498468_cache.dat", 0)) {
            // The file to merge claims the shared key with theirs.ogg and adds only.ogg with
            // progress 5.
            out.write(("{\"http://a/shared.ogg\": {\"file\": \"" + theirs.getPath() + "\", \"status\": \"DOWNLOADED\", \"pinned\": true, \"progress\": 0},"
                + " \"http://a/only.ogg\": {\"file\": \"/x/only.ogg\", \"status\": \"DOWNLOADED\", \"pinned\": true, \"progress\": 5}}").getBytes("UTF-8"));
        }
        // A missing file goes through the same merge request.
        for (String fileName : new String[] {"Audio498468_cache.dat", "missing_cache.dat"}) {
            host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        }
        // Merging deletes the source file afterwards, so its absence marks the end of the merge.
        host.until(() -> !host.app.getFileStreamPath("Audio498468_cache.dat").exists());

        // A key that is only in the merged file comes over with its progress.
        assertEquals(5, cache.getCacheItem("http://a/only.ogg").progress);
        assertEquals("the current map's downloaded file wins", mine.getPath(), cache.getCachedPath("http://a/shared.ogg"));
        assertFalse(theirs.exists());
        // The losing file is deleted and reported through the TO_PATH extra of DELETED.
        assertEquals(theirs.getPath(), broadcasts.last(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        // Both the merged file and the missing one end up marked not found.
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio498468_cache.dat"));
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "missing_cache.dat"));
    }

    @Test
    public void recordsADownloadMadeForAnotherCacheFile() throws Exception {
        // The updater records a download in the cache file named "other.dat".
        host.app.startService(new Intent("com.galnerio.santridigital.AudioCacheUpdater.action.SET_DOWNLOADED", null,
            host.app, AudioCacheUpdater.class).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat")
            .putExtra(EXTRA + "KEY", "http://a/b.ogg").putExtra(EXTRA + "PATH", "/x/b.ogg").putExtra(EXTRA + "AUTOPLAY", true));
        awaitBroadcast(CACHE + "broadcast.DOWNLOADED");
        Intent saved = broadcasts.last("com.galnerio.santridigital.AudioCacheUpdater.broadcast.SAVED");
        assertEquals("/x/b.ogg", saved.getStringExtra(EXTRA + "PATH"));
        assertTrue(saved.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // Reading "other.dat" from disk shows that the key was written to that file itself.
        assertTrue(AudioCacheLoader.read(host.app, "other.dat").containsLocal("http://a/b.ogg"));
    }
}
