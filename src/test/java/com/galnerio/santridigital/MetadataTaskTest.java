/*
 * Robolectric tests of the background tasks that fetch track details: the stream status task
 * against a local HTTP server, and the asset and file tag tasks against the shadow media
 * retriever. Each task is started with execute and reports to a listener, and idleUntil runs the
 * main looper until that listener has been called. The server answers with the test's page only at
 * one path and header, so a passing test also shows which address the task asked.
 */
package com.galnerio.santridigital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private HttpServer server;
    /**
     * Volatile because the test thread sets it and the server's thread reads it on each request.
     */
    private volatile String page;

    /**
     * Idles the main looper, where background work hands on its results, until done holds.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s. On timeout it returns without failing, and the
        // caller's assertions report the problem.
        for (int i = 0; (i < 1000) && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Serves the page, like a SHOUTcast v1 server, only at /7.html and only to a browser.
     */
    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            boolean ok = exchange.getRequestURI().getPath().equals("/7.html") && (agent != null) && agent.contains("Mozilla");
            byte[] body = (ok ? page : "denied").getBytes(StandardCharsets.UTF_8);
            // Any other path, or a missing or different agent, gets a 404 with the body denied.
            exchange.sendResponseHeaders(ok ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * What the task told its listener: the page, or the URL and the error code.
     */
    private List<Object> fetch(String streamUri) throws InterruptedException {
        // The listener adds the document alone on success, or the URL and the error code on
        // failure, so the list ends with one or two entries.
        List<Object> result = new ArrayList<>();
        new ShoutcastMetadataTask(new HtmlLoader.Listener() {
            @Override public void onLoaded(HtmlDocument doc) {
                result.add(doc);
            }

            @Override public void onError(String url, int errorCode) {
                result.addAll(Arrays.asList(url, errorCode));
            }
        }).execute(streamUri);
        idleUntil(() -> !result.isEmpty());
        return result;
    }

    private String streamUri() {
        // The stream sits at a deeper path with a query, yet the server answers only /7.html, so a
        // page here shows that the task asks the stream's host and port for /7.html.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream.mp3?type=.mp3";
    }

    @Test
    public void aStatusPageGivesTheStreamDetails() throws Exception {
        // Fields are read in order as current listeners, online, peak, maximum, unique and
        // bitrate; everything after the sixth comma is the song title, commas included.
        page = "<html><body>5,1,12,100,4,128,Artist - Song, Live</body></html>";
        ShoutcastMetadata metadata = new ShoutcastMetadata((HtmlDocument) fetch(streamUri()).get(0));
        assertEquals(Arrays.asList(5, 1, 12, 100, 4, 128, "Artist - Song, Live"), Arrays.asList(metadata.currentListeners,
            metadata.online, metadata.peakListeners, metadata.maxListeners, metadata.uniqueListeners, metadata.bitrate,
            metadata.getSongTitle()));

        // An offline stream with an empty title field gives online 0 and an empty title, not null.
        page = "<html><body>0,0,3,100,2,64,</body></html>";
        metadata = new ShoutcastMetadata((HtmlDocument) fetch(streamUri()).get(0));
        assertEquals(0, metadata.online);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals("", metadata.getSongTitle());
    }

    @Test
    public void otherPagesAndNoServerAreErrors() throws Exception {
        page = "<html><body>SHOUTcast Administrator, login</body></html>";
        // A page in the wrong format is reported with the stream URI and code -3.
        assertEquals(Arrays.asList(streamUri(), -3), fetch(streamUri()));

        int port;
        // Binding and then closing a socket finds a free port with nothing listening, which gives
        // code -1.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        String closed = "http://127.0.0.1:" + port + "/stream";
        assertEquals(Arrays.asList(closed, -1), fetch(closed));
    }

    @Test
    public void tagsAreReadFromAnAssetAndNoneFromAnUntaggedFile() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("tone_a4.ogg");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        List<TrackInfo> infos = new ArrayList<>();
        new AssetMetadataTask(infos::add).execute(fd);
        idleUntil(() -> !infos.isEmpty());
        assertEquals(Arrays.asList("Placeholder Tones", "Test Tones", "2026"),
            Arrays.asList(infos.get(0).artist, infos.get(0).album, infos.get(0).year));

        // An empty temp file has no tags, and the task reports that as a null result; the size
        // check shows that it reported once.
        File untagged = File.createTempFile("untagged", ".ogg");
        new FileMetadataTask(infos::add).execute("file://" + untagged.getPath());
        idleUntil(() -> infos.size() > 1);
        assertEquals(2, infos.size());
        assertNull(infos.get(1));
        untagged.delete();
    }
}
