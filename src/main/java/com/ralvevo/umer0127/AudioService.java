/*
 * Plays tracks of PlaylistManager's current playlist through a PlayerControl, fetching each file
 * through an AudioCacheService it binds to in onCreate. play maps a track index to a URI and to
 * the per-playlist cache file, switches the cache when needed, and then either hands the cached
 * file to setSource or asks the cache to download it with a PendingIntent that sends PLAY again.
 * playbackState goes to Preparing in setSource, between Playing and Paused in playIfPaused and
 * pause, and back to Stopped in stop, onCompletion and onError. The static running field lets the
 * playlist hooks reach the live instance from another thread.
 */
package com.ralvevo.umer0127;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * A foreground service playing the current playlist's tracks from the audio cache (or a URL
 * straight from the network); subclasses choose the focus, the stream and the actions.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Only Playing and Paused give the player a position worth reporting or seeking; stop, rewind
     * and pause test for them.
     */
    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { NoFocus, Focused }

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    // The running instance, for the playlist hooks called from the PlaylistManager's thread.
    private static volatile AudioService running;

    /**
     * Package-private so AudioFocusHelper can write focusState on a loss and startPlayback can
     * read it right after requestFocus.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    PlayerControl player;
    AudioFocusHelper focusHelper;

    private AudioCacheService cacheService;
    /**
     * Holds only the latest PLAY received before the connection; an earlier one is overwritten.
     */
    private Intent pendingPlay;
    /**
     * -1 marks no playlist track, as after playUrl; skip then asks for index 0, since -1 + 1 = 0.
     */
    private int trackIndex = -1;
    private String source;
    private String trackTitle = "";

    private final ServiceConnection connection = new ServiceConnection () {
        @Override
        @SuppressWarnings ("unchecked")
        public void onServiceConnected (final ComponentName name, final IBinder binder) {
            cacheService = ((ServiceBinder <AudioCacheService>) binder).getService ();

            // A PLAY that came before the connection is played now.
            if (pendingPlay != null) {
                // Cleared before play so the queued intent is played once.
                Intent intent = pendingPlay;

                pendingPlay = null;
                play (intent);

            }

        }

        @Override
        public void onServiceDisconnected (final ComponentName name) {
            // Until the next connection, play goes back to keeping its intent in pendingPlay.
            cacheService = null;

        }

    };

    abstract int getFocusType ();

    abstract int getStreamType ();

    abstract void requestFocus ();

    abstract void releaseFocus ();

    abstract AudioFocusRequest getFocusRequest ();

    protected abstract void onSourceChanged (String name);

    protected abstract void onTrackProgress (String name, long position);

    protected abstract void onPlaybackStopped ();

    protected abstract void onPlaybackReset ();

    protected abstract void onPlaybackPaused ();

    protected abstract void onPlaybackComplete ();

    public abstract String getPlayAction ();

    public abstract String getPauseAction ();

    public abstract String getStopAction ();

    public abstract String getSkipAction ();

    public abstract String getRewindAction ();

    /**
     * The playlist argument is not used; any load resets playback.
     */
    static void onPlaylistLoaded (final Playlist playlist) {
        resetPlayback ();

    }

    static void onPlaylistExpanded (final Playlist playlist) {
        resetPlayback ();

    }

    /** Track indices name the old playlist's tracks, so playback stops, on the main thread. */
    private static void resetPlayback () {
        // running is read once into a local, so a concurrent onDestroy clearing it cannot slip
        // between the null check and the post.
        final AudioService service = running;

        if (service != null) {
            // stop resets the player and leaves the foreground, so it is posted to the main thread
            // rather than run on the caller's.
            new Handler (Looper.getMainLooper ()).post (() -> {
                service.stop ();
                service.onPlaybackReset ();
            });

        }

    }

    private Intent playIntent (final int index) {
        // An explicit intent to the concrete subclass with its own play action, so the cache's
        // resend comes back to this service.
        return new Intent (getPlayAction (), null, this, getClass ())
                .putExtra ("com.ralvevo.umer0127.extra.TRACK_INDEX", index);

    }

    /**
     * Plays the current playlist's track the intent names from its cached file. A track not in the
     * cache is downloaded first; the cache then sends this PLAY again.
     */
    void play (final Intent intent) {
        if (cacheService == null) {
            pendingPlay = intent;
            return;

        }

        Playlist playlist = PlaylistManager.getCurrentPlaylist ();
        // A missing extra means index 0, the first track.
        int index = intent.getIntExtra ("com.ralvevo.umer0127.extra.TRACK_INDEX", 0);
        Playlist.Track track = playlist.tracks.get (index);
        // The URI is the playlist prefix followed by the track's file, for example "p/" and
        // "t.mp3" give "p/t.mp3".
        String uri = playlist.prefix + track.file;
        // Each playlist has its own cache file; id 7 gives "cache_7".
        String cacheFile = "cache_" + playlist.id;

        // Switching only on a different name keeps the current map while tracks of one playlist
        // follow each other.
        if (!cacheFile.equals (cacheService.currentFile)) {
            cacheService.switchCache (cacheFile, false);

        }

        // Both the map's cached flag and the file on disk are required, so a file gone from disk
        // leads to a new download instead of a failing setDataSource.
        if (cacheService.isInCache (uri) && new File (cacheService.getFilePath (uri)).exists ()) {
            // trackIndex moves only when a cached file starts; while a track downloads, skip still
            // counts from the previous one.
            trackIndex = index;
            setSource (uri, track.title, cacheService.getFilePath (uri));

        } else {
            // The request code is the track index, so each track gets its own PendingIntent;
            // FLAG_UPDATE_CURRENT refreshes the extras of one already made for that index.
            cacheService.download (uri, false, true, PendingIntent.getService (this, index,
                    playIntent (index),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        }

    }

    private void setSource (final String name, final String title, final String path) {
        try {
            // reset returns a used player to idle, which setDataSource needs.
            player.reset ();
            player.setDataSource (path);
            // source and title change only after setDataSource succeeded, so a bad path leaves the
            // previous ones in place.
            source = name;
            trackTitle = title;
            onSourceChanged (name);
            // prepareAsync returns at once; the state stays Preparing until the prepared listener
            // set in onCreate is called.
            player.prepareAsync ();
            setPlaybackState (PlaybackState.Preparing);

        } catch (IOException e) {
            // An unreadable path ends in stop and onPlaybackStopped instead of an exception for
            // the caller.
            stop ();

        }

    }

    /** Plays the intent's URL straight from the network. */
    void playUrl (final Intent intent) {
        trackIndex = -1;
        // The URL serves as name, notification title and data source alike.
        setSource (intent.getDataString (), intent.getDataString (), intent.getDataString ());

    }

    /** Pauses a playing clip; leaveForeground lets the notification be dismissed meanwhile. */
    void pause (final boolean leaveForeground) {
        // A pause while Preparing or Stopped is ignored.
        if (playbackState == PlaybackState.Playing) {
            player.pause ();
            setPlaybackState (PlaybackState.Paused);
            // The position is read after the player has paused, so it is where playback halted.
            onTrackProgress (source, player.getCurrentPosition ());
            onPlaybackPaused ();
            updateNotification (getTrackTitle ());

            // stopForeground(false) keeps the notification shown but lets the user dismiss it.
            if (leaveForeground) stopForeground (false);

        }

    }

    void pauseIfPlaying () {
        pause (false);

    }

    void playIfPaused (final Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            // The state and notification change before startPlayback; if focus is not held,
            // startPlayback calls stop, which sets Stopped again.
            setPlaybackState (PlaybackState.Playing);
            updateNotification (getTrackTitle () + " (" +
                    getString (R.string.audio_notification_playing) + ")");
            startPlayback ();

        }

    }

    void stop () {
        // The position is reported only from Playing or Paused; in Preparing or Stopped there is
        // none to save.
        if ((playbackState == PlaybackState.Playing) || (playbackState == PlaybackState.Paused)) {
            onTrackProgress (source, player.getCurrentPosition ());

        }

        player.reset ();
        setPlaybackState (PlaybackState.Stopped);
        // Focus is released only after the player is reset, so no sound plays without focus.
        releaseFocus ();
        onPlaybackStopped ();
        stopForeground (true);

    }

    /** Plays the playlist's next track; after the last one playback stops. */
    void skip () {
        Playlist playlist = PlaylistManager.getCurrentPlaylist ();

        // With 3 tracks and trackIndex 2, 3 < 3 fails and playback stops instead of reading past
        // the list.
        if ((playlist != null) && (trackIndex + 1 < playlist.tracks.size ())) {
            play (playIntent (trackIndex + 1));

        } else {
            stop ();

        }

    }

    void rewind () {
        if ((playbackState == PlaybackState.Playing) || (playbackState == PlaybackState.Paused)) {
            // Seeking is limited to states where the player has a loaded, prepared source.
            player.seekTo (0);

        }

    }

    void setPlaybackState (final PlaybackState state) {
        playbackState = state;

    }

    /** Starts the prepared or paused player once focus is held; without focus it stops. */
    void startPlayback () {
        // focusState is read immediately after requestFocus, so only focus recorded by then lets
        // the player start.
        requestFocus ();

        if (focusState == FocusState.Focused) {
            player.start ();

        } else {
            stop ();

        }

    }

    /** Shows text in the foreground notification, with buttons for pause, skip, rewind and stop. */
    void updateNotification (final String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder (this, CHANNEL_ID)
                .setContentTitle (text)
                .setSmallIcon (android.R.drawable.ic_media_play)
                .setCategory (NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce (true)
                .setOngoing (true)
                .setShowWhen (false);

        for (String action : new String [] { getPauseAction (), getSkipAction (),
                getRewindAction (), getStopAction () }) {
            // The button label is the action's last dot-separated part, "x.PAUSE" giving "PAUSE";
            // all four share request code 0 but differ by action, so each gets its own
            // PendingIntent.
            builder.addAction (0, action.substring (action.lastIndexOf ('.') + 1),
                    PendingIntent.getService (this, 0, new Intent (action, null, this, getClass ()),
                            PendingIntent.FLAG_IMMUTABLE));

        }

        // Calling startForeground again with the same ID replaces the shown notification.
        startForeground (NOTIFICATION_ID, builder.build ());

    }

    String getTrackTitle () {
        return trackTitle;

    }

    AudioAttributes getAudioAttributes () {
        // The stream type is carried into the attributes so API 21 and later use the same stream
        // as older devices.
        return new AudioAttributes.Builder ().setLegacyStreamType (getStreamType ()).build ();

    }

    @Override
    public void onCompletion (final MediaPlayer mp) {
        // Like stop, but no position is reported and onPlaybackComplete is called instead of
        // onPlaybackStopped.
        setPlaybackState (PlaybackState.Stopped);
        releaseFocus ();
        onPlaybackComplete ();
        stopForeground (true);

    }

    @Override
    public boolean onError (final MediaPlayer mp, final int what, final int extra) {
        stop ();
        // For a MediaPlayer, returning true marks the error handled, so onCompletion is not called
        // after it.
        return true;

    }

    @Override
    public void onCreate () {
        super.onCreate ();

        player = new PlayerControl ();
        player.setOnPreparedListener (this);
        player.setOnCompletionListener (this);
        player.setOnErrorListener (this);

        // Audio attributes exist from API 21; older versions take the stream type directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes (getAudioAttributes ());

        } else {
            player.setAudioStreamType (getStreamType ());

        }

        focusHelper = new AudioFocusHelper (this, (AudioManager) getSystemService (AUDIO_SERVICE));

        // From API 26 a notification needs its channel created first; IMPORTANCE_LOW shows it
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService (NOTIFICATION_SERVICE)).createNotificationChannel (
                    new NotificationChannel (CHANNEL_ID,
                            getString (R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));

        }

        // The binding completes later in onServiceConnected, which is why play may have to queue
        // its intent.
        bindService (new Intent (this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        running = this;

    }

    @Override
    public void onDestroy () {
        // Cleared only if still this instance, so a newer service already registered is kept.
        if (running == this) running = null;

        unbindService (connection);
        player.release ();
        stopForeground (true);
        super.onDestroy ();

    }

}
