package com.ralvevo.umer0127;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that records a download finished after the cache switched away from its file:
 * action SET_DOWNLOADED marks KEY cached at PATH and DOWNLOADED in the map of the cache file
 * AUDIO_CACHE_FILENAME, writes that file, and broadcasts SAVED (with the request's extras, so KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT) or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater () {
        super ("AudioCacheUpdater");

    }

    @Override
    public void onCreate () {
        super.onCreate ();
        // Started with startForegroundService, so it has to go to the foreground at once.
        startForeground (NOTIFICATION_ID, AudioCacheSaver.notification (this));

    }

    @Override
    protected void onHandleIntent (Intent intent) {
        String fileName = intent.getStringExtra ("com.example.player.extra.AUDIO_CACHE_FILENAME");
        String fromUri = intent.getStringExtra ("com.example.player.extra.KEY");
        String toPath = intent.getStringExtra ("com.example.player.extra.PATH");
        // The published map is preferred, so the file matches what the service holds. Without one,
        // the file is read. If that fails, an empty map is used and the file is overwritten with
        // this single entry.
        AudioCacheMap map = AudioCacheService.getCacheMap (fileName);
        Intent resultIntent = new Intent ();

        if (map == null) {
            try {
                map = AudioCacheMap.read (this, fileName);

            } catch (IOException e) {
                map = new AudioCacheMap (AudioCacheService.getDefaultCacheSize (), null);

            }

        }

        // The status is set last, so a listener on a published map sees the item's path and cached
        // flag already set.
        map.setFilePath (fromUri, toPath);
        map.setItemCached (fromUri, true);
        map.setItemStatus (fromUri, CacheItem.Status.DOWNLOADED);

        try {
            map.write (this, fileName);
            resultIntent.setAction ("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            // All request extras are copied, including AUDIO_CACHE_FILENAME.
            resultIntent.putExtras (intent.getExtras ());

        } catch (IOException e) {
            resultIntent.setAction ("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            resultIntent.putExtra ("com.example.player.extra.KEY", fromUri);

        }

        resultIntent.addCategory (Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance (this).sendBroadcast (resultIntent);

    }

}
