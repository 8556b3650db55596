package com.ralvevo.umer0127;

/**
 * A cache of downloaded audio files; its listener hears of every change of an item's status.
 */
public interface CacheManager {
    interface StatusListener {
        /**
         * AudioCacheMap passes the item's URI as the first argument.
         */
        void onStatusChanged (String fileName, CacheItem.Status status);

    }

}
