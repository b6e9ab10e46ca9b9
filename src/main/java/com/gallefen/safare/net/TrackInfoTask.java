package com.gallefen.safare.net;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a track's tags from its uri: {title, artist, album, year}, or null when they can't be read.
 */
public class TrackInfoTask extends BackgroundTask<String, String[]> {
    public TrackInfoTask(Callback<String[]> callback) {
        super(callback);
    }

    @Override
    protected String[] run(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing more to free
        }
    }
}
