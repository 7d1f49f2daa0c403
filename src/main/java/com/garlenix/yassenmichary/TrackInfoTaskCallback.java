/*
 * Callbacks through which a track-info lookup reports one outcome: stream info ready, cancelled,
 * failed, a status page's raw reply, or a page lacking a status.
 */
package com.garlenix.yassenmichary;

/**
 * Receives the outcome of a TrackInfoTask on the main thread.
 */
public interface TrackInfoTaskCallback {

    void trackInfoReady(AudioItem item, StreamInfo info);

    void trackInfoCancelled();

    void trackInfoFailed(AudioItem item);

    /** The raw reply of a stream's status page. */
    void trackInfoHtml(AudioItem item, String html);

    /** The status page held no stream status. */
    void trackInfoError(AudioItem item, String html);
}
