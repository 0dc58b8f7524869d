package com.galnerio.santridigital;

/**
 * One entry of the audio cache: where the track's file is, what is happening to it, whether the
 * file is downloaded (pinned) and the playback position kept for it.
 */
public class CacheItem {
    /**
     * Download states (QUEUED to ERROR) and playback states (PLAYING to STOPPED) share this one
     * enum, so one field holds either kind.
     */
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STREAMING, STOPPED
    }

    /**
     * Every empty() call returns this same object, so writing any of its public fields would
     * change it for all callers.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    public boolean pinned;
    public int progress;

    /**
     * The shared item that stands for a track without an entry; it is never changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
