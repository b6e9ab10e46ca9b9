package com.gallefen.safare.net;

import android.content.res.AssetFileDescriptor;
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
        // A background run has only a uri; the asset form is for callers that hold an
        // AssetFileDescriptor.
        return readTags(uri, null);
    }

    /** The tags of the asset when one is given, else of the track at uri; null when they can't be read. */
    static String[] readTags(String uri, AssetFileDescriptor asset) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (asset != null) {
                // Offset and length keep reading within the asset's part of the package file.
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } else {
                // An empty header map sends no extra request headers for a network uri.
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            // An entry is null when the source lacks that tag; the array always has four entries
            // in this order.
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } catch (RuntimeException e) {
            // A source that can't be opened or read ends here as null rather than an exception.
            return null;
        } finally {
            try {
                // Runs on every path, including the null return.
                retriever.release();
            } catch (Exception e) {
                // Nothing more to free
            }
        }
    }
}
