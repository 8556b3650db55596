/*
 * Keeps an in-memory AudioCacheMap of audio downloads keyed by source URI, starts downloads into
 * it, and has separate services load and save that map under a cache file name. Requests arrive
 * either as onStartCommand actions or as direct calls through the binder. Results from
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater come back as local
 * broadcasts, which four inner receivers registered in onCreate turn into item status changes,
 * downloading-set and counter updates, and rebroadcast AudioCache events. The fields currentFile,
 * loadingFile, savingFile and pendingFile, together with the lastChangeTime/lastSaveTime pair,
 * coordinate which map is live, which load or save is running, and whether a save is due. A static
 * registry of file name to map lets the saver find the map by name, and lets the loader receiver
 * pick up a map by name.
 */
package com.ralvevo.umer0127;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager {
    /**
     * Capacity handed to every AudioCacheMap this service creates; the unit is whatever
     * AudioCacheMap's constructor expects.
     */
    static int getDefaultCacheSize () {
        return 1024;

    }

    /**
     * Name of the cache file whose load was last started and has not yet ended; loadCache refuses
     * a second loader for the same name, and the loader receiver resets it to "" on completion,
     * cancel or error. It is null until onCreate sets it to "".
     */
    private String loadingFile;
    /**
     * Name of the file being saved; the saver receiver only acts on results whose FILENAME matches
     * it, so results for any other name are ignored, and startSaver skips a request for this same
     * name.
     */
    private String savingFile;
    /**
     * Name of the cache file the live map belongs to; switchCache sets it, download tags each
     * request with it, and SAVE_CACHE and LOAD_CACHE fall back to it when no FILENAME extra is
     * given.
     */
    String currentFile = "";
    /**
     * A load deferred until the running save ends; the saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and loadCache clears it when that name is loaded directly.
     */
    private String pendingFile = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Wall-clock milliseconds of the last status change or applied load; compared with
     * lastSaveTime by hasChanged.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for savingFile, so a cancelled or failed save leaves
     * hasChanged true.
     */
    private long lastSaveTime;
    LocalBroadcastManager
            localBroadcastManager;
    /**
     * Given to every AudioCacheMap this service builds or adopts; it reports each file deletion
     * made by the map as a DELETED broadcast, or as an ERROR broadcast carrying a localized
     * message with the path.
     */
    private AudioCacheMap.FileDeleteCallback deleteListener = new AudioCacheMap.FileDeleteCallback() {

        @Override
        public final void onFileDeleted (final String fromUri,
                                         final String toPath,
                                         final boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);

            } else {
                broadcastErrorMessage(
                        fromUri,
                        getString(R.string.unable_to_delete_file, toPath));

            }

        }

    };

    /**
     * The field initializer runs at construction, before onCreate, so a map exists from the start;
     * onCreate and switchCache attach statusListener to it.
     */
    AudioCacheMap cache = new AudioCacheMap (getDefaultCacheSize (), deleteListener);

    /**
     * Optional extra listener that receives each status change after the STATUS_CHANGE broadcast;
     * when it is null, only the broadcast is sent.
     */
    private CacheManager.StatusListener listener;

    /**
     * Attached to whichever map is live; every item status change stamps lastChangeTime and
     * rebroadcasts the file name and status locally.
     */
    private CacheManager.StatusListener statusListener =
            new CacheManager.StatusListener () {

                @Override
                public final void onStatusChanged (final String fileName,
                                                     final CacheItem.Status status) {
                    // This stamp is what makes hasChanged true until the next completed save, so
                    // the save-if-changed paths pick it up.
                    lastChangeTime = System.currentTimeMillis ();
                    Intent statusChangeIntent = new Intent ();

                    statusChangeIntent.setAction (
                            "com.example.player" +
                            ".AudioCache.broadcast.STATUS_CHANGE");
                    statusChangeIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    // The status is sent as its enum name, so a receiver can recover it with
                    // CacheItem.Status.valueOf.
                    statusChangeIntent.putExtra (
                            "com.example.player" +
                            ".extra.STATUS",
                            status.name ());
                    statusChangeIntent.putExtra (
                            "com.example.player" +
                                    ".extra.FILE",
                            fileName);
                    localBroadcastManager.sendBroadcast (statusChangeIntent);

                    if (listener != null) listener.onStatusChanged (fileName, status);

                }

            };

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of started downloads that still hold the foreground notification; download raises it,
     * finished, cancelled and failed downloads lower it, clamped at zero, and reaching zero
     * triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * Each call reuses the same notification id, so concurrent downloads share one foreground
     * notification and only this counter tracks how many are outstanding.
     */
    private void startForegroundNotification (Notification notification) {
        activeDownloads += 1;
        startForeground (R.id.audio_download_notification,
                notification);

    }

    // hold a static reference to the cache maps
    // map: file => AudioCacheMap
    private static Map <String, AudioCacheMap> cacheMaps;

    /**
     * Registers a map under a name, or removes the entry when map is null; a null or empty name is
     * ignored, and the ConcurrentHashMap is created on first use.
     */
    public static void putCacheMap (final String fileName,
                                                     final AudioCacheMap map) {
        if ((fileName != null) && (fileName.length () > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap <> ();

            }

            if (map != null) {
                cacheMaps.put (fileName, map);

            } else {
                cacheMaps.remove (fileName);

            }

        }

    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap (String fileName) {
        return ((fileName != null) &&
                (fileName.length () > 0) &&
                (cacheMaps != null) ?
                        cacheMaps.get (fileName) : null);

    }

    /**
     * Name of the private SharedPreferences file that markNotFound writes into.
     */
    private static final String PREFS_NAME =
                            "AudioCacheService";
    private static final String PREF_NOT_FOUND = "notfound_";

    /**
     * Called when a merge-and-delete load has merged a file or could not find it; a null or empty
     * name, or a missing preferences object or editor, ends the call without writing.
     */
    private static void markNotFound (final Context context,
                                                     final String fileName) {
        // Records under key "notfound_" + fileName in the private preferences file named by
        // PREFS_NAME. apply() writes asynchronously.
        if ((fileName == null) || (fileName.length () <= 0)) {
            return;

        }

        SharedPreferences preferences =
                context.getSharedPreferences (PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (preferences == null) {
            return;

        }

        SharedPreferences.Editor editor = preferences.edit ();
        if (editor == null) {
            return;

        }

        editor.putBoolean (PREF_NOT_FOUND + fileName, true);
        editor.apply ();

    }

    /**
     * Starts AudioCacheSaver as a foreground service for the named map; a null or empty name or a
     * null map does nothing, and a second request for the file already being saved is dropped
     * until the saver receiver resets savingFile. For example, two quick saves of the same name
     * start one saver.
     */
    private void startSaver (final String fileName,
                                            final AudioCacheMap map) {
        if ((fileName != null) && (fileName.length () > 0) && (map != null)) {
            if (!fileName.equals (savingFile)) {
                Intent saverIntent = new Intent (this, AudioCacheSaver.class);

                // The saver intent carries only the file name, so the map has to be registered
                // under that name before the service starts.
                putCacheMap (fileName, map);
                saverIntent.putExtra ("com.example.player" +
                        ".extra.FILENAME", fileName);
                savingFile = fileName;
                ContextCompat.startForegroundService (this,
                        saverIntent);

            }

        }

    }

    /**
     * Saves the live map under the given name, which can differ from currentFile when SAVE_CACHE
     * names a file explicitly.
     */
    final void saveCache (final String fileName) {
        startSaver (fileName, cache);

    }

    /**
     * This and the other item setters forward to the live map, whose statusListener turns status
     * changes into broadcasts; after onDestroy has nulled cache they do nothing.
     */
    public final void setItemSize (final String fileName, final int length) {
        if (cache != null) cache.setItemSize (fileName, length);

    }

    public final void setItemState (final String fileName,
                                        final int length,
                                        final CacheItem.Status status) {
        if (cache != null) cache.setItemState (fileName, length, status);

    }

    public final void setItemStatus (final String fileName,
                                        final CacheItem.Status status) {
        if (cache != null) cache.setItemStatus (fileName, status);

    }

    /**
     * Rebroadcasts a finished download with its source URI and local path; used both for results
     * applied to the live map and for AudioCacheUpdater SAVED results.
     */
    final void broadcastDownloaded (String fromUri, String toPath) {
        Intent downloadedIntent = new Intent ();

        downloadedIntent.setAction (
                "com.example.player" +
                ".AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra ("com.example.player" +
                ".extra.FROM_URI", fromUri);
        downloadedIntent.putExtra ("com.example.player" +
                ".extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast (downloadedIntent);

    }

    /**
     * Saves only when a status change happened after the last completed save. lastSaveTime is set
     * only when the saver reports SAVED.
     */
    private void saveIfChanged () {
        // The save always goes under currentFile, whatever cache file name the finished download
        // was tagged with.
        if (hasChanged ()) {
            startSaver (currentFile, cache);

        }

    }

    /**
     * Makes the named file's map the live cache. With no registered map, it creates and registers
     * an empty one and starts an asynchronous load; when the loader reports LOADED for the name
     * that is still current, the receiver calls this again and the registered map is found. With a
     * registered map, it attaches this service's listeners and, if merge is set, merges the
     * previous live map into it before adopting it.
     */
    final void switchCache (final String fileName,
                                        final boolean merge) {
        AudioCacheMap map = getCacheMap (fileName);

        if (map == null) {
            cache = new AudioCacheMap (getDefaultCacheSize (), deleteListener);
            // A fresh map gets the status listener here; the delete listener was already passed to
            // its constructor.
            cache.statusListener = statusListener;
            // Registered before the load starts, so a lookup by this name returns this map rather
            // than null.
            putCacheMap (fileName, cache);
            loadCache (fileName);

        } else {
            map.deleteCallback = deleteListener;
            map.statusListener = statusListener;

            // Merging is skipped when not requested, when there is no live map, or when the
            // registered map already is the live one, so a map is never merged into itself.
            if ((merge) && (cache != null) && (map != cache)) {
                map.merge (cache);

            }

            cache = map;

        }

        // Set last and on both paths, so downloads started while the load is still running are
        // already tagged with the new name.
        currentFile = fileName;

    }

    /**
     * Starts AudioCacheLoader with a plain startService, unlike the saver's foreground start; null
     * or empty names and a repeat request for the name already loading are ignored.
     */
    final void loadCache (final String fileName) {
        if ((fileName != null) && (fileName.length () > 0)) {
            if (!fileName.equals (loadingFile)) {
                Intent loaderIntent = new Intent (this, AudioCacheLoader.class);

                loaderIntent.putExtra ("com.example.player" +
                        ".extra.FILENAME", fileName);
                loadingFile = fileName;
                startService (loaderIntent);

                // Loading the pending name now fulfils the deferred request, so the saver receiver
                // will not start it a second time.
                if (fileName.equals (pendingFile)) pendingFile = "";

            }

        }

    }

    /**
     * Sends the DELETED event with the URI and the path of the removed file; used by
     * deleteListener and by deleteCache's callback.
     */
    final void broadcastDeleted (String fromUri, String toPath) {
        Intent deletedIntent = new Intent ();

        deletedIntent.setAction (
                "com.example.player" +
                ".AudioCache.broadcast.DELETED");
        deletedIntent.addCategory (Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra ("com.example.player" +
                ".extra.FROM_URI", fromUri);
        deletedIntent.putExtra ("com.example.player" +
                ".extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast (deletedIntent);

    }

    /**
     * Forwards to the live map; no-op after onDestroy.
     */
    public final void setItemCached (final String fileName,
                                            final boolean cached) {
        if (cache != null) cache.setItemCached (fileName, cached);

    }

    /**
     * Generic ERROR event with an empty FILE extra and no ERROR_MESSAGE, used for loader and saver
     * failures and for download errors that came without a message.
     */
    final void broadcastError () {
        Intent errorIntent = new Intent ();

        errorIntent.setAction (
                "com.example.player" +
                ".AudioCache.broadcast.ERROR");
        errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra ("com.example.player" +
                ".extra.FILE", "");
        localBroadcastManager.sendBroadcast (errorIntent);

    }

    /**
     * Same ERROR action as broadcastError, but with the message and the file name or URI it
     * concerns.
     */
    final void broadcastErrorMessage (final String fileName,
                                            final String errorMessage) {
        Intent errorIntent = new Intent ();

        errorIntent.setAction (
                "com.example.player" +
                ".AudioCache.broadcast.ERROR");
        errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra ("com.example.player" +
                ".extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra ("com.example.player" +
                ".extra.FILE", fileName);
        localBroadcastManager.sendBroadcast (errorIntent);

    }

    /**
     * Last path segment for the notification text. It looks for '/' first and only falls back to
     * '\\' when there is none; for example "/data/cache/a.mp3" gives "a.mp3", "dir\\b.ogg" gives
     * "b.ogg", a name with no separator is returned unchanged, and null gives "".
     */
    private static String getFileName (String filePath) {
        if (filePath == null) return "";

        int separatorIndex = filePath.lastIndexOf ('/');

        if (separatorIndex < 0) separatorIndex = filePath.lastIndexOf ('\\');

        if (separatorIndex >= 0) {
            filePath = filePath.substring (separatorIndex + 1);

        }

        return filePath;

    }

    /**
     * Source URIs with a download in flight; created on first add and set back to null whenever it
     * empties, so a null set also means nothing is downloading.
     */
    private Set <String> downloadingFiles;

    /**
     * Builds the notification once and reuses it, ongoing and alerting only once, on the
     * "audio_cache" channel that onCreate creates on Android O and later. Callers set content text
     * and progress on this shared builder, so those values carry over to the next notification
     * until overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder () {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder (
                    getApplicationContext (), "audio_cache")
                    .setContentTitle (
                            getString (R.string.status_downloading))
                    .setCategory (NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon (android.R.drawable.stat_sys_download)
                    .setTicker ("")
                    .setOnlyAlertOnce (true)
                    .setOngoing (true)
                    .setShowWhen (false);

        }

        return notificationBuilder;

    }

    /**
     * False for a null URI or when no download is tracked.
     */
    final boolean isDownloading (String fromUri) {
        return (downloadingFiles != null) && (fromUri != null) &&
                downloadingFiles.contains (fromUri);

    }

    /**
     * ArraySet collapses duplicates, so adding a URI both in download and on its DOWNLOADING
     * broadcast leaves one entry.
     */
    private void addDownloading (String fromUri) {
        if (downloadingFiles == null) {
            downloadingFiles = new ArraySet <> ();

        }

        downloadingFiles.add (fromUri);

    }
    
    /**
     * Returns true when the URI is already downloading, already cached with its file on disk
     * (marked READY and announced as ALREADY_IN_CACHE), or newly queued. Returns false for a null
     * or empty URI, when there is no live map, or when no network is available. A cache entry
     * whose file is gone falls through and is downloaded again.
     */
    public final boolean download (final String fromUri,
                                   boolean overwrite,
                                   final boolean autoplay,
                                   final PendingIntent taskIntent) {
        // Checked first so a repeated request neither starts a second downloader nor raises
        // activeDownloads twice.
        if (isDownloading(fromUri)) return true;

        if ((cache != null) && (fromUri != null) && (fromUri.length () > 0)) {
            // With overwrite set, this whole shortcut is skipped and the download always starts.
            if (!overwrite && cache.isInCache (fromUri)) {
                String filePath = cache.getFilePath (fromUri);

                if (new File (filePath).exists ()) {
                    cache.setItemStatus (fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache (fromUri, filePath);
                    return true;

                }

            }

            // Without network the call returns false and leaves the item's status unchanged.
            if (NetworkChecker.isAvailable ()) {
                cache.setItemStatus (fromUri, CacheItem.Status.QUEUED);
                // mkdirs reports false when the directory already exists; the result is not needed
                // here.
                new File (cache.getCacheDirectory ()).mkdirs ();

                // The map chooses the local path and stores it before the intent is built, so
                // TO_PATH reads the stored value back.
                String toPath = cache.createFilePath (fromUri);

                cache.setFilePath (fromUri, toPath);

                Intent downloaderIntent = new Intent (this, FileDownloader.class);

                downloaderIntent.putExtra ("com.example.player" +
                        ".extra.FROM_URI", fromUri);
                downloaderIntent.putExtra ("com.example.player" +
                        ".extra.TO_PATH", cache.getFilePath (fromUri));
                downloaderIntent.putExtra ("com.example.player" +
                        ".extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra ("com.example.player" +
                        ".extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is live now; the downloader receiver
                // compares this to currentFile to decide whether to apply the result to the live
                // map or forward it to AudioCacheUpdater.
                downloaderIntent.putExtra ("com.example.player" +
                        ".extra.AUDIO_CACHE_FILENAME", currentFile);
                // Request time in milliseconds, sent along with the other extras.
                downloaderIntent.putExtra ("com.example.player" +
                        ".extra.TIMESTAMP",
                        System.currentTimeMillis ());

                if (taskIntent != null) {
                    downloaderIntent.putExtra (
                            "com.example.player" +
                                    ".extra.AUTOPLAY_INTENT",
                            taskIntent);

                }

                // With overwrite set, the downloader fetches the file again even if it exists.
                downloaderIntent.putExtra ("com.example.player" +
                        ".extra.OVERWRITE", overwrite);

                ArrayList <String> unacceptableMimeTypes = new ArrayList <> ();

                unacceptableMimeTypes.add ("text/html");
                downloaderIntent.putStringArrayListExtra (
                        "com.example.player" +
                        ".extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                // The downloader is started before the service enters the foreground, and each
                // queued download re-enters the foreground with the shared notification.
                startService (downloaderIntent);
                // activeDownloads is raised only for a queued download, whose completion broadcast
                // lowers it again.
                startForegroundNotification (getNotificationBuilder ()
                        .setContentText ("")
                        .build ());
                // Recorded last, after the downloader has been started.
                addDownloading (fromUri);
                return true;

            }

        }

        return false;

    }
    
    /**
     * Plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadFile (String fromUri) {
        return download (fromUri, false, false, null);

    }
    
    /**
     * Empty string when there is no live map.
     */
    public final String getCacheDirectory () {
        return (cache != null ? cache.getCacheDirectory () : "");

    }

    /**
     * Returns true once the request is accepted, meaning a live map exists, the URI is non-empty,
     * the network is available and the item is in the cache. When the file exists it is deleted
     * asynchronously; when it is missing the item is marked directly; when the stored path is
     * empty nothing changes, yet true is still returned.
     */
    public final boolean deleteCache (final String fromUri) {
        if ((cache != null) && (fromUri != null) && (fromUri.length () > 0) &&
                NetworkChecker.isAvailable () && cache.isInCache (fromUri)) {
            final String filePath = cache.getFilePath (fromUri);

            if ((filePath != null) && (filePath.length () > 0)) {
                if (new File (filePath).exists ()) {
                    new FileDeleteTask (
                            new FileDeleteTask.DeleteResultCallback () {


                                @Override
                                public final void onDeleteResult (
                                        final boolean success) {
                                    if (success) {
                                        // The callback runs later and uses the cache field as it
                                        // is at that moment; on success the item becomes uncached
                                        // and READY and a DELETED event is sent.
                                        cache.setItemCached (fromUri, false);
                                        cache.setItemStatus (fromUri,
                                                CacheItem.Status.READY);
                                        broadcastDeleted (fromUri, filePath);

                                    } else {
                                        broadcastErrorMessage (
                                                fromUri,
                                                getString (
                                                        R.string.unable_to_delete_file,
                                                        filePath));

                                    }

                                }

                            }).execute (filePath);

                } else {
                    // The file is already gone, so the item is marked uncached and READY without a
                    // DELETED broadcast.
                    cache.setItemCached (fromUri, false);
                    cache.setItemStatus (fromUri, CacheItem.Status.READY);

                }

            }

            return true;

        }

        return false;

    }

    /**
     * Sent when download finds a cached item whose file still exists, instead of starting a
     * download.
     */
    private void broadcastAlreadyInCache (final String fromUri, final String toPath) {
        Intent alreadyInCacheIntent = new Intent ();

        alreadyInCacheIntent.setAction (
                "com.example.player" +
                ".AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCacheIntent.addCategory (Intent.CATEGORY_DEFAULT);
        alreadyInCacheIntent.putExtra (
                "com.example.player" + ".extra.FROM_URI", fromUri);
        alreadyInCacheIntent.putExtra (
                "com.example.player" + ".extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast (alreadyInCacheIntent);

    }

    /**
     * Returns the CacheItem.empty() placeholder rather than null when there is no live map.
     */
    public final CacheItem getCacheItem (final String fromUri) {
        return (cache != null ? cache.getItem (fromUri) : CacheItem.empty ());

    }

    /**
     * False when there is no live map.
     */
    public final boolean hasItem (final String fromUri) {
        return (cache != null ? cache.hasItem (fromUri) : false);

    }

    /**
     * False when there is no live map.
     */
    public final boolean isInCache (final String fileName) {
        return (cache != null ? cache.isInCache (fileName) : false);

    }

    /**
     * Empty string when there is no live map.
     */
    public final String getFilePath (final String fromUri) {
        return (cache != null ? cache.getFilePath (fromUri) : "");

    }

    /**
     * Empty string when there is no live map.
     */
    public final String getPartialPath (final String fileName) {
        return (cache != null ? cache.getPartialPath (fileName) : "");

    }

    /**
     * LOADED event with the file name; sent only after a loaded map has been adopted or merged
     * into the live cache.
     */
    final void broadcastLoaded (String fileName) {
        Intent loadedIntent = new Intent ();

        loadedIntent.setAction (
                "com.example.player" +
                ".AudioCache.broadcast.LOADED");
        loadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra ("com.example.player" +
                ".extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast (loadedIntent);

    }

    /**
     * Shared by the saver and loader receivers; the event carries only the file name, not which
     * operation was cancelled.
     */
    final void broadcastCancelled (String fileName) {
        Intent cancelledIntent = new Intent ();

        cancelledIntent.setAction (
                "com.example.player" +
                ".AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory (Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra ("com.example.player" + ".extra.FILENAME",
                fileName);
        localBroadcastManager.sendBroadcast (cancelledIntent);

    }

    /**
     * Handles AudioCacheSaver results and ignores any whose FILENAME is not savingFile. Each of
     * SAVED, CANCELLED and ERROR resets savingFile so startSaver can run again, and then starts a
     * pending load if one is waiting; only SAVED updates lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();

            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals (action)) {
                String fileName = intent.getStringExtra (
                    "com.example.player.extra.FILENAME");

                if ((fileName != null) && fileName.equals (savingFile)) {
                    // This stamp makes hasChanged false until the next status change.
                    lastSaveTime = System.currentTimeMillis ();

                    Intent saveCompletedIntent = new Intent ();

                    saveCompletedIntent.setAction (
                            "com.example.player" +
                                    ".AudioCache.broadcast.SAVED");
                    saveCompletedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    saveCompletedIntent.putExtra (
                            "com.example.player" +
                                    ".extra.FILENAME",
                            fileName);
                    localBroadcastManager.sendBroadcast (saveCompletedIntent);

                    // Reset after the SAVED event is sent, so a new save of the same name is
                    // accepted from here on.
                    savingFile = "";

                    // The deferred load starts only once the save has ended, whichever way it
                    // ended.
                    if ((pendingFile != null) && (pendingFile.length () > 0)) {
                        loadCache (pendingFile);
                        pendingFile = "";

                    }

                }

            } else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals (action)) {
                String fileName = intent.getStringExtra (
                    "com.example.player.extra.FILENAME");

                if ((fileName != null) && fileName.equals (savingFile)) {
                    broadcastCancelled (fileName);
                    savingFile = "";

                    if ((pendingFile != null) && (pendingFile.length () > 0)) {
                        loadCache (pendingFile);
                        pendingFile = "";

                    }

                }

            } else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals (action)) {
                String fileName = intent.getStringExtra (
                    "com.example.player.extra.FILENAME");

                if ((fileName != null) && fileName.equals (savingFile)) {
                    broadcastError ();
                    savingFile = "";

                    if ((pendingFile != null) && (pendingFile.length () > 0)) {
                        loadCache (pendingFile);
                        pendingFile = "";

                    }

                }

            }

        }

    }

    /**
     * Handles AudioCacheLoader results. A LOADED result is applied in one of three ways: merged
     * into the live cache when it carries MERGE_AND_DELETE, adopted via switchCache when it is for
     * currentFile, or dropped when it is for another name that was loading.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();

            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals (action)) {
                String fileName = intent.getStringExtra (
                        "com.example.player.extra.FILENAME");

                if ((fileName != null) && (fileName.length () > 0)) {
                    if (intent.getBooleanExtra (
                            "com.example.player.extra.MERGE_AND_DELETE",
                            false)) {
                        // merge the loaded map into the current cache and delete its file
                        boolean merged = false;

                        // A merge-and-delete result for the current file is ignored, and since
                        // merged stays false no LOADED event is sent for it.
                        if (!fileName.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(fileName);

                            if (map != null) {
                                map.deleteCallback = deleteListener;
                                map.statusListener = statusListener;

                                // The loaded map absorbs the previous live map's items, becomes
                                // live, and takes over currentFile's registry entry; the loaded
                                // file's own entry is removed below.
                                if ((map != cache) &&
                                        (cache != null)) {
                                    map.merge(cache);

                                }

                                cache = map;
                                putCacheMap(
                                        currentFile, cache);

                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the file is deleted asynchronously and the callback
                                // ignores the result.
                                final File deleteFile =
                                        getFileStreamPath(fileName);
                                final String deleteFilePath =
                                        deleteFile.getAbsolutePath();

                                if (deleteFile.exists()) {
                                    new FileDeleteTask(
                                            new FileDeleteTask.DeleteResultCallback() {

                                                @Override
                                                public final void onDeleteResult(
                                                        final boolean success) {
                                                }

                                            }).execute(deleteFilePath);

                                }

                                // Written whether or not the file existed on disk.
                                markNotFound(AudioCacheService.this, fileName);

                                if (cacheMaps != null) {
                                    cacheMaps.remove (fileName);

                                }

                                merged = true;

                            }

                        }

                        // The merged map is stamped as changed, so the next save-if-changed writes
                        // it out under currentFile.
                        if (merged) {
                            lastChangeTime =
                                    System.currentTimeMillis();
                            broadcastLoaded(fileName);

                        }

                    } else if (fileName.equals(currentFile)) {
                        // The loaded map is found in the registry, and merge true folds in items
                        // the live map gained while the load ran, such as statuses from downloads
                        // started in the meantime.
                        switchCache(fileName, true);

                        if (fileName.equals(pendingFile)) {
                            pendingFile = "";

                        }

                        // The adopted map counts as a change, so it will be saved even if no item
                        // status changes afterwards.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";

                    } else if (fileName.equals (loadingFile)) {
                        // A load of another file is not applied, but frees its name for later loads.
                        loadingFile = "";

                    }

                }

            } else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals (action)) {
                String fileName = intent.getStringExtra (
                    "com.example.player.extra.FILENAME");

                // Only a cancel for the file currently loading is reported and frees loadingFile.
                if ((fileName != null) && fileName.equals (loadingFile)) {
                    broadcastCancelled (fileName);
                    loadingFile = "";

                }

            } else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals (action)) {
                String fileName = intent.getStringExtra (
                    "com.example.player.extra.FILENAME");

                // For a merge-and-delete load the missing file is only recorded in preferences,
                // with no error and loadingFile left as is; otherwise, for the file currently
                // loading, a generic error is sent and loadingFile is reset.
                if (intent.getBooleanExtra (
                        "com.example.player.extra.MERGE_AND_DELETE",
                        false)) {
                    markNotFound (AudioCacheService.this, fileName);

                } else if ((fileName != null) && fileName.equals (loadingFile)) {
                    broadcastError ();
                    loadingFile = "";

                }

            } else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals (action)) {
                String fileName = intent.getStringExtra (
                    "com.example.player.extra.FILENAME");

                // Errors from merge-and-delete loads are not reported; other errors are reported
                // only for the file currently loading.
                if (!intent.getBooleanExtra (
                        "com.example.player.extra.MERGE_AND_DELETE",
                        false) && (fileName != null) &&
                            fileName.equals (loadingFile)) {
                    broadcastError ();
                    loadingFile = "";

                }

            }

        }

    }

    /**
     * Handles AudioCacheUpdater results, keyed by the KEY extra, for downloads the downloader
     * receiver forwarded because they belonged to a non-current cache file. SAVED fires the
     * autoplay intent if asked and always rebroadcasts DOWNLOADED; SAVED, CANCELLED and ERROR
     * release a download slot only when the URI is still tracked in downloadingFiles.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();

            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals (action)) {
                String fromUri = intent.getStringExtra (
                        "com.example.player.extra.KEY");

                if ((fromUri != null) && (fromUri.length () > 0)) {
                    String toPath = intent.getStringExtra (
                            "com.example.player.extra.PATH");

                    if (intent.getBooleanExtra (
                            "com.example.player.extra.AUTOPLAY",
                            false)) {
                        PendingIntent taskIntent =
                        intent.getParcelableExtra (
                                "com.example.player.extra.AUTOPLAY_INTENT");

                        if (taskIntent != null) {
                            try {
                                // If the autoplay target has been cancelled, the CanceledException
                                // is swallowed and nothing plays.
                                taskIntent.send ();

                            } catch (PendingIntent.CanceledException e) { }

                        }

                    }

                    if (isDownloading(fromUri)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);

                            if (downloadingFiles.isEmpty ()) {
                                downloadingFiles = null;

                            }

                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Clamped at zero; when the last tracked download ends, the map is saved
                        // if changed and the notification is removed along with foreground state.
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged ();
                            stopForeground (true);

                        }

                    } else {
                        // An untracked URI still gets its DOWNLOADED event, but the counter is
                        // left alone.
                        broadcastDownloaded(fromUri, toPath);

                    }

                }

            } else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals (action)) {
                // Cancels produce no AudioCache event here, only the set and counter bookkeeping.
                String fromUri = intent.getStringExtra (
                        "com.example.player.extra.KEY");

                if ((fromUri != null) && (fromUri.length () > 0)) {
                    if (isDownloading(fromUri)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);

                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;

                            }

                        }

                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);

                        }

                    }

                }

            } else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals (action)) {
                // Errors produce no AudioCache event here, only the set and counter bookkeeping.
                String fromUri = intent.getStringExtra (
                        "com.example.player.extra.KEY");

                if ((fromUri != null) && (fromUri.length () > 0)) {
                    if (isDownloading(fromUri)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);

                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;

                            }

                        }

                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);

                        }

                    }

                }

            }

        }

    }

    /**
     * Handles FileDownloader broadcasts. A result is applied to the live map when its download was
     * tagged with currentFile or when the live map already holds the URI; it then updates item
     * status, downloadingFiles, activeDownloads and the notification. A finished download that
     * matches neither test is forwarded to AudioCacheUpdater instead.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            String fileName = intent.getStringExtra (
                    "com.example.player" +
                            ".extra.AUDIO_CACHE_FILENAME");
            // Computed once per broadcast, before dispatching on the action; a null tag never
            // counts as current.
            boolean forCurrentCache = ((fileName != null) &&
                    fileName.equals (currentFile));

            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals (action)) {
                String fromUri = intent.getStringExtra (
                        "com.example.player.extra.FROM_URI");

                // Marks the item DOWNLOADING and tracks the URI even if the download was started
                // elsewhere; unlike download, this branch does not raise activeDownloads.
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (forCurrentCache || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra (
                            "com.example.player.extra.TO_PATH");

                    cache.setItemStatus (fromUri, CacheItem.Status.DOWNLOADING);
                    addDownloading (fromUri);

                    Intent downloadingIntent = new Intent ();

                    downloadingIntent.setAction (
                            "com.example.player" +
                            ".AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra ("com.example.player" +
                            ".extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra ("com.example.player" +
                            ".extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast (downloadingIntent);

                }

            }

            // A separate if, not else-if, but the action strings differ, so at most one branch
            // runs.
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals (action)) {
                String fromUri = intent.getStringExtra (
                        "com.example.player.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length () > 0)) {
                    // Becomes 1 when this result frees a counted download slot.
                    int activeDownloadsOffset = 0;

                    if (forCurrentCache || cache.hasItem (fromUri)) {
                        String toPath = intent.getStringExtra (
                                "com.example.player.extra.TO_PATH");

                        // Marks the item cached, then sets the DOWNLOADED status, which fires
                        // statusListener and stamps lastChangeTime, so the save at zero active
                        // downloads includes it.
                        cache.setItemCached (fromUri, true);
                        cache.setItemStatus (fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra (
                                "com.example.player.extra.AUTOPLAY",
                                false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra (
                                    "com.example.player.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send ();

                                } catch (PendingIntent.CanceledException e) {
                                }

                            }

                        }

                        // A slot is freed when the download was tagged current or is tracked. For
                        // example, with two queued downloads activeDownloads is 2; the first
                        // finishing leaves 1 and keeps the notification, the second brings it to
                        // 0, saves and leaves the foreground.
                        if (forCurrentCache || isDownloading (fromUri)) {
                            activeDownloadsOffset = 1;

                        }

                        // The URI is removed from tracking whether or not a slot was freed.
                        if (downloadingFiles != null) {
                            downloadingFiles.remove (fromUri);

                            if (downloadingFiles.isEmpty ()) {
                                downloadingFiles = null;

                            }

                        }

                        broadcastDownloaded (fromUri, toPath);

                        if (activeDownloadsOffset == 1) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged ();
                                stopForeground (true);

                            }

                        }

                    } else {
                        // Runs only when the result was not applied above: the live cache does not
                        // hold the URI and the download was started under a different cache file
                        // name. A null fileName never satisfies the checks below, so nothing is
                        // forwarded.
                        final String toPath =
                                intent.getStringExtra (
                                        "com.example.player.extra.TO_PATH");

                        // A non-empty cache file name and local path are both needed; the
                        // forwarded request runs AudioCacheUpdater as a foreground service, and
                        // AudioCacheUpdaterReceiver handles that service's broadcasts by the same
                        // KEY.
                        if ((fileName != null) && !fileName.isEmpty ()) {
                            if ((toPath != null) && !toPath.isEmpty ()) {
                                Intent setDownloadedIntent =
                                        new Intent (
                                                "com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                null,
                                                getApplicationContext (),
                                                AudioCacheUpdater.class);

                                // The original extras are copied first, so the explicit values put
                                // afterwards win on any key clash.
                                setDownloadedIntent.putExtras (
                                        intent.getExtras ());
                                setDownloadedIntent.putExtra (
                                        "com.example.player.extra.AUDIO_CACHE_FILENAME",
                                        fileName);
                                setDownloadedIntent.putExtra (
                                        "com.example.player.extra.KEY",
                                        fromUri);
                                setDownloadedIntent.putExtra (
                                        "com.example.player.extra.PATH",
                                        toPath);
                                ContextCompat.startForegroundService (
                                        AudioCacheService.this,
                                        setDownloadedIntent);

                            }

                        }

                    }

                }

            } else if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals (action)) {
                String fromUri = intent.getStringExtra (
                        "com.example.player.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length () > 0) &&
                        (forCurrentCache || cache.hasItem (fromUri))) {
                    // Missing extras default to 0. The (int) casts keep only the low 32 bits, so
                    // byte counts above 2,147,483,647 do not map directly onto the progress bar.
                    long progressBytes = intent.getLongExtra (
                            "com.example.player.extra.PROGRESS_BYTES",
                            0L);
                    long totalBytes = intent.getLongExtra (
                            "com.example.player.extra.TOTAL_BYTES",
                            0L);
                    String toPath = intent.getStringExtra (
                            "com.example.player.extra.TO_PATH");
                    String displayPath = getFileName (toPath);
                    Notification notification =
                            getNotificationBuilder ()
                                    .setContentText (displayPath)
                                    .setProgress ((int) totalBytes, (int) progressBytes, false)
                                    .build ();

                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify (R.id.audio_download_notification,
                                                notification);

                }

            } else if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals (action)) {
                String fromUri = intent.getStringExtra (
                        "com.example.player.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length () > 0)) {
                    if (forCurrentCache || cache.hasItem (fromUri)) {
                        // CANCELLED sets the item status and frees the slot when the download was
                        // tagged current or is tracked; no AudioCache event is sent.
                        cache.setItemStatus (fromUri, CacheItem.Status.CANCELLED);

                        if (forCurrentCache || isDownloading(fromUri)) {
                            if (downloadingFiles != null) {
                                downloadingFiles.remove(fromUri);

                                if (downloadingFiles.isEmpty()) {
                                    downloadingFiles = null;

                                }

                            }

                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged ();
                                stopForeground (true);

                            }

                        }

                    }

                }

            } else if ("com.example.player.FileDownloader.broadcast.ERROR".equals (action)) {
                String fromUri = intent.getStringExtra (
                        "com.example.player.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length () > 0)) {
                    if (forCurrentCache || cache.hasItem (fromUri)) {
                        // ERROR marks the item failed and sends the downloader's message when
                        // there is one, otherwise the generic error.
                        cache.setItemStatus (fromUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra (
                                "com.example.player.extra.ERROR_MESSAGE");

                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastErrorMessage (fromUri, errorMessage);

                        } else {
                            broadcastError ();

                        }

                        if (forCurrentCache || isDownloading(fromUri)) {
                            if (downloadingFiles != null) {
                                downloadingFiles.remove(fromUri);

                                if (downloadingFiles.isEmpty()) {
                                    downloadingFiles = null;

                                }

                            }

                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged ();
                                stopForeground (true);

                            }

                        }

                    }

                }

            }

        }

    }

    @Override
    public IBinder onBind (Intent intent) {
        // Binding returns a ServiceBinder wrapping this service, through which clients call the
        // CacheManager methods directly.
        return new ServiceBinder <> (this);

    }

    @Override
    public void onCreate () {
        // LocalBroadcastManager and the notification manager are set up first, because every
        // receiver and broadcast method below relies on them; NetworkChecker receives the
        // application context here for its availability checks.
        super.onCreate ();

        IntentFilter filter;

        localBroadcastManager = LocalBroadcastManager.getInstance (this);
        NetworkChecker.context = getApplicationContext ();
        notificationManager = ((NotificationManager) getSystemService (
                NOTIFICATION_SERVICE));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = getString (R.string.audio_manager_notification_channel);
            // IMPORTANCE_LOW with secret lock-screen visibility, no badge, no lights and no
            // vibration keeps download notifications quiet.
            NotificationChannel mChannel = new NotificationChannel (
                    "audio_cache", name, NotificationManager.IMPORTANCE_LOW);

            mChannel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge (false);
            mChannel.enableLights (false);
            mChannel.enableVibration (false);

            // Register the channel with the system
            notificationManager.createNotificationChannel (mChannel);

        }

        // A missing map, or the shared AudioCacheMap.EMPTY instance, is replaced with a fresh map
        // before the status listener is attached.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap (getDefaultCacheSize (), deleteListener);

        }

        cache.statusListener = statusListener;

        // Each receiver is registered once, guarded by its null field, and onDestroy unregisters
        // it again.
        if (downloaderReceiver == null) {
            filter = new IntentFilter (
                    "com.example.player" +
                            ".FileDownloader.broadcast.DOWNLOADED");
            filter.addAction ("com.example.player" +
                    ".FileDownloader.broadcast.DOWNLOADING");
            filter.addAction ("com.example.player" +
                    ".FileDownloader.broadcast.PROGRESS");
            filter.addAction ("com.example.player" +
                    ".FileDownloader.broadcast.CANCELLED");
            filter.addAction ("com.example.player" +
                    ".FileDownloader.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver ();
            localBroadcastManager.registerReceiver (downloaderReceiver, filter);

        }

        if (saverReceiver == null) {
            filter = new IntentFilter ("com.example.player.AudioCacheSaver.broadcast.SAVED");
            filter.addAction ("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction ("com.example.player.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver ();
            localBroadcastManager.registerReceiver (saverReceiver, filter);
            // Resetting savingFile here lets the first startSaver of any name proceed.
            savingFile = "";

        }

        if (loaderReceiver == null) {
            filter = new IntentFilter ("com.example.player.AudioCacheLoader.broadcast.LOADED");
            filter.addAction ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction ("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction ("com.example.player.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver ();
            localBroadcastManager.registerReceiver (loaderReceiver, filter);
            // Resetting loadingFile here lets the first loadCache of any name proceed.
            loadingFile = "";

        }

        if (updaterReceiver == null) {
            filter = new IntentFilter (
                    "com.example.player.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction ("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver ();
            localBroadcastManager.registerReceiver (updaterReceiver, filter);

        }

    }

    /**
     * A strict comparison: for example lastChangeTime 1000 and lastSaveTime 1000 means no save is
     * due, and 1001 against 1000 means one is.
     */
    private boolean hasChanged () {
        return (lastChangeTime > lastSaveTime);

    }

    /**
     * The receivers are unregistered first so no further results change state during teardown;
     * then a pending save is started under currentFile and the live map's listeners are detached,
     * because the map may still be held in the static registry after this service is gone.
     */
    @Override
    public void onDestroy () {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver (downloaderReceiver);
            downloaderReceiver = null;

        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver (saverReceiver);
            saverReceiver = null;
            savingFile = "";

        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver (loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";

        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver (updaterReceiver);
            updaterReceiver = null;

        }

        // savingFile was reset to "" just above, so the name check in startSaver passes; this
        // service no longer receives the saver's result.
        saveIfChanged ();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;

        }

        // After this, the item setters and getters fall back to their no-map results.
        cache = null;
        super.onDestroy ();

    }

    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, for later bindings.
        return true;

    }

    @Override
    public void onLowMemory () {
        super.onLowMemory ();

    }

    @Override
    public void onTaskRemoved (Intent rootIntent) {
        super.onTaskRemoved (rootIntent);

    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Dispatches on the intent action; START and SET_ITEM only keep the service started, and
        // unrecognised actions do nothing.
        switch (intent.getAction ()) {
            case "com.example.player.AudioCache.action.START":
                break;

            case "com.example.player.AudioCache.action.SAVE_CACHE":
                String fileToSave;

                // Without a FILENAME extra, currentFile is used; if that is empty too, the null or
                // empty name reaches startSaver, which ignores it.
                if (((fileToSave = intent.getStringExtra ("com.example.player.extra.FILENAME")) ==
                            null) || (fileToSave.length () == 0)) {
                    if ((currentFile != null) && (currentFile.length () > 0)) {
                        fileToSave = currentFile;

                    }

                }

                // When ONLY_IF_CHANGED is absent or false the save always runs; when it is true,
                // only if hasChanged.
                if (!intent.getBooleanExtra ("com.example.player.extra.ONLY_IF_CHANGED",
                        false) || hasChanged ()) {
                    saveCache (fileToSave);

                }

                break;

            case "com.example.player.AudioCache.action.LOAD_CACHE":
                String fileToLoad;

                if (((fileToLoad = intent.getStringExtra ("com.example.player.extra.FILENAME")) ==
                            null) || (fileToLoad.length () == 0)) {
                    if ((currentFile != null) && (currentFile.length () > 0)) {
                        fileToLoad = currentFile;

                    }

                }

                // This only starts the loader. The live map changes when LOADED arrives, and only
                // if the name equals currentFile; a load of any other name just frees loadingFile.
                loadCache (fileToLoad);
                break;

            case "com.example.player.AudioCache.action.SET_ITEM":
                break;

            case "com.example.player.AudioCache.action.DOWNLOAD":
                String downloadKey = intent.getStringExtra ("com.example.player.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra ("com.example.player.extra.OVERWRITE",
                        false);

                boolean autoplay = intent.getBooleanExtra ("com.example.player.extra.AUTOPLAY",
                        false);
                PendingIntent autoplayIntent = intent.getParcelableExtra ("com.example.player.extra.AUTOPLAY_INTENT");

                // The boolean result is dropped, so a refused download produces no broadcast from
                // this path.
                download (downloadKey, overwrite, autoplay, autoplayIntent);
                break;

            case "com.example.player.AudioCache.action.DELETE":
                // The accepted-or-not result is dropped; an accepted delete reports through
                // DELETED or ERROR broadcasts.
                deleteCache (intent.getStringExtra ("com.example.player.extra.FROM_URI"));
                break;

        }

        // START_NOT_STICKY means the system will not recreate the service after killing it unless
        // new start intents arrive.
        return START_NOT_STICKY;

    }

}
