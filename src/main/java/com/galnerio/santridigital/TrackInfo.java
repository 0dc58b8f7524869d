package com.galnerio.santridigital;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track's artist, album and year, as its tags give them; a missing tag is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /**
     * The tags of the data source that setDataSource gives the retriever, or null when it has
     * none of them or cannot be read. Releases the retriever.
     */
    static TrackInfo read(MediaMetadataRetriever retriever, Runnable setDataSource) {
        try {
            // An unreadable source throws a RuntimeException here, which ends as null.
            setDataSource.run();
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            boolean none = (info.artist == null) && (info.album == null) && (info.year == null);
            return none ? null : info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // This runs on every path, so the caller must not use the retriever after read
                // returns.
                retriever.release();
            } catch (IOException e) {
                // nothing is left to free
            }
        }
    }
}
