/*
 * Runs one download per request on the IntentService worker thread. Without OVERWRITE an existing
 * target counts as done at once. Otherwise it opens an HTTP connection, rejects error statuses and
 * listed MIME types, streams the body into a ".part" file while reporting progress, and renames it
 * over the target. Every broadcast goes through broadcast, so each one carries the request's
 * extras, and any IOException removes the partial file before ERROR is sent.
 */
package com.ralvevo.umer0127;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * IntentService that fetches FROM_URI over HTTP into TO_PATH + ".part" and then renames it to
 * TO_PATH. Its broadcasts carry all the request's extras: DOWNLOADING first, PROGRESS while
 * reading, DOWNLOADED at the end, or ERROR with ERROR_MESSAGE.
 */
public class FileDownloader extends IntentService {
    public FileDownloader () {
        super ("FileDownloader");

    }

    private void broadcast (final Intent request, final String action, final Intent result) {
        result.setAction ("com.example.player.FileDownloader.broadcast." + action);
        result.addCategory (Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver tell which download a broadcast is about,
        // for instance by FROM_URI or TO_PATH.
        result.putExtras (request.getExtras ());
        LocalBroadcastManager.getInstance (this).sendBroadcast (result);

    }

    private void broadcastError (final Intent request, final String errorMessage) {
        Intent errorIntent = new Intent ();

        errorIntent.putExtra ("com.example.player.extra.ERROR_MESSAGE", errorMessage);
        broadcast (request, "ERROR", errorIntent);

    }

    @Override
    protected void onHandleIntent (Intent intent) {
        String fromUri = intent.getStringExtra ("com.example.player.extra.FROM_URI");
        String toPath = intent.getStringExtra ("com.example.player.extra.TO_PATH");
        File toFile = new File (toPath);
        File partFile = new File (toPath + ".part");

        // In this case DOWNLOADING is never sent; DOWNLOADED comes straight away.
        if (!intent.getBooleanExtra ("com.example.player.extra.OVERWRITE", false) &&
                toFile.exists ()) {
            broadcast (intent, "DOWNLOADED", new Intent ());
            return;

        }

        broadcast (intent, "DOWNLOADING", new Intent ());

        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL (fromUri).openConnection ();
            connection.setRequestProperty ("Accept",
                    intent.getStringExtra ("com.example.player.extra.ACCEPT_HEADER"));

            int responseCode = connection.getResponseCode ();

            // Any 4xx or 5xx status ends the request with its code and message, before the body is
            // read.
            if (responseCode >= 400) {
                broadcastError (intent, "HTTP " + responseCode + " " +
                        connection.getResponseMessage ());
                return;

            }

            String contentType = connection.getContentType ();
            ArrayList <String> unacceptableMimeTypes = intent.getStringArrayListExtra (
                    "com.example.player.extra.UNACCEPTABLE_MIME_TYPES");

            if ((contentType != null) && (unacceptableMimeTypes != null) &&
                    unacceptableMimeTypes.contains (contentType.split (";") [0].trim ())) {
                broadcastError (intent, "Unacceptable content type " + contentType);
                return;

            }

            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long totalBytes = connection.getContentLength ();
            long progressBytes = 0;
            byte [] buffer = new byte [8192];
            InputStream in = connection.getInputStream ();
            OutputStream out = new FileOutputStream (partFile);

            try {
                for (int count; (count = in.read (buffer)) >= 0; ) {
                    out.write (buffer, 0, count);
                    progressBytes += count;

                    Intent progressIntent = new Intent ();

                    progressIntent.putExtra ("com.example.player.extra.PROGRESS_BYTES",
                            progressBytes);
                    progressIntent.putExtra ("com.example.player.extra.TOTAL_BYTES", totalBytes);
                    // One PROGRESS broadcast per read, each read being at most 8192 bytes.
                    broadcast (intent, "PROGRESS", progressIntent);

                }

            } finally {
                // Closing out flushes the ".part" file; it runs even when a read throws.
                out.close ();
                in.close ();

            }

            // The old target is deleted first, since renameTo may fail when the destination
            // exists.
            toFile.delete ();

            if (!partFile.renameTo (toFile)) {
                throw new IOException ("Unable to rename " + partFile + " to " + toPath);

            }

            broadcast (intent, "DOWNLOADED", new Intent ());

        } catch (IOException e) {
            // Rename failures land here too, and by then the old target has already been deleted.
            partFile.delete ();
            broadcastError (intent, e.toString ());

        } finally {
            // The connection is released on every path, including the early returns after an error
            // status or a rejected type.
            if (connection != null) connection.disconnect ();

        }

    }

}
