package com.ralvevo.umer0127;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One cache file's map from URI to CacheItem, holding at most maxItems entries. The least recently
 * used entry goes first; its file is deleted and deleteCallback told. The map reads and writes
 * itself as an app-private file. Its methods are synchronized, as the saver reads it on a worker
 * thread while the service changes it.
 */
public class AudioCacheMap {
    public interface FileDeleteCallback {
        void onFileDeleted (String fromUri, String toPath, boolean success);

    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap (0, null);

    public CacheManager.StatusListener statusListener;
    public FileDeleteCallback deleteCallback;

    private final Map <String, CacheItem> items;

    public AudioCacheMap (final int maxItems, final FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // With access order true, get and put move an entry to the end, so iteration runs least
        // recently used first. containsKey does not reorder; get in isInCache and getItem does.
        items = new LinkedHashMap <String, CacheItem> (16, 0.75f, true) {

            @Override
            protected boolean removeEldestEntry (final Map.Entry <String, CacheItem> eldest) {
                // removeEldestEntry runs after every put. With maxItems 3, the fourth distinct URI
                // makes size 4 and the eldest goes. For EMPTY, with maxItems 0, every put removes
                // the entry just added, so it never holds one.
                if (size () <= maxItems) return false;

                String filePath = eldest.getValue ().filePath;

                // An item whose path was never set keeps the default "", so there is no file to
                // delete.
                if ((filePath != null) && (filePath.length () > 0)) {
                    File file = new File (filePath);

                    file.delete ();

                    if (AudioCacheMap.this.deleteCallback != null) {
                        // Success means the file no longer exists, so a file that was already gone
                        // still counts as deleted.
                        AudioCacheMap.this.deleteCallback.onFileDeleted (
                                eldest.getKey (), filePath, !file.exists ());

                    }

                }

                // The entry is dropped even when its file could not be deleted.
                return true;

            }

        };

    }

    /**
     * Callers hold this map's lock. The put can evict another entry and delete its file.
     */
    private CacheItem getOrCreate (final String fromUri) {
        CacheItem item = items.get (fromUri);

        if (item == null) {
            item = CacheItem.empty ();
            items.put (fromUri, item);

        }

        return item;

    }

    public final synchronized void setItemSize (final String fromUri, final int size) {
        getOrCreate (fromUri).size = size;

    }

    public final void setItemState (final String fromUri,
                                    final int size,
                                    final CacheItem.Status status) {
        setItemSize (fromUri, size);
        setItemStatus (fromUri, status);

    }

    public final void setItemStatus (final String fromUri, final CacheItem.Status status) {
        synchronized (this) {
            getOrCreate (fromUri).status = status;

        }

        // The listener runs after the lock is released, so it does not hold this map while it
        // works.
        if (statusListener != null) statusListener.onStatusChanged (fromUri, status);

    }

    public final synchronized void setItemCached (final String fromUri, final boolean cached) {
        getOrCreate (fromUri).cached = cached;

    }

    public final synchronized boolean isInCache (final String fromUri) {
        CacheItem item = items.get (fromUri);

        return (item != null) && item.cached;

    }

    public final synchronized boolean hasItem (final String fromUri) {
        return items.containsKey (fromUri);

    }

    /**
     * An existing item is returned as the live object, so changes to it change the map. For an
     * absent URI a new empty item comes back and is not stored.
     */
    public final synchronized CacheItem getItem (final String fromUri) {
        CacheItem item = items.get (fromUri);

        return (item != null ? item : CacheItem.empty ());

    }

    public final synchronized String getFilePath (final String fromUri) {
        return getItem (fromUri).filePath;

    }

    public final synchronized void setFilePath (final String fromUri, final String filePath) {
        getOrCreate (fromUri).filePath = filePath;

    }

    /** The cache folder, under the app's cache folder that Android gives as java.io.tmpdir. */
    public final String getCacheDirectory () {
        return new File (System.getProperty ("java.io.tmpdir"), "audio_cache").getPath ();

    }

    /** A file in the cache folder named by the URI's hash and its last path segment. */
    public final String createFilePath (final String fromUri) {
        // For ".../music/song.mp3" this gives "<hex of hashCode>_song.mp3". A URI with no '/' is
        // used whole, and one ending in '/' leaves nothing after the underscore.
        return new File (getCacheDirectory (),
                Integer.toHexString (fromUri.hashCode ()) + "_" +
                        fromUri.substring (fromUri.lastIndexOf ('/') + 1)).getPath ();

    }

    /** The file FileDownloader writes while it downloads the URI. */
    public final String getPartialPath (final String fromUri) {
        return getFilePath (fromUri) + ".part";

    }

    /** Adds the entries of other that this map lacks. */
    public final void merge (final AudioCacheMap other) {
        Map <String, CacheItem> otherItems;

        // The other map is copied under its own lock, which is released before this one is taken.
        // No thread ever holds both, even when two maps merge into each other.
        synchronized (other) {
            otherItems = new LinkedHashMap <> (other.items);

        }

        synchronized (this) {
            for (Map.Entry <String, CacheItem> entry : otherItems.entrySet ()) {
                // Merged entries are the same CacheItem objects as the other map's, so both maps
                // then share them. Each put can evict under this map's limit.
                items.putIfAbsent (entry.getKey (), entry.getValue ());

            }

        }

    }

    /** Writes the map to the app-private file of that name, least recently used entry first. */
    public final synchronized void write (final Context context,
                                          final String fileName) throws IOException {
        DataOutputStream out = new DataOutputStream (new BufferedOutputStream (
                context.openFileOutput (fileName, Context.MODE_PRIVATE)));

        try {
            // Layout: entry count, then for each entry the URI, path, size, cached flag and status
            // name. read has to follow the same order.
            out.writeInt (items.size ());

            for (Map.Entry <String, CacheItem> entry : items.entrySet ()) {
                CacheItem item = entry.getValue ();

                out.writeUTF (entry.getKey ());
                out.writeUTF (item.filePath);
                out.writeInt (item.size);
                out.writeBoolean (item.cached);
                out.writeUTF (item.status.name ());

            }

        } finally {
            out.close ();

        }

    }

    /** Reads a map from the app-private file of that name; FileNotFoundException when absent. */
    public static AudioCacheMap read (final Context context,
                                      final String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap (AudioCacheService.getDefaultCacheSize (), null);
        DataInputStream in = new DataInputStream (new BufferedInputStream (
                context.openFileInput (fileName)));

        try {
            // Entries go in in file order, least recently used first, so recency is restored. If
            // there are more than the default cache size, the eldest are evicted and their files
            // deleted, with no callback.
            for (int count = in.readInt (); count > 0; count--) {
                CacheItem item = CacheItem.empty ();
                String fromUri = in.readUTF ();

                item.filePath = in.readUTF ();
                item.size = in.readInt ();
                item.cached = in.readBoolean ();
                // An unknown status name throws IllegalArgumentException, which is not an
                // IOException.
                item.status = CacheItem.Status.valueOf (in.readUTF ());
                map.items.put (fromUri, item);

            }

        } finally {
            in.close ();

        }

        return map;

    }

}
