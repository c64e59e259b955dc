package com.jaltania.uzsuralar;

import android.app.PendingIntent;

/**
 * What a bound caller of AudioCacheService reads and sets: the cached items and their downloads.
 */
public interface AudioCacheControl {

    /**
     * The fileName passed is the cache key whose status changed, as AudioCacheMap.setStatus hands
     * it on.
     */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }

    boolean download(String downloadKey);

    boolean enqueueDownload(String downloadKey, boolean deleteFirst, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String fileName);

    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean isTracked(String key);

    /**
     * In AudioCacheMap, isTracked holds for any known key, while hasEntry holds only once the item
     * is marked cached.
     */
    boolean hasEntry(String key);

    void setCacheFlag(String key, boolean value);

    void setSize(String key, int value);

    void setStatus(String key, CacheItem.Status value);

    void setSizeAndStatus(String key, int size, CacheItem.Status status);

    String getFilePath(String key);

    String getTempPath(String key);

    /** The listener hears every status change of the items. */
    void setStatusListener(StatusListener listener);
}
