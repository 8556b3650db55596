/*
 * Robolectric tests that drive SoundboardService with its action intents and check the playback
 * state, the MediaPlayer, the foreground notification title and audio focus. setUp serves two
 * small clips from a local ClipServer, builds a Playlist that points at that server, makes it
 * current and gets the service from Device, and tearDown closes the server. ShadowMediaPlayer
 * reports every clip as one second long, so idling the main looper moves playback forward and,
 * after a second, past the end. Helpers deliver an action or a play request and then run any
 * services it started, read the notification title, and advance the looper.
 */
package com.ralvevo.umer0127;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** SoundboardService and its parent AudioService, driven by the soundboard's action intents. */
@RunWith (RobolectricTestRunner.class)
public class SoundboardServiceTest {
    // Each action is this prefix plus its name, so "PLAY" becomes
    // "com.ralvevo.umer0127.soundboard.action.PLAY".
    private static final String ACTION = "com.ralvevo.umer0127.soundboard.action.";
    private static final AudioService.PlaybackState PLAYING = AudioService.PlaybackState.Playing;
    private static final AudioService.PlaybackState PAUSED = AudioService.PlaybackState.Paused;
    private static final AudioService.PlaybackState STOPPED = AudioService.PlaybackState.Stopped;

    private final Device device = new Device ();
    // JUnit makes a new instance for each test, so each test gets its own server, playlist and
    // service.
    private ClipServer server;
    private Playlist playlist;
    private SoundboardService service;
    private AudioManager audioManager;

    @Before
    public void setUp () throws Exception {
        // The device knows every clip as a one-second sound.
        ShadowMediaPlayer.setMediaInfoProvider (source -> new ShadowMediaPlayer.MediaInfo (1000, 0));
        server = new ClipServer ();
        // The nanoTime suffix gives each test a new playlist id, and with it new file names, so no
        // file from an earlier test matches.
        playlist = new Playlist ("p" + System.nanoTime (), "Test");
        playlist.prefix = server.prefix ();
        for (String name : new String [] { "A", "B" }) {
            // For id "p42" and name "A" this is "p42A.wav", served at "/p42A.wav".
            String file = playlist.id + name + ".wav";

            server.put ("/" + file, "audio/wav", new byte [] { 1, 2, 3, 4 });
            playlist.tracks.add (new Playlist.Track (file, name, "", "audio/wav"));
        }
        // The playlist is made current before the service exists, so the service finds it when it
        // is created.
        PlaylistManager.setCurrentPlaylist (playlist);
        service = device.service (SoundboardService.class);
        audioManager = device.app.getSystemService (AudioManager.class);
    }

    @After
    public void tearDown () {
        server.close ();
    }

    private Intent intent (final String action) {
        // An explicit intent with no data, aimed at SoundboardService by class.
        return new Intent (ACTION + action, null, device.app, SoundboardService.class);
    }

    /** Sends action, then lets the device run every service it starts. */
    private void send (final String action) throws Exception {
        // deliver hands the intent to the service; run then lets any services that handling
        // started run too.
        device.deliver (intent (action));
        device.run ();
    }

    private void play (final int index) throws Exception {
        device.deliver (intent ("PLAY").putExtra ("com.ralvevo.umer0127.extra.TRACK_INDEX", index));
        device.run ();
    }

    private String notificationTitle () {
        Notification notification = shadowOf (service).getLastForegroundNotification ();

        // A null notification means the service is not in the foreground, and the title is then
        // null.
        return notification == null ? null :
                notification.extras.getCharSequence (Notification.EXTRA_TITLE).toString ();
    }

