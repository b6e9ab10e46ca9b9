package com.gallefen.safare.net;

/**
 * Gets a track's tags once a lookup ends, possibly with none.
 */
interface TrackInfoListener {
    /** info is null when the track has none. */
    void onTrackInfo(TrackInfo info);
}
