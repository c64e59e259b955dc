package com.jaltania.uzsuralar;

/** One tracked file of the audio cache. */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Empty strings rather than null, because AudioCacheMap.save writes both with writeUTF.
     */
    public String path = "";
    public String tempPath = "";
    public int size;
    public boolean cached;
    public Status status = Status.READY;

    /** What is answered for a key that isn't tracked. */
    public static CacheItem empty() {
        // A new object each time, so changing it affects no map and no other caller.
        return(new CacheItem());
    }
}
