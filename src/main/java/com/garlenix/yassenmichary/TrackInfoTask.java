/*
 * Subclasses fill item and the result in doInBackground. The base class then reports on the main
 * thread through callback: trackInfoReady for a result, trackInfoFailed for null, and
 * trackInfoCancelled on cancellation, when onPostExecute is not called.
 */
package com.garlenix.yassenmichary;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches information about a track off the main thread. A subclass sets item and returns the
 * stream status (StreamInfo.empty() for plain files), or null when it failed.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {

    protected final TrackInfoTaskCallback callback;
    /**
     * Set in the background step and read in the main-thread callbacks that follow it.
     */
    protected AudioItem item;

    protected TrackInfoTask(TrackInfoTaskCallback callback) {
        this.callback = callback;
    }

    /** Copies the tags the retriever has read into item, then releases the retriever. */
    protected StreamInfo readTags(MediaMetadataRetriever retriever) {
        item.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        release(retriever);
        // A file has no stream status, so the shared empty instance is returned to mean none.
        return StreamInfo.empty();
    }

    protected static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info != null) {
            callback.trackInfoReady(item, info);
        } else {
            callback.trackInfoFailed(item);
        }
    }

    @Override
    protected void onCancelled(StreamInfo info) {
        callback.trackInfoCancelled();
    }
}
