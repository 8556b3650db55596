/*
 * Shows the current playlist as a three-column grid of buttons and drives playback through service
 * intents. A button press sends PLAY with the track's index to SoundboardService and slides the
 * panel open with the title; Stop sends STOP and slides it shut. On creation it listens for the
 * playlist manager's local broadcasts and asks it to load the saved playlist file. A NOT_LOADED
 * answer starts an expansion from resource arrays, which is saved to that same file so later
 * launches can load it.
 */
package com.ralvevo.umer0127;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * The launcher: a grid with a button for each clip of the playlist, and a sliding panel with the
 * playing clip's title and a Stop button.
 */
public class SoundboardActivity extends Activity
{
    /**
     * Used both by the load at start and by the save after expanding, so the next launch loads
     * what was expanded.
     */
    static final String PLAYLIST_FILE = "soundboard.playlist";
    private static final int COLUMNS = 3;

    private SlidingPanel panel;
    private TextView clipTitle;
    private final ClipAdapter adapter = new ClipAdapter();

    /**
     * Registered in onCreate for LOADED, NOT_LOADED and EXPANDED. Every action but NOT_LOADED only
     * redraws, because the adapter reads the current playlist afresh on each call.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // No saved playlist yet: build it from the app's arrays, and save it once expanded
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
                SoundboardActivity.this.expandPlaylist();
            else
                SoundboardActivity.this.adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_soundboard);

        RecyclerView clips = this.findViewById(R.id.clips);
        clips.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        clips.setAdapter(this.adapter);
        this.panel = this.findViewById(R.id.panel);
        this.clipTitle = this.findViewById(R.id.clip_title);
        // Stop hides the panel straight away, without waiting for the service to answer.
        this.findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                SoundboardActivity.this.startService(new Intent("com.ralvevo.umer0127.soundboard.action.STOP", null, SoundboardActivity.this, SoundboardService.class));
                SoundboardActivity.this.panel.slide(false, true);
            }
        });

        // The filter must name each action the receiver handles. CATEGORY_DEFAULT is added so
        // broadcasts that carry that category still match.
        IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Broadcasts sent before this point are not seen by the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);

        this.startService(new Intent("com.example.player.AudioCache.action.START", null, this, AudioCacheService.class));

        // A recreated activity shows the playlist already current, so playback is not reset
        if (PlaylistManager.getCurrentPlaylist() == null)
            this.startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy()
    {
        // Undoes the registration made in onCreate, so LocalBroadcastManager stops holding this
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
        super.onDestroy();
    }

    private void expandPlaylist()
    {
        // The expansion fills tracks into the current playlist and keeps that playlist's id and
        // settings. With no current playlist the manager reports ERROR_EXPANDING, so one is set
        // before the intent is sent.
        Playlist playlist = new Playlist("soundboard", this.getString(R.string.app_name));
        playlist.prefix = this.getString(R.string.clips_prefix);
        PlaylistManager.setCurrentPlaylist(playlist);

        Intent intent = new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.clip_files);
        intent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.clip_titles);
        intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.clip_descriptions);
        intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.clip_track_types);
        // Saving after expanding writes PLAYLIST_FILE, so the next load finds a FRESH playlist
        // instead of NOT_LOADED.
        intent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        this.startService(intent);
    }

    private void play(int index, String title)
    {
        // index is the track's position in the current playlist, the same position the grid shows
        // it at.
        Intent intent = new Intent("com.ralvevo.umer0127.soundboard.action.PLAY", null, this, SoundboardService.class);
        intent.putExtra("com.ralvevo.umer0127.extra.TRACK_INDEX", index);
        this.startService(intent);

        // The title and the panel change at once, not when the service starts playing.
        this.clipTitle.setText(title);
        this.panel.slide(true, true);
    }

    // A button for each track of the current playlist
    private final class ClipAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * Stays zero until a playlist is current, so the grid is empty while loading or expanding.
         */
        @Override
        public int getItemCount()
        {
            Playlist playlist = PlaylistManager.getCurrentPlaylist();
            return (playlist == null) ? 0 : playlist.tracks.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Each cell is a plain Button; the anonymous ViewHolder adds nothing beyond the view.
            return new RecyclerView.ViewHolder(new Button(parent.getContext())) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            // This runs only for positions below getItemCount, so a current playlist exists here.
            final String title = PlaylistManager.getCurrentPlaylist().tracks.get(position).title;
            Button button = (Button) holder.itemView;
            button.setText(title);
            // The listener captures this binding's position and title. Rebinding a recycled button
            // replaces the listener.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    SoundboardActivity.this.play(position, title);
                }
            });
        }
    }
}
