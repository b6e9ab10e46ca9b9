package com.gallefen.safare.net;

/**
 * A live stream server's status: whether it is on air, its listener counts, bitrate and the
 * current song title.
 */
public class TrackMetadata {
    /**
     * Shared by every caller; all fields are final, so no caller can change it for the others.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int status;
    public final int listeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String title;

    public TrackMetadata(int status, int listeners, int uniqueListeners, int peakListeners, int maxListeners,
                         int bitrate, String title) {
        this.status = status;
        this.listeners = listeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /** The one instance that stands for no metadata. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getTitle() {
        // A null title reads as empty, so callers can use it without a check.
        return title != null ? title : "";
    }
}
