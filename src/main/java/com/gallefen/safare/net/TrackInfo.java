package com.gallefen.safare.net;

/**
 * A track's tags.
 */
final class TrackInfo {
    /**
     * Fields start null and are copied as they are into the owner's track-info fields.
     */
    String artist;
    String album;
    String year;
}
