package com.galnerio.santridigital;

/**
 * Told when the cache status of a track changes.
 */
public interface ItemListener {
    /**
     * The track is named by its URI string.
     */
    void onStatusChanged(String uriString, CacheItem.CacheStatus status);
}
