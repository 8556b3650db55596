package com.ralvevo.umer0127;

/**
 * One entry of an audio cache: the file it is kept in, its size, whether it is cached and its
 * download status.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * "" means no file, and eviction then deletes nothing.
     */
    public String filePath = "";
    public int size;
    public boolean cached;
    public Status status = Status.READY;

    public static CacheItem empty () {
        return new CacheItem ();

    }

}
