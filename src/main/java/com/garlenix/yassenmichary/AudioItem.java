/*
 * Holds one playlist track's address, type and tags, and travels between components as a
 * Parcelable. The uri decides where a track comes from: http(s) addresses are web, file: or /
 * paths are stored files, anything else is local; the type adds whether it is an asset or a live
 * stream. isSameAs treats items with equal uri and title as one track, which is how the service
 * matches its current item against a playlist.
 */
package com.garlenix.yassenmichary;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream or a feed episode.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track; the names are the tokens of the track_types resource arrays. */
    public enum Type {
        ASSET, REMOTE_FILE, LIVE_STREAM, RSS_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /** Asset path (relative to the playlist's audio folder) or http(s) url; also the cache key. */
    public String uri;
    public String title;
    public String description;
    public Type type;
    public String artist;
    public String album;
    public String year;
    /** The publication date as written in the feed. */
    public String published;
    public String genre;
    public int durationSeconds;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same as no real track. */
    public static AudioItem empty() {
        // Its uri "" is not a web address, so the placeholder counts as local and not
        // downloadable.
        return new AudioItem("", "", "", Type.REMOTE_FILE);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null item never do.
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        // Only uri and title are compared, type and tags are ignored, and TextUtils.equals treats
        // two nulls as equal.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean hasWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file (not a live stream) that can be downloaded or streamed. */
    public boolean isDownloadable() {
        // E.g. an https uri of type LIVE_STREAM is not downloadable, while the same uri as
        // REMOTE_FILE or RSS_FEED is.
        return hasWebUri() && !type.isLiveStream();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLocal() {
        // A null uri counts as local too, as does any uri that is not http(s), including asset
        // paths and stored files.
        return !hasWebUri();
    }

    /** The uri names a file stored on the device. */
    public boolean isCached() {
        return uri != null && (uri.startsWith("file:") || uri.startsWith("/"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR, field for field.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(published);
        out.writeString(genre);
        out.writeInt(durationSeconds);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the first four reads fill uri, title,
            // description and type in the order written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.published = in.readString();
            item.genre = in.readString();
            item.durationSeconds = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
