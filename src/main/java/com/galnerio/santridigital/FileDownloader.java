package com.galnerio.santridigital;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one file after another, sending ACCEPT_HEADER and
 * refusing a response whose type is in UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the extras of the download's intent.
 * CANCEL with FROM_URI and TIMESTAMP stops the downloads of that URI asked for before then,
 * whether running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.galnerio.santridigital.extra.";
    private static final String BROADCAST = "com.galnerio.santridigital.FileDownloader.broadcast.";

    /**
     * When each URI's downloads were last cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is taken at once on the main thread, so it reaches a running download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( (intent != null) && "com.galnerio.santridigital.FileDownloader.action.CANCEL".equals(intent.getAction()) ) {
            // Without TIMESTAMP the cancel time is now, so every download of the URI asked for
            // until this moment stops. A later cancel replaces an earlier one.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uriString, long timestamp) {
        Long cancelTime = cancelTimes.get(uriString);
        // With <=, a download stamped in the same millisecond as the cancel is cancelled too. A
        // download sent without TIMESTAMP counts as 0, so any cancel of its URI stops it.
        return (cancelTime != null) && (timestamp <= cancelTime);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are downloads.
        if ( (intent == null) || (intent.getAction() != null) ) {
            return; // a cancel was taken in onStartCommand()
        }
        String uriString = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // A queued download that was cancelled sends CANCELLED without ever sending DOWNLOADING.
        if (isCancelled(uriString, timestamp)) {
            send(event(intent, "CANCELLED"));
            return;
        }
        send(event(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uriString).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameter is compared, lower-cased: "Text/HTML;
            // charset=utf-8" becomes "text/html". The list entries must therefore be lower-case.
            if ( (type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim().toLowerCase()) ) {
                throw new IOException("Refused the response type " + type);
            }
            // This is -1 when the server sends no length, and TOTAL_BYTES is then -1.
            long total = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Checked before each write, so a cancel stops the copy within one buffer of
                    // 16384 bytes.
                    if (isCancelled(uriString, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    send(event(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            // Checked again after the streams close. This catches both a break out of the loop and
            // a cancel that arrived after the last read.
            if (isCancelled(uriString, timestamp)) {
                file.delete();
                send(event(intent, "CANCELLED"));
            } else {
                send(event(intent, "DOWNLOADED"));
            }
        } catch (IOException | RuntimeException e) {
            // Any failure removes the partial file. The message is "null" when the exception
            // carries none.
            file.delete();
            send(event(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast of the event with the extras of the download's intent.
     */
    private Intent event(Intent download, String name) {
        // Every extra of the download is copied, so receivers can tell downloads apart by
        // FROM_URI, TO_PATH or TIMESTAMP.
        Intent broadcast = new Intent(BROADCAST + name).putExtras(download);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
