package com.ralvevo.umer0127;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the cache map published under FILENAME to the app-private file of that
 * name, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The service uses ID 1 and AudioCacheUpdater uses 2, so each notification stays distinct.
     */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheSaver () {
        super ("AudioCacheSaver");

    }

    @Override
    public void onCreate () {
        super.onCreate ();
        // Started with startForegroundService, so it has to go to the foreground at once.
        startForeground (NOTIFICATION_ID, notification (this));

    }

    /** The plain notification the cache's background writers show while in the foreground. */
    static Notification notification (final Context context) {
        return new NotificationCompat.Builder (context, "audio_cache")
                .setSmallIcon (android.R.drawable.stat_notify_sync)
                .build ();

    }

    @Override
    protected void onHandleIntent (Intent intent) {
        String fileName = intent.getStringExtra ("com.example.player.extra.FILENAME");
        Intent resultIntent = new Intent ();

        try {
            // write holds the map's lock, so changes made by the service meanwhile wait until the
            // file is written.
            AudioCacheService.getCacheMap (fileName).write (this, fileName);
            resultIntent.setAction ("com.example.player.AudioCacheSaver.broadcast.SAVED");

        } catch (IOException e) {
            resultIntent.setAction ("com.example.player.AudioCacheSaver.broadcast.ERROR");

        }

        resultIntent.addCategory (Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra ("com.example.player.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance (this).sendBroadcast (resultIntent);

    }

}
