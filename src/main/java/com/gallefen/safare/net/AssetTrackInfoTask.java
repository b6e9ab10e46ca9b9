package com.gallefen.safare.net;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads an asset track's tags: {title, artist, album, year}, or null when they can't be read.
 */
public class AssetTrackInfoTask extends BackgroundTask<AssetFileDescriptor, String[]> {
    public AssetTrackInfoTask(Callback<String[]> callback) {
        super(callback);
    }

    /**
     * The task owns the descriptor: it is closed after the tags are read, also when readTags
     * throws, and a failed close is ignored.
     */
    @Override
    protected String[] run(AssetFileDescriptor descriptor) {
        try {
            return TrackInfoTask.readTags(null, descriptor);
        } finally {
            try {
                descriptor.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }
}
