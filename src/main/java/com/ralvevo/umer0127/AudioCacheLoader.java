/*
 * Runs on the IntentService worker thread, one request at a time. It reads the saved cache map
 * named by FILENAME, hands it to AudioCacheService under that same name, and answers with a local
 * broadcast whose action tells the outcome. FILENAME and MERGE_AND_DELETE are echoed back so the
 * receiver can match the answer to its request.
 */
package com.ralvevo.umer0127;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the app-private cache file FILENAME into a new map, publishes it with
 * AudioCacheService.putCacheMap, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader () {
        super ("AudioCacheLoader");

    }

    @Override
    protected void onHandleIntent (Intent intent) {
        String fileName = intent.getStringExtra ("com.example.player.extra.FILENAME");
        Intent resultIntent = new Intent ();

        try {
            // putCacheMap is reached only after read returns, so a failed read publishes nothing
            // under that name.
            AudioCacheService.putCacheMap (fileName, AudioCacheMap.read (this, fileName));
            resultIntent.setAction ("com.example.player.AudioCacheLoader.broadcast.LOADED");

        } catch (FileNotFoundException e) {
            resultIntent.setAction ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");

        } catch (IOException e) {
            resultIntent.setAction ("com.example.player.AudioCacheLoader.broadcast.ERROR");

        }

        resultIntent.addCategory (Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra ("com.example.player.extra.FILENAME", fileName);
        resultIntent.putExtra ("com.example.player.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra ("com.example.player.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance (this).sendBroadcast (resultIntent);

    }

}
