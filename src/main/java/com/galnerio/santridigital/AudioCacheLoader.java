/*
 * Loads a saved audio cache in the background. Each intent is handled in turn on the service's
 * worker thread: the whole file is read and parsed into a fresh map, the map is published for the
 * cache service, and then the outcome is broadcast.
 */
package com.galnerio.santridigital;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file (FILENAME) of the app's files folder and publishes its map with
 * AudioCacheService.putCacheMap(); broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, with
 * FILENAME and MERGE_AND_DELETE as it was given them.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map saved in the cache file.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        // The whole file is read before parsing, as JSONObject needs the full text; the stream
        // closes even when parsing throws.
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            AudioCacheMap map = new AudioCacheMap(null);
            map.readJson(new JSONObject(bytes.toString("UTF-8")));
            return map;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.galnerio.santridigital.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = read(this, fileName);
            // A map read after onDestroy is dropped, never published.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // For example, a loaded file gives an action ending in broadcast.LOADED.
        Intent broadcast = new Intent("com.galnerio.santridigital.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galnerio.santridigital.extra.FILENAME", fileName);
        broadcast.putExtra("com.galnerio.santridigital.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.galnerio.santridigital.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
