/*
 * Drives AudioCacheService with the intents the app sends and checks what it does. A Device
 * delivers those intents one at a time, and a ClipServer on this machine serves the clips. Results
 * are read from the local broadcasts the service sends, the files in its cache directory, its
 * cache items, its notification and its foreground state. The tests cover download with autoplay,
 * repeated and overwritten downloads, failures, a missing network, delete, saving and loading a
 * named cache, a cache switch while downloads are pending, and pushing out the least recently used
 * item.
 */
package com.ralvevo.umer0127;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The audio cache's jobs, each started as the app starts it, with clips fetched over HTTP. */
@RunWith (RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    // Extra keys and broadcast actions are these prefixes plus a suffix, e.g. X + "FROM_URI" and B
    // + "DOWNLOADED".
    private static final String X = "com.example.player.extra.";
    private static final String B = "com.example.player.AudioCache.broadcast.";
    // Every broadcast received, in arrival order; all and only search this list.
    private final List <Intent> broadcasts = new ArrayList <> ();
    private Device d;
    private AudioCacheService service;
    private NotificationManager notifications;

    @Before
    public void setUp () throws Exception {
        // Each AsyncTask runs on the calling thread, so background work happens inside a delivery.
        // Its results are posted to the main looper, which Device idles.
        ShadowPausedAsyncTask.overrideExecutor (Runnable::run);
        d = new Device ();
        IntentFilter filter = new IntentFilter ();

        for (String action : new String [] { "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "SAVED", "LOADED", "STATUS_CHANGE" }) {
            filter.addAction (B + action);
        }
        filter.addCategory (Intent.CATEGORY_DEFAULT);
        // Registered before the service is created, so broadcasts sent while it starts are caught
        // as well.
        LocalBroadcastManager.getInstance (d.app).registerReceiver (new BroadcastReceiver () {
            @Override
            public void onReceive (Context context, Intent intent) {
                broadcasts.add (intent);
            }
        }, filter);
        // Created through Device, so later deliveries reach this same instance and binds return
        // its binder.
        service = d.service (AudioCacheService.class);
        notifications = (NotificationManager) d.app.getSystemService (Context.NOTIFICATION_SERVICE);
    }

    private Intent download (final String uri) {
        return new Intent ("com.example.player.AudioCache.action.DOWNLOAD", null, d.app,
                AudioCacheService.class).putExtra (X + "FROM_URI", uri);
    }

    // Keeps arrival order and gives an empty list when nothing matches.
    private List <Intent> all (final String action) {
        List <Intent> found = new ArrayList <> ();

        for (Intent intent : broadcasts) {
            if (intent.getAction ().equals (action)) found.add (intent);
        }
        return found;
    }

    // Fails the test unless exactly one broadcast has this action, and names the action in the
    // failure message.
    private Intent only (final String action) {
        assertEquals (action, 1, all (action).size ());
        return all (action).get (0);
    }

    @Test
    public void downloadCachesFileShowsProgressAndAutoplays () throws Exception {
        try (ClipServer server = new ClipServer ()) {
            // Two clips, so the notification and the foreground state can be checked while the
            // second one still waits.
            String first = server.put ("/t1_first.wav", "audio/wav", new byte [3000]);
            String second = server.put ("/t1_second.wav", "audio/wav", new byte [10]);
            // This PendingIntent goes to the cache with autoplay on. Once the clip is cached it
            // must start SoundboardService with the action "autoplay".
            PendingIntent autoplay = PendingIntent.getService (d.app, 0, new Intent ("autoplay")
                    .setClassName (d.app, SoundboardService.class.getName ()),
                    PendingIntent.FLAG_IMMUTABLE);
            // A client's view of the service through its binder, as a bound component would get
            // it.
            @SuppressWarnings ("unchecked")
            AudioCacheService bound =
                    ((ServiceBinder <AudioCacheService>) service.onBind (new Intent ())).getService ();

            d.deliver (download (first).putExtra (X + "AUTOPLAY", true)
                    .putExtra (X + "AUTOPLAY_INTENT", autoplay));
            d.deliver (download (second));
            // Each DOWNLOAD delivery records a fetch start that Device has not run yet. Taking
            // them off by hand lets the first fetch finish while the second waits.
            Intent firstFetch = shadowOf (d.app).getNextStartedService ();
            Intent secondFetch = shadowOf (d.app).getNextStartedService ();

            d.deliver (firstFetch);

            String path = bound.getFilePath (first);
            Intent downloaded = only (B + "DOWNLOADED");
            List <String> statuses = new ArrayList <> ();

            assertTrue (bound.isInCache (first));
            assertEquals (CacheItem.Status.DOWNLOADED, bound.getCacheItem (first).status);
            // The cached file lies directly in the service's cache directory and holds all 3000
            // bytes served.
            assertEquals (new File (service.getCacheDirectory ()), new File (path).getParentFile ());
            assertEquals (3000, new File (path).length ());
            assertEquals (first, downloaded.getStringExtra (X + "FROM_URI"));
            assertEquals (path, downloaded.getStringExtra (X + "TO_PATH"));
            // Status broadcasts for both files arrive mixed together; only those naming the first
            // file are kept, in order.
            for (Intent intent : all (B + "STATUS_CHANGE")) {
                if (first.equals (intent.getStringExtra (X + "FILE"))) {
                    statuses.add (intent.getStringExtra (X + "STATUS"));
                }
            }
            assertEquals (Arrays.asList ("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
            // After the first fetch, the notification's text is the cached file's name.
            assertEquals (new File (path).getName (), shadowOf (notifications)
                    .getNotification (R.id.audio_download_notification)
                    .extras.getCharSequence (Notification.EXTRA_TEXT).toString ());
            assertTrue (path.endsWith ("t1_first.wav"));
            // The autoplay intent fires once the file is cached. Foreground stays on because the
            // second fetch is still pending.
            assertEquals ("autoplay", shadowOf (d.app).getNextStartedService ().getAction ());
            assertFalse (shadowOf (service).isForegroundStopped ());

            d.deliver (secondFetch);
            assertTrue (bound.isInCache (second));
            // With no fetch left, the service leaves the foreground and removes its notification.
            assertTrue (shadowOf (service).isForegroundStopped ());
            assertNull (shadowOf (notifications).getNotification (R.id.audio_download_notification));
        }
    }

    @Test
    public void cachedUriIsFetchedAgainOnlyWhenOverwritten () throws Exception {
        try (ClipServer server = new ClipServer ()) {
            String uri = server.put ("/t2.wav", "audio/wav", new byte [] { 1 });

            // run delivers the fetch and everything it starts, so the file is cached before the
            // second request.
            d.deliver (download (uri));
            d.run ();
            d.deliver (download (uri));
            d.run ();
            // The server counts every request, so 1 proves the second DOWNLOAD was answered from
            // the cache.
            assertEquals (1, server.requests.get ());
            assertEquals (service.getFilePath (uri),
                    only (B + "ALREADY_IN_CACHE").getStringExtra (X + "TO_PATH"));
            assertTrue (shadowOf (service).isForegroundStopped ());
            // A download answered from the cache leaves no notification behind.
            assertEquals (0, shadowOf (notifications).size ());

            // A new body at the same path. Without OVERWRITE the cached copy would be kept, as in
            // the lines above.
            server.put ("/t2.wav", "audio/wav", new byte [] { 2, 2 });
            d.deliver (download (uri).putExtra (X + "OVERWRITE", true));
            d.run ();
            assertEquals (2, server.requests.get ());
            assertArrayEquals (new byte [] { 2, 2 },
                    Files.readAllBytes (new File (service.getFilePath (uri)).toPath ()));
        }
    }

    @Test
    public void failedDownloadsReportErrors () throws Exception {
        try (ClipServer server = new ClipServer ()) {
            String gone;

            try (ClipServer closed = new ClipServer ()) {
                gone = closed.put ("/t3_gone.wav", "audio/wav", new byte [1]);
            }
            // Three ways to fail: a path never put (404), a 200 answer with an HTML content type,
            // and a port that no server listens on any more.
            String [] uris = { server.prefix () + "t3_missing.wav",
                    server.put ("/t3_page.wav", "text/html; charset=utf-8", new byte [1]), gone };

            for (String uri : uris) d.deliver (download (uri));
            d.run ();
            // Errors arrive in the order the downloads were delivered, so the i-th error belongs
            // to uris[i].
            assertEquals (3, all (B + "ERROR").size ());
            for (int i = 0; i < uris.length; i++) {
                Intent error = all (B + "ERROR").get (i);

                assertEquals (uris [i], error.getStringExtra (X + "FILE"));
                assertFalse (error.getStringExtra (X + "ERROR_MESSAGE").isEmpty ());
                assertEquals (CacheItem.Status.ERROR, service.getCacheItem (uris [i]).status);
                // Neither the final file nor the partial one survives a failure.
                assertFalse (new File (service.getFilePath (uris [i])).exists ());
                assertFalse (new File (service.getPartialPath (uris [i])).exists ());
            }
            assertTrue (shadowOf (service).isForegroundStopped ());
        }
    }

    @Test
    public void downloadWithoutNetworkQueuesNothing () {
        // No active network, so download must refuse at once.
        shadowOf ((ConnectivityManager) d.app.getSystemService (Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo (null);

        // false means nothing was queued: no fetch start is recorded and no foreground
        // notification is shown.
        assertFalse (service.download ("http://127.0.0.1/t4.wav", false, false, null));
        assertNull (shadowOf (d.app).getNextStartedService ());
        assertNull (shadowOf (service).getLastForegroundNotification ());
    }

    @Test
    public void deleteRemovesCachedFile () throws Exception {
        try (ClipServer server = new ClipServer ()) {
            String uri = server.put ("/t5.wav", "audio/wav", new byte [5]);

            d.deliver (download (uri));
            d.run ();
            String path = service.getFilePath (uri);

            // No run follows this delivery; the deletion and its broadcast are already done when
            // deliver returns.
            d.deliver (new Intent ("com.example.player.AudioCache.action.DELETE", null, d.app,
                    AudioCacheService.class).putExtra (X + "FROM_URI", uri));
            assertFalse (new File (path).exists ());
            assertFalse (service.isInCache (uri));
            // The item stays known to the cache but goes back to READY.
            assertEquals (CacheItem.Status.READY, service.getCacheItem (uri).status);
            assertEquals (uri, only (B + "DELETED").getStringExtra (X + "FROM_URI"));
            assertEquals (path, only (B + "DELETED").getStringExtra (X + "TO_PATH"));
        }
    }

    @Test
    public void savedCacheIsLoadedBack () throws Exception {
        String name = "t6_cache", uri = "http://127.0.0.1/t6.wav";

        service.switchCache (name, false);
        d.run ();
        only (B + "ERROR"); // its file is not there yet
        // Marks the URI cached and downloaded in the in-memory map without any download, so the
        // save has an entry to write.
        service.setItemCached (uri, true);
        service.setItemStatus (uri, CacheItem.Status.DOWNLOADED);
        d.deliver (new Intent ("com.example.player.AudioCache.action.SAVE_CACHE", null, d.app,
                AudioCacheService.class));
        d.run ();
        assertEquals (name, only (B + "SAVED").getStringExtra (X + "FILENAME"));
        assertTrue (d.app.getFileStreamPath (name).exists ());

        // Drops the in-memory map for this name, so switching back has to read the saved file.
        AudioCacheService.putCacheMap (name, null);
        // Switching away and then back starts a load of the saved file; its result arrives only
        // when run is called.
        service.switchCache ("t6_other", false);
        service.switchCache (name, false);
        // The load has not run yet; it happens when run delivers it.
        assertFalse (service.isInCache (uri));
        d.run ();
        assertEquals (name, only (B + "LOADED").getStringExtra (X + "FILENAME"));
        assertTrue (service.isInCache (uri));
        only (B + "ERROR"); // the load of "t6_other", left behind, reports nothing
    }

    @Test
    public void downloadEndingAfterSwitchIsWrittenToItsOwnCacheUnlessTheNewOneHoldsIt () throws Exception {
        try (ClipServer server = new ClipServer ()) {
            String uri = server.put ("/t7.wav", "audio/wav", new byte [7]);
            String held = server.put ("/t7_held.wav", "audio/wav", new byte [7]);
            // A second cache that already knows held, registered under its name before any switch.
            AudioCacheMap second = new AudioCacheMap (2, null);

            second.setItemStatus (held, CacheItem.Status.READY);
            AudioCacheService.putCacheMap ("t7_second", second);
            service.switchCache ("t7_first", false);
            d.run ();
            // Both downloads start while t7_first is current, and the switch comes before their
            // fetches run.
            d.deliver (download (uri));
            d.deliver (download (held));
            service.switchCache ("t7_second", false);
            d.run ();
            assertEquals (2, all (B + "DOWNLOADED").size ()); // one each
            // uri is written to t7_first's saved file, not to the current map. held goes into the
            // new cache, which already had an item for it.
            assertFalse (service.hasItem (uri));
            assertTrue (AudioCacheMap.read (d.app, "t7_first").isInCache (uri));
            assertTrue (service.isInCache (held));
            assertTrue (shadowOf (service).isForegroundStopped ());
        }
    }

    @Test
    public void fullCachePushesOutLeastRecentlyUsed () throws Exception {
        try (ClipServer server = new ClipServer ()) {
            String [] uris = new String [3];

            // A map made with 2 is registered first, so switchCache uses it instead of reading a
            // file. The third download here overflows it.
            AudioCacheService.putCacheMap ("t8_cache", new AudioCacheMap (2, null));
            service.switchCache ("t8_cache", false);
            for (int i = 0; i < uris.length; i++) {
                uris [i] = server.put ("/t8_" + i + ".wav", "audio/wav", new byte [8]);
            }
            d.deliver (download (uris [0]));
            d.deliver (download (uris [1]));
            d.run ();
            // The path is taken now because the pushed-out item is gone from the service
            // afterwards.
            String pushedOut = service.getFilePath (uris [1]);

            service.getCacheItem (uris [0]); // used again: uris [1] is now the least recent
            d.deliver (download (uris [2]));
            d.run ();
            // Pushing an item out sends DELETED with its URI and the path of the removed file.
            assertEquals (uris [1], only (B + "DELETED").getStringExtra (X + "FROM_URI"));
            assertEquals (pushedOut, only (B + "DELETED").getStringExtra (X + "TO_PATH"));
            assertFalse (new File (pushedOut).exists ());
            assertFalse (service.hasItem (uris [1]));
            assertTrue (service.isInCache (uris [0]) && service.isInCache (uris [2]));
        }
    }
}
