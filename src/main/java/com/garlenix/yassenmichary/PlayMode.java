/*
 * The constant names are stored as text, so renaming a constant changes which stored values match.
 */
package com.garlenix.yassenmichary;

/**
 * How a remote episode is played: streamed at once, or downloaded first and played when the download is done.
 * The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
