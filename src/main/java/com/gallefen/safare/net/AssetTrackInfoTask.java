package com.gallefen.safare.net;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags: {title, artist, album, year}, or null when they can't be read.
 */
public class AssetTrackInfoTask extends BackgroundTask<AssetFileDescriptor, String[]> {
    public AssetTrackInfoTask(Callback<String[]> callback) {
        super(callback);
    }

    @Override
    protected String[] run(AssetFileDescriptor descriptor) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return TrackInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            TrackInfoTask.release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }
}
