package com.galnerio.santridigital;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a track given by a local path, a file URI or an
 * http(s) URL, and hands them to the listener on the main thread, or null when there are none.
 */
public class FileMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = AudioItem.normalizeUri(uris[0]);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        return TrackInfo.read(retriever, () -> {
            if (uri.matches("(?i)https?://.*")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
