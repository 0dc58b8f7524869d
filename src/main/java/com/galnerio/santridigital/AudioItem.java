package com.galnerio.santridigital;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its URI names an asset (relative to the playlist's folder), a local
 * file or an http(s) link.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of track, by the names the track types array uses.
     */
    public enum TrackType {
        /**
         * Parcels store the constant's name and read it back with valueOf, so renaming a constant
         * breaks unparcelling.
         */
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared by every caller of empty(). Its fields are public, so writing to it changes it for
     * all of them.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The shared item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isLink() {
        return (uri != null) && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isAsset() {
        return (uri != null) && (uri.length() > 0) && !uri.startsWith("/") && !uri.contains(":");
    }

    /**
     * An http(s) file, which can be downloaded into the cache.
     */
    public boolean isCacheable() {
        return isLink() && !trackType.isLiveStream();
    }

    /**
     * The URI without surrounding blanks, and a file URI as its path.
     */
    public static String normalizeUri(String uri) {
        String result = uri.trim();
        return result.regionMatches(true, 0, "file://", 0, 7) ? result.substring(7) : result;
    }

    /**
     * True when both are null or both stand for the same track.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return (a == b) || ( (a != null) && (b != null) && (a.uri != null) && (b.uri != null) &&
            normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)) );
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return EqualsUtils.equal(uri, item.uri) && EqualsUtils.equal(title, item.title) &&
            EqualsUtils.equal(description, item.description) && EqualsUtils.equal(artist, item.artist) &&
            EqualsUtils.equal(album, item.album) && EqualsUtils.equal(year, item.year) &&
            (trackType == item.trackType);
    }

    @Override
    public int hashCode() {
        // Hashes the URI alone. This is consistent with equals, since equal items have equal URIs.
        return (uri != null) ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // FILE is a placeholder until the real type is read. The read order must match
            // writeToParcel: uri, title, description, artist, album, year, type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.FILE);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
