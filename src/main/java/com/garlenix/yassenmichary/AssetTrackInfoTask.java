/*
 * Opens a bundled audio file through its asset descriptor on the task's background thread, feeds
 * it to MediaMetadataRetriever and hands the retriever to readTags for the result.
 */
package com.garlenix.yassenmichary;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (title, artist, album, year) of a bundled audio file.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... descriptors) {
        final AssetFileDescriptor descriptor = descriptors[0];
        // Only the ASSET type is known here; uri, title and description stay null.
        item = new AudioItem(null, null, null, AudioItem.Type.ASSET);
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length select the asset's bytes within the file the descriptor
            // points into, rather than the whole file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            release(retriever);
            return null;
        } finally {
            // The descriptor is closed on every path, success or failure, so callers must not
            // reuse it after execute.
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
