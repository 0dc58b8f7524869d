package com.galnerio.santridigital;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file that is not the current one: SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY (the track's URI) and PATH marks that entry downloaded in that file's
 * map and saves the file; broadcasts SAVED, CANCELLED or ERROR with the extras it was given. It
 * runs in the foreground, as it is started.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Volatile, since onDestroy sets it on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.runInForeground(this, R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.galnerio.santridigital.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action is dropped with no broadcast at all.
            return;
        }
        String fileName = intent.getStringExtra("com.galnerio.santridigital.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.galnerio.santridigital.extra.KEY");
        String result = "ERROR";
        try {
            // The map in use for that file, else the one saved in it
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // Path and flag are set before the status, so a status listener on a map in use
                // sees the entry already complete.
                map.set(key, intent.getStringExtra("com.galnerio.santridigital.extra.PATH"));
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // The whole map is written, not only this entry.
                AudioCacheSaver.write(this, fileName, map);
                result = "SAVED";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.galnerio.santridigital.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra, KEY and PATH included, is echoed, so receivers can tell which
        // download the result is for.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
