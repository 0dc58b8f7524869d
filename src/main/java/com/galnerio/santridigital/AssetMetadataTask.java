package com.galnerio.santridigital;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the artist, album and year tags of an asset track, given its (uncompressed) asset's file
 * descriptor, which stays the caller's, and hands them to the listener on the main thread, or
 * null when there are none.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is read, so execute must be given at least one.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Offset and length pick this asset's bytes out of the packed file behind the descriptor.
        return TrackInfo.read(retriever, () ->
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The info is null when the track has no tags.
        listener.onTrackInfo(info);
    }
}
