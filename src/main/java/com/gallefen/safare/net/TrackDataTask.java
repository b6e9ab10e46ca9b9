package com.gallefen.safare.net;

/**
 * Holds the callback of a track-data request.
 */
final class TrackDataTask {
    /**
     * Never instantiated; the type only holds the callback interface.
     */
    private TrackDataTask() {
    }

    interface TrackCallback {
        void onTrackData(TrackMetadata data);

        /** html is the answer that was not track data; errNum tells the error. */
        void onTrackError(String html, int errNum);
    }
}
