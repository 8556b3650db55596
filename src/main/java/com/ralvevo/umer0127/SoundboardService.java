/*
 * A started and bound soundboard audio service built on AudioService. It maps action strings
 * received in onStartCommand to the matching playback methods, and supplies the music stream, the
 * full-gain focus type and the action names to the base class. Audio focus goes through
 * focusHelper, using a cached AudioFocusRequest on Android O and later and a plain focus type
 * before that. focusState changes only when the helper reports success. A receiver registered in
 * onCreate and removed in onDestroy pauses playback when audio output becomes noisy.
 */
package com.ralvevo.umer0127;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    final int getFocusType()
    {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    @Override
    final int getStreamType()
    {
        return AudioManager.STREAM_MUSIC;
    }

    @Override
    protected final void onSourceChanged(String name)
    {
        /* Nothing to do in this class */
    }

    @Override
    final void play(Intent intent)
    {
        // Playing a sound that is already playing restarts it from the beginning, when the player
        // supports seeking, before the base class handles the intent.
        if (this.playbackState == AudioService.PlaybackState.Playing && this.player != null) {
            if (this.player.hasCapability(PlayerControl.Capability.SEEK_TO)) {
                this.player.seekTo(0);
            }
        }

        super.play(intent);
    }

    @Override
    protected final void onTrackProgress(String name, long position)
    {
        /* Nothing to do in this class */
    }

    @Override
    protected final void onPlaybackStopped()
    {
        /* Nothing to do in this class */
    }

    @Override
    protected final void onPlaybackReset()
    {
        /* Nothing to do in this class */
    }

    @Override
    protected final void onPlaybackPaused()
    {
        /* Nothing to do in this class */
    }

    @Override
    public final String getPlayAction()
    {
        // These strings match the ones onStartCommand compares against, so intents built from them
        // reach the right branch.
        return "com.ralvevo.umer0127.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "com.ralvevo.umer0127.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "com.ralvevo.umer0127.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "com.ralvevo.umer0127.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "com.ralvevo.umer0127.soundboard.action.REWIND";
    }

    @Override
    final void requestFocus()
    {
        // On API 26 and later, focus is requested with the cached AudioFocusRequest, which carries
        // the AUDIOFOCUS_GAIN type. Older versions instead ask for transient focus that lets other
        // audio duck.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // When focus is already held nothing is requested. A failed request leaves focusState
            // unchanged, so the next call tries again.
            if (this.focusState != AudioService.FocusState.Focused) {
                if (this.focusHelper != null) {
                    if (this.focusHelper.requestFocus(this.getFocusRequest())) {
                        this.focusState = AudioService.FocusState.Focused;
                    }
                }
            }

        } else {
            if (this.focusState != AudioService.FocusState.Focused) {
                if (this.focusHelper != null) {
                    if (this.focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                        this.focusState = AudioService.FocusState.Focused;
                    }
                }
            }
        }
    }

    @Override
    final void releaseFocus()
    {

        // On API 26 and later, focus is abandoned with the same cached request object that was
        // used to gain it. focusState returns to NoFocus only when the helper reports success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.focusState == AudioService.FocusState.Focused) {
                if (this.focusHelper != null) {
                    if (this.focusHelper.abandonFocus(this.getFocusRequest())) {
                        this.focusState = AudioService.FocusState.NoFocus;
                    }
                }
            }

        } else {
            if (this.focusState == AudioService.FocusState.Focused) {
                if (this.focusHelper != null) {
                    if (this.focusHelper.abandonFocus()) {
                        this.focusState = AudioService.FocusState.NoFocus;
                    }
                }
            }
        }
    }

    /**
     * Built lazily by getFocusRequest and then reused for the life of the service.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    final AudioFocusRequest getFocusRequest()
    {
        if (this.focusRequest != null) {
            return this.focusRequest;
        }

        // Delayed gain lets the system grant focus later instead of refusing it.
        // setWillPauseWhenDucked makes the system report ducking to focusHelper, the change
        // listener, instead of lowering the volume itself.
        this.focusRequest = new AudioFocusRequest.Builder(this.getFocusType())
                .setAudioAttributes(this.getAudioAttributes())
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(this.focusHelper)
                .build();

        return this.focusRequest;
    }

    /**
     * Turns the system's noisy broadcast into a PAUSE intent and passes it straight to
     * onStartCommand, so it follows the same path as an external pause request.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This broadcast fires when output is about to move to the speaker, for example when
            // headphones are unplugged.
            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent("com.ralvevo.umer0127.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.ralvevo.umer0127.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        try {
            // Registered on the application context. Any failure is swallowed, so the service
            // still starts but will not pause on noisy events.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID)
    {
        // A null intent or an unrecognised action does nothing.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.ralvevo.umer0127.soundboard.action.PLAY".equals(action)) {
                this.play(intent);
            } else if ("com.ralvevo.umer0127.soundboard.action.PAUSE".equals(action)) {
                this.pause(true);
            } else if ("com.ralvevo.umer0127.soundboard.action.SKIP".equals(action)) {
                this.skip();
            } else if ("com.ralvevo.umer0127.soundboard.action.STOP".equals(action)) {
                this.stop();
            } else if ("com.ralvevo.umer0127.soundboard.action.REWIND".equals(action)) {
                this.rewind();
            } else if ("com.ralvevo.umer0127.soundboard.action.URL".equals(action)) {
                this.playUrl(intent);
            } else if ("com.ralvevo.umer0127.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                this.pauseIfPlaying();
            } else if ("com.ralvevo.umer0127.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                this.playIfPaused(intent);
            }
        }

        // Not sticky: if the process is killed, the system does not recreate the service until a
        // new start intent arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try {
            // Swallows the error that unregisterReceiver throws when registration in onCreate had
            // failed.
            getApplicationContext().unregisterReceiver(this.noisyReceiver);
        } catch (Exception e) {}
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // The state is set to Playing before playback starts. The notification then shows the
        // track title with the localized playing label appended in parentheses.
        this.setPlaybackState(AudioService.PlaybackState.Playing);
        this.updateNotification(this.getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        this.startPlayback();
    }

    @Override
    protected final void onPlaybackComplete()
    {
    }
}
