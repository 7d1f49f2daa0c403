/*
 * Leaves the title unset in item until readTags fills it from the file's tags; a null result
 * reports a failure.
 */
package com.garlenix.yassenmichary;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of a remote audio file.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {

    public StreamTrackInfoTask(TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        item = new AudioItem(urls[0], null, null, AudioItem.Type.REMOTE_FILE);
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers map selects the overload that reads a network url.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // readTags was not reached, so the retriever is released here.
            release(retriever);
            return null;
        }
    }
}
