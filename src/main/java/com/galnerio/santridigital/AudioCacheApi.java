package com.galnerio.santridigital;

/**
 * What a bound client may ask of the audio cache about one track, by its URI.
 */
public interface AudioCacheApi {
    /**
     * Every method is keyed by the URI string. AudioService passes AudioItem.uri as stored,
     * without normalizeUri.
     */
    boolean hasCacheEntry(String uriString);

    boolean isFileCached(String uriString);

    String getCachedPath(String uriString);

    void setItemStatus(String uriString, CacheItem.CacheStatus status);

    void setProgress(String uriString, int progress);

    void setItemFlag(String uriString, boolean flag);

    CacheItem getCacheItem(String uriString);
}
