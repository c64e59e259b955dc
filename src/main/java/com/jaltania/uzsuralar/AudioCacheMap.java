/*
 * Keeps the per-key cache records in an access-ordered LinkedHashMap, so each get or put makes a
 * key the most recent, and past the capacity each put evicts the least recently used key and
 * deletes its file. Most methods are synchronized on the map, and every setter goes through item,
 * which starts tracking an unknown key at its default file path. setStatus is the one setter that
 * tells the status listener. save and load write and read the same binary record layout.
 */
package com.jaltania.uzsuralar;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by key, the URI a file is downloaded from. Past its capacity the least recently
 * used entry is dropped together with its file. Saved as a file in the app's private files.
 */
public class AudioCacheMap {

    public interface EntryRemovalListener {
        void onRemoved(String fileName, String path, boolean fileDeleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    EntryRemovalListener removalListener;
    AudioCacheControl.StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, EntryRemovalListener removalListener) {
        this.removalListener = removalListener;
        // The third argument true selects access order instead of insertion order;
        // removeEldestEntry runs after every put, so one insertion over capacity drops exactly one
        // entry.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return(false);
                }
                // The eldest entry is dropped whether or not its file exists; the listener hears
                // only of files that existed, with deleted false when File.delete failed, for
                // example on a non-empty directory.
                File file = new File(eldest.getValue().path);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (AudioCacheMap.this.removalListener != null) {
                        AudioCacheMap.this.removalListener.onRemoved(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return(true);
            }
        };
    }

    /** The item of a key, tracked from now on when it wasn't. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.path = getFilePath(key);
            items.put(key, item);
        }
        return(item);
    }

    public String getCacheDirectory() {
        return(new File(Environment.getExternalStorageDirectory(), "uzsuralar/audio").getPath());
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An untracked key gets a fresh default item that isn't stored, so changing it leaves the
        // map as it was.
        return((item != null) ? item : CacheItem.empty());
    }

    public synchronized boolean isTracked(String key) {
        return(items.containsKey(key));
    }

    /** True when the key's file has been downloaded into the cache. */
    public synchronized boolean hasEntry(String key) {
        CacheItem item = items.get(key);
        return(item != null && item.cached);
    }

    public synchronized void setCacheFlag(String key, boolean value) {
        item(key).cached = value;
    }

    public synchronized void setSize(String key, int value) {
        item(key).size = value;
    }

    public synchronized void setStatus(String key, CacheItem.Status value) {
        item(key).status = value;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, value);
        }
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    /** The same path before and after the download: a file in the cache directory named from the key. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return(item.path);
        }
        return(new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + Uri.parse(key).getLastPathSegment()).getPath());
    }

    synchronized void setFilePath(String key, String path) {
        item(key).path = path;
    }

    public synchronized String getTempPath(String key) {
        return(getItem(key).tempPath);
    }

    public synchronized void setTempPath(String key, String path) {
        item(key).tempPath = path;
    }

    /**
     * Derived from the file path, so a tracked item's stored path decides where the .tmp file
     * goes; the result is not recorded in tempPath.
     */
    public String createTempPath(String key) {
        return(getFilePath(key) + ".tmp");
    }

    /** Takes in the other map's entries, which replace its own under the same keys. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Both maps are locked, this one first, while entries are copied; copied entries count
        // against this map's capacity and can evict its oldest ones.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized void save(Context context, String fileName) throws IOException {
        // Layout: an int count, then for each entry the key, path and tempPath as modified UTF-8,
        // size as int, cached as boolean and the status name; MODE_PRIVATE replaces any earlier
        // file.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeUTF(item.tempPath);
                out.writeInt(item.size);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
            }
        }
    }

    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // Puts go straight into items and still pass removeEldestEntry, so a file holding more
            // entries than the default capacity keeps only its last ones; an unknown status name
            // throws IllegalArgumentException.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.tempPath = in.readUTF();
                item.size = in.readInt();
                item.cached = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                map.items.put(key, item);
            }
        }
        return(map);
    }
}
