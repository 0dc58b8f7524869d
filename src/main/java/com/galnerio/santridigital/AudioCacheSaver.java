/*
 * Saves the audio cache in the background from the map published under the file name, replacing
 * the whole file. The service enters the foreground in onCreate, before any intent is handled, and
 * each handled intent ends in one broadcast.
 */
package com.galnerio.santridigital;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map that AudioCacheService.putCacheMap() published under FILENAME into that file of
 * the app's files folder; broadcasts SAVED, CANCELLED or ERROR with FILENAME. It runs in the
 * foreground, as it is started.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Shows the cache's notification while a cache file is written.
     */
    static void runInForeground(Service service, int id) {
        // Ongoing, so the user cannot swipe it away while the file is written.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.ic_menu_save).setOngoing(true).build());
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // MODE_PRIVATE replaces any earlier contents, so the file holds just this map's JSON,
        // encoded as UTF-8.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runInForeground(this, R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.galnerio.santridigital.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // Stays ERROR when no map was published under the name or when the write throws; the stack
        // trace is printed and nothing is rethrown.
        String result = "ERROR";
        // Checked before writing, so a service already being destroyed leaves the file untouched.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.galnerio.santridigital.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galnerio.santridigital.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // An intent being handled when the service is destroyed reports CANCELLED if it has not
        // yet reached the cancellation check.
        cancelled = true;
        super.onDestroy();
    }
}
