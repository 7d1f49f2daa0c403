/*
 * Groups two empty nested marker interfaces; implementing them requires no methods.
 */
package com.garlenix.yassenmichary;

/**
 * Marks screens that follow AudioService's state and track changes (they arrive as local broadcasts).
 */
public interface PlaybackListener {

    interface OnStateChange {
    }

    interface OnTrackChange {
    }
}
