/*
 * Keeps a URL-keyed record of each audio file's cache state in an insertion-ordered LinkedHashMap
 * bounded by the constructor's capacity. Every setter creates a missing record through obtain, so
 * any write for an unknown URL adds a record and may evict the oldest one. Status changes reach
 * statusListener, and evictions of downloaded files reach deleteListener. write and read give the
 * binary form that AudioCacheSaver and AudioCacheLoader keep as a private file.
 */
package com.garlenix.yassenmichary;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records by URL: file name, temp path, downloaded flag, status and progress. When it
 * holds more than its capacity it drops the oldest record and deletes that record's file.
 * Methods are synchronized because the activities' sync tasks call in from worker threads.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onDeleteResult(String key, String filePath, boolean deleted);
    }

    /**
     * With capacity 0, each new record is evicted by the same put that adds it, so this map stays
     * empty and lookups give the defaults.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /** Told of every change of a record's status; a flag or progress change alone is none. */
    public CacheStatusProvider.StatusListener statusListener;
    public FileDeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // No access-order flag is passed, so reading a record does not protect it; the record
        // inserted first is evicted first.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called by LinkedHashMap after each put of a new key; e.g. with capacity 2 and
                // records A, B, adding C makes size 3, so A is removed.
                if (size() <= capacity)
                    return false;
                // Only a record flagged downloaded has its file deleted; the listener hears the
                // path and whether File.delete succeeded, all while this map's lock is held.
                if (eldest.getValue().available) {
                    String path = getFilePath(eldest.getKey());
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null)
                        AudioCacheMap.this.deleteListener.onDeleteResult(eldest.getKey(), path, deleted);
                }
                return true;
            }
        };
    }

    /** The cache folder, set by AudioCacheService through StorageUtils. */
    public String getDirectory() {
        // The directory is read on every call, so paths follow StorageUtils.cacheDirectory if it
        // changes later.
        return StorageUtils.cacheDirectory != null ? StorageUtils.cacheDirectory.getPath() : "";
    }

    /**
     * The file name is the URL with every character other than letters, digits, '.', '_' and '-'
     * replaced by '_', cut to its last 128 characters. A file name maps to itself, so
     * getFilePath(item.fileName) gives the same path as getFilePath(url).
     */
    public String getFilePath(String url) {
        return new File(getDirectory(), fileNameOf(url)).getPath();
    }

    private static String fileNameOf(String url) {
        String name = url.replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeping the tail keeps the end of long URLs, such as the file name and extension; e.g. a
        // 200-character name keeps characters 72 to 199.
        return name.substring(Math.max(0, name.length() - 128));
    }

    public String createTempPath(String url) {
        return getFilePath(url) + ".tmp";
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The live record, or CacheItem.empty() for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key adds nothing to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.available;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    public synchronized String getTempPath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.tempPath : "";
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        // -1 means no record; an existing record returns whatever progress it holds.
        return item != null ? item.progress : -1;
    }

    public synchronized void registerTempPath(String url, String tempPath) {
        // Like every setter, this creates the record when missing, which can evict the oldest one.
        obtain(url).tempPath = tempPath;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = obtain(key);
        // The listener fires only on a real change, so setting the same status twice notifies
        // once.
        if (item.status != status) {
            item.status = status;
            changed(key, item);
        }
    }

    public synchronized boolean setFlag(String url, boolean downloaded) {
        CacheItem item = obtain(url);
        // Returns whether the flag changed, without notifying statusListener.
        boolean changed = item.available != downloaded;
        item.available = downloaded;
        return changed;
    }

    public synchronized boolean setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        boolean changed = item.progress != progress;
        item.progress = progress;
        return changed;
    }

    public synchronized boolean setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        // Returns only whether progress changed; a status change is reported through
        // statusListener instead.
        boolean changed = setProgress(key, progress);
        setStatus(key, status);
        return changed;
    }

    /** Copies the other map's records into this one; they replace records of the same URL. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Locks this map, then other, so neither changes during the copy; records only this map
        // holds are kept, and fileName is not copied since obtain derives it from the URL.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = obtain(entry.getKey());
                item.available = from.available;
                item.status = from.status;
                item.tempPath = from.tempPath;
                item.progress = from.progress;
            }
        }
    }

    /** Writes the record count, then per record: URL, flag, status name, progress, temp path. */
    synchronized void write(DataOutputStream out) throws IOException {
        // writeUTF rejects strings longer than 65535 encoded bytes with UTFDataFormatException.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.available);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeUTF(item.tempPath);
        }
    }

    /** Reads what write() wrote, without telling the listener. */
    synchronized void read(DataInputStream in) throws IOException {
        // Records go through obtain onto what the map already holds, so reading into a non-empty
        // map merges and the capacity applies as records arrive; a count of 0 or less reads
        // nothing.
        for (int count = in.readInt(); count > 0; --count) {
            CacheItem item = obtain(in.readUTF());
            item.available = in.readBoolean();
            // valueOf throws IllegalArgumentException when the stored name is not a CacheState
            // constant.
            item.status = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.tempPath = in.readUTF();
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // fileName is derived once, when the record is created.
            item.fileName = fileNameOf(key);
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null)
            statusListener.onStatusChanged(key, item.status);
    }
}
