package com.galnerio.santridigital;

/**
 * Hears, on the main thread, the tags a track info task read: null when it read none.
 */
public interface TrackInfoListener {
    /**
     * info is null when the track had no artist, album or year, or could not be read.
     */
    void onTrackInfo(TrackInfo info);
}