    private static void idleFor (final long millis) {
        shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofMillis (millis));
    }

    @Test
    public void playDownloadsAClipThenPlaysItAndACachedOneAtOnce () throws Exception {
        play (0);
        assertEquals (PLAYING, service.playbackState);
        assertTrue (service.player.isPlaying ());
        // The first play fetched the clip once from the server.
        assertEquals (1, server.requests.get ());
        assertEquals ("A (Playing)", notificationTitle ());
        assertEquals (AudioManager.AUDIOFOCUS_GAIN,
                shadowOf (audioManager).getLastAudioFocusRequest ().durationHint);
        assertEquals (AudioManager.STREAM_MUSIC, shadowOf (audioManager).getLastAudioFocusRequest ()
                .audioFocusRequest.getAudioAttributes ().getVolumeControlStream ());

        send ("STOP");
        // Delivered without run, yet the state is PLAYING at once and the request count stays at
        // 1: the clip already fetched is played without a second download.
        device.deliver (intent ("PLAY").putExtra ("com.ralvevo.umer0127.extra.TRACK_INDEX", 0));
        assertEquals (PLAYING, service.playbackState);
        assertEquals (1, server.requests.get ());
    }

    @Test
    public void deniedFocusLeavesTheClipStopped () throws Exception {
        // With focus refused, play leaves the state STOPPED and posts no foreground notification.
        shadowOf (audioManager).setNextFocusRequestResponse (AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        play (0);
        assertEquals (STOPPED, service.playbackState);
        assertFalse (service.player.isPlaying ());
        assertNull (notificationTitle ());
    }

    @Test
    public void pauseAndPauseIfPlayingPausePlayIfPausedResumes () throws Exception {
        play (0);
        send ("PAUSE");
        assertEquals (PAUSED, service.playbackState);
        assertFalse (service.player.isPlaying ());
        send ("PLAY_IF_PAUSED");
        assertEquals (PLAYING, service.playbackState);
        assertTrue (service.player.isPlaying ());
        send ("PAUSE_IF_PLAYING");
        assertEquals (PAUSED, service.playbackState);

        // Once stopped, PAUSE has nothing to pause and PLAY_IF_PAUSED resumes only from PAUSED, so
        // the state stays STOPPED.
        send ("STOP");
        send ("PAUSE");
        send ("PLAY_IF_PAUSED");
        assertEquals (STOPPED, service.playbackState);
        assertNull (notificationTitle ());
    }

    @Test
    public void playWhilePlayingRestartsTheClip () throws Exception {
        play (0);
        // 500 ms into the 1000 ms clip, so the position is at least 500 before PLAY restarts it at
        // 0.
        idleFor (500);
        assertTrue (service.player.getCurrentPosition () >= 500);
        play (0);
        assertEquals (PLAYING, service.playbackState);
        assertEquals (0, service.player.getCurrentPosition ());
    }

    @Test
    public void skipRewindAndStop () throws Exception {
        play (0);
        // SKIP moves from track A to track B, which shows in the notification title.
        send ("SKIP");
        assertEquals ("B (Playing)", notificationTitle ());
        assertEquals (PLAYING, service.playbackState);

        idleFor (500);
        // REWIND sets the position back to 0 after 500 ms and keeps the clip playing.
        send ("REWIND");
        assertEquals (0, service.player.getCurrentPosition ());
        assertTrue (service.player.isPlaying ());

        send ("STOP");
        assertEquals (STOPPED, service.playbackState);
        assertFalse (service.player.isPlaying ());
        assertEquals (AudioService.FocusState.NoFocus, service.focusState);
        // assertSame checks that the abandoned focus request is the same object the service keeps
        // in focusRequest.
        assertSame (service.focusRequest, shadowOf (audioManager).getLastAbandonedAudioFocusRequest ());
        assertNull (notificationTitle ());
    }

    @Test
    public void urlPlaysTheIntentsUrl () throws Exception {
        // put returns the URL at which the server serves the new clip.
        String url = server.put ("/" + playlist.id + "stream.wav", "audio/wav", new byte [] { 1 });

        device.deliver (intent ("URL").setData (Uri.parse (url)));
        assertEquals (PLAYING, service.playbackState);
        // The player's source must be the exact URL carried in the intent's data.
        assertEquals (DataSource.toDataSource (url), shadowOf (service.player).getDataSource ());
        assertEquals (url + " (Playing)", notificationTitle ());
    }

    @Test
    public void unpluggedHeadphonesAndLostFocusPause () throws Exception {
        play (0);
        device.app.sendBroadcast (new Intent (AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Idling lets the noisy broadcast reach the service, which pauses the clip.
        Device.idle ();
        assertEquals (PAUSED, service.playbackState);

        send ("PLAY_IF_PAUSED");
        // Calls the listener the service registered with its last focus request, as the system
        // would on a permanent loss of focus.
        shadowOf (audioManager).getLastAudioFocusRequest ().audioFocusRequest
                .getOnAudioFocusChangeListener ().onAudioFocusChange (AudioManager.AUDIOFOCUS_LOSS);
        assertEquals (PAUSED, service.playbackState);
        assertEquals (AudioService.FocusState.NoFocus, service.focusState);
    }

    @Test
    public void endedClipStopsAndNewPlaylistResetsPlayback () throws Exception {
        play (0);
        // 1500 ms runs past the end of the 1000 ms clip, so completion stops playback, drops focus
        // and removes the notification.
        idleFor (1500);
        assertEquals (STOPPED, service.playbackState);
        assertEquals (AudioService.FocusState.NoFocus, service.focusState);
        assertNull (notificationTitle ());

        play (0);
        assertEquals (PLAYING, service.playbackState);
        // The playlist is saved under its id so that the load intent for that id finds it; loading
        // it stops the clip that is playing.
        new Playlist.PlaylistLoader (playlist).save (device.app, playlist.id);
        device.deliver (PlaylistManager.createLoadIntent (device.app, playlist.id));
        assertEquals (STOPPED, service.playbackState);

        play (0);
        assertEquals (PLAYING, service.playbackState);
        // An expand request built from the app's clip resource arrays also leaves playback
        // STOPPED.
        device.deliver (new Intent (PlaylistManager.ACTION_EXPAND,
                null, device.app, PlaylistManager.class)
                .putExtra (PlaylistManager.EXTRA_FILENAME, "")
                .putExtra (PlaylistManager.EXTRA_FILES_RES_ID, R.array.clip_files)
                .putExtra (PlaylistManager.EXTRA_TITLES_RES_ID, R.array.clip_titles)
                .putExtra (PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.clip_descriptions)
                .putExtra (PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.clip_track_types));
        assertEquals (STOPPED, service.playbackState);
    }
}
