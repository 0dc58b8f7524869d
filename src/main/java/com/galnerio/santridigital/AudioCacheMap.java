package com.galnerio.santridigital;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one cache file: an entry per track URI with the path of its downloaded file,
 * its status, whether the file is there (the flag) and the playback position kept for it. The
 * downloaded files live in the app's folder on external storage.
 */
public class AudioCacheMap {
    /**
     * Told where a cached file is deleted.
     */
    public interface CacheEntryListener {
        void onEntryDeleted(String uriString, String path, boolean success);
    }

    /**
     * Stands for "no map yet"; a service replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheEntryListener cacheEntryListener;
    ItemListener statusListener;

    /**
     * ConcurrentHashMap lets services read and write the map from several threads. It rejects null
     * keys, which is why contains and getItem test for null. The setters throw
     * NullPointerException on a null URI.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheEntryListener cacheEntryListener) {
        this.cacheEntryListener = cacheEntryListener;
    }

    public boolean contains(String uriString) {
        return (uriString != null) && items.containsKey(uriString);
    }

    /**
     * True when the track's file has been downloaded.
     */
    public boolean containsLocal(String uriString) {
        CacheItem item = getItem(uriString);
        // Both are needed. A flagged entry with no path, or a path without the flag, does not
        // count as downloaded.
        return item.pinned && (item.fileName.length() > 0);
    }

    /**
     * The path of the track's file, empty when there is none.
     */
    public String get(String uriString) {
        return getItem(uriString).fileName;
    }

    public void set(String uriString, String path) {
        entry(uriString).fileName = path;
    }

    /**
     * Sets the status and tells the status listener when it changes.
     */
    public void setStatus(String uriString, CacheItem.CacheStatus status) {
        CacheItem item = entry(uriString);
        // Repeating the current status is silent. The listener is called on the caller's thread.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uriString, status);
            }
        }
    }

    public CacheItem.CacheStatus getStatus(String uriString) {
        return getItem(uriString).status;
    }

    public void setFlag(String uriString, boolean flag) {
        entry(uriString).pinned = flag;
    }

    public void setProgress(String uriString, int progress) {
        entry(uriString).progress = progress;
    }

    /**
     * The track's entry, or the empty item when it has none.
     */
    public CacheItem getItem(String uriString) {
        CacheItem item = (uriString != null) ? items.get(uriString) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Takes over the entries of another map. Where both have a track, the other's entry wins
     * unless only this one's file is downloaded; a downloaded file that loses is deleted.
     */
    public void mergeIn(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            // Keeps its own entry only when only its file is downloaded. In every other case,
            // including a new URI, the other map's entry is put in.
            if ((mine == null) || theirs.pinned || !mine.pinned) {
                // The entry object is shared, not copied, so later changes through either map show
                // in both.
                items.put(entry.getKey(), theirs);
                // The losing file is deleted only when the paths differ, so taking over an entry
                // for the same file keeps it. A failed delete is reported but does not stop the
                // merge.
                if ((mine != null) && mine.pinned && !mine.fileName.equals(theirs.fileName)) {
                    boolean success = new File(mine.fileName).delete();
                    if (cacheEntryListener != null) {
                        cacheEntryListener.onEntryDeleted(entry.getKey(), mine.fileName, success);
                    }
                }
            }
        }
    }

    public String getDirectory() {
        // Built from the external storage root on each call. Nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.galnerio.santridigital/files/audio_cache").getPath();
    }

    /**
     * A path in the cache folder for the track: a hash of the URI, then its last segment.
     */
    public String makePath(String uriString) {
        String name = uriString.substring(uriString.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash prefix keeps tracks with the same file name apart. toHexString prints negatives
        // unsigned, so a hash of -1 gives "ffffffff" with no minus sign.
        return new File(getDirectory(), Integer.toHexString(uriString.hashCode()) + "_" + name).getPath();
    }

    /**
     * The cache file's form: an object per URI with its file, status, flag and position.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // The status is stored by its enum name, so renaming a CacheStatus constant makes
            // older files fail valueOf when read.
            json.put(entry.getKey(), new JSONObject().put("file", item.fileName)
                .put("status", item.status.name()).put("pinned", item.pinned).put("progress", item.progress));
        }
        return json;
    }

    void readJson(JSONObject json) throws JSONException {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uriString = keys.next();
            // A missing or mistyped field throws JSONException and fails the whole read, though
            // the entries before it have already been put.
            JSONObject entry = json.getJSONObject(uriString);
            CacheItem item = new CacheItem();
            item.fileName = entry.getString("file");
            item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
            item.pinned = entry.getBoolean("pinned");
            item.progress = entry.getInt("progress");
            items.put(uriString, item);
        }
    }

    private CacheItem entry(String uriString) {
        CacheItem item = items.get(uriString);
        // Setters on an unknown URI create its entry, unlike the getters, which fall back to the
        // empty item.
        if (item == null) {
            item = new CacheItem();
            items.put(uriString, item);
        }
        return item;
    }
}
