/*
 * Items are immutable values that can be written to a Parcel. Equality compares every field and
 * the type, while the hash uses only the uri. Whether an item is downloadable or shareable follows
 * from its type and the scheme of its uri, and the builder makes items without an artist, album or
 * year.
 */
package com.gallefen.safare.net;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the playlist folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    public enum ItemType {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * A single shared instance with every field null and type ASSET; it equals any item whose
     * fields are all null and whose type is ASSET.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, ItemType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final ItemType type;

    public AudioItem(String uri, String title, String description, String artist, String album, String year,
                     ItemType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == ItemType.ASSET;
    }

    /** A track that is fetched from the network over HTTP. */
    public boolean isDownloadable() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Only a network address means something to whoever the track is shared with. */
    public boolean hasShareableUrl() {
        return isDownloadable();
    }

    /** Trimmed, without a trailing slash: "http://host/a/ " gives "http://host/a". */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /** Both null, or both naming the same track. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // True only when both are null; one null and one not gives false.
            return a == b;
        }
        return a.equals(b);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem)other;
        return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(description, item.description) && ObjectUtils.equal(artist, item.artist)
                && ObjectUtils.equal(album, item.album) && ObjectUtils.equal(year, item.year) && type == item.type;
    }

    @Override
    public int hashCode() {
        // Equal items always share a uri, so hashing the uri alone stays consistent with equals,
        // and every item with a null uri hashes to 0.
        return uri != null ? uri.hashCode() : 0;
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
        // The type is written last, by name, after the six strings, and createFromParcel must read
        // in this same order.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the order of
            // writeToParcel.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), ItemType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class AudioItemBuilder {
        public String uri;
        public String title;
        public String description;
        public ItemType type = ItemType.ASSET;

        /**
         * The builder has no artist, album or year, so a built item always leaves them null; its
         * type is ASSET unless set.
         */
        public AudioItem build() {
            return new AudioItem(uri, title, description, null, null, null, type);
        }
    }
}
