/*
 * Checks the PlaylistManager's status sequence and broadcasts by comparing one comma-joined log
 * string per delivery. Status entries come from a SharedPreferences listener that reads the status
 * and the loading, saving and expanding flags through PlaylistManager's helpers. Broadcast entries
 * are the action's suffix, followed by the status and playlist id extras when present. Playlists
 * are compared by flattening them to text, and expanded tracks come from the app's clip resource
 * arrays.
 */
package com.ralvevo.umer0127;

import static com.ralvevo.umer0127.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads, expands, saves and cancels playlists through intents delivered to the PlaylistManager,
 * logging each status another component reads as the service sets it, then the broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private final Device device = new Device();
	private final List<String> log = new ArrayList<>();

	/**
	 * Logs entries such as "LOADING/loading" or "SAVED"; a flag appears only while its helper
	 * returns true.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener statusListener = (preferences, key) ->
		log.add(readStatus(device.app) + (isLoading(device.app) ? "/loading" : "") + (isSaving(device.app) ? "/saving" : "") + (isExpanding(device.app) ? "/expanding" : ""));

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Strips BROADCAST_PREFIX and one separator character from the action, e.g. leaving
			// "PLAYLIST_LOADED", then appends the status and playlist id extras if they were sent.
			String text = intent.getAction().substring(BROADCAST_PREFIX.length() + 1);
			for(String extra : new String[] { EXTRA_STATUS, EXTRA_PLAYLIST_ID })
				text += (intent.hasExtra(extra) ? " " + intent.getStringExtra(extra) : "");
			log.add(text);
		}
	};

	@Before
	public void setUp()
	{
		// The current playlist is static, so it is cleared before each test.
		setCurrentPlaylist(null);
		device.app.getSharedPreferences(PREFS_NAME, 0).registerOnSharedPreferenceChangeListener(statusListener);

		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for(String action : new String[] { BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR })
			filter.addAction(action);
		LocalBroadcastManager.getInstance(device.app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(device.app).unregisterReceiver(receiver);
		device.app.getSharedPreferences(PREFS_NAME, 0).unregisterOnSharedPreferenceChangeListener(statusListener);
	}

	@Test
	public void loadGivesTheSavedPlaylistUnlessStaleMissingOrUnreadable() throws Exception
	{
		Playlist saved = playlist("p1");
		saved.tracks.add(new Playlist.Track("a.wav", "A", "First", "audio/wav"));
		new Playlist.PlaylistLoader(saved).save(device.app, "p1.pl");

		assertEquals("LOADING/loading, FRESH, PLAYLIST_LOADED p1", deliver(createLoadIntent(device.app, "p1.pl")));
		assertEquals(text(saved), text(getCurrentPlaylist()));

		// Older than a max age of 1 ms
		Thread.sleep(10);
		// With a max age of 1 ms and a file saved more than 10 ms earlier, the playlist is STALE.
		assertEquals("LOADING/loading, STALE, PLAYLIST_NOT_LOADED STALE", deliver(intent(ACTION_LOAD, "p1.pl").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L)));
		assertEquals("LOADING/loading, NOT_FOUND, PLAYLIST_NOT_LOADED NOT_FOUND", deliver(intent(ACTION_LOAD, "none.pl")));

		try(OutputStream out = device.app.openFileOutput("bad.pl", 0))
		{
			out.write(1);
		}
		// One byte cannot hold the saved time, so reading fails. The result is ERROR_LOADING,
		// still reported as PLAYLIST_NOT_LOADED.
		assertEquals("LOADING/loading, ERROR_LOADING, PLAYLIST_NOT_LOADED ERROR_LOADING", deliver(intent(ACTION_LOAD, "bad.pl")));
		// A null file name is reported through the ERROR broadcast instead of PLAYLIST_NOT_LOADED.
		assertEquals("LOADING/loading, ERROR_LOADING, ERROR ERROR_LOADING", deliver(intent(ACTION_LOAD, null)));
	}

	@Test
	public void expandMakesATrackPerFileAndSavesIt() throws Exception
	{
		// With no current playlist the expansion fails; all three flags read true while expanding.
		assertEquals("EXPANDING/loading/saving/expanding, ERROR_EXPANDING, ERROR ERROR_EXPANDING", deliver(expandIntent("p2.pl")));

		setCurrentPlaylist(playlist("p2"));
		// The expansion keeps the current playlist's id and settings and then saves, as
		// EXTRA_SAVE_AFTER_EXPANDING asks. Both broadcasts come after every status.
		assertEquals("EXPANDING/loading/saving/expanding, EXPANDED, SAVING/saving, SAVED, PLAYLIST_EXPANDED p2, PLAYLIST_SAVED", deliver(expandIntent("p2.pl")));
		// Settings come from playlist("p2"), with one track per entry of the clip resource arrays.
		String expanded = "p2 src http://127.0.0.1/clips/ dir opt: ding.wav|Ding|A short high ding|audio/wav"
			+ " buzzer.wav|Buzzer|A low buzzer|audio/wav horn.wav|Horn|A horn blast|audio/wav chime.wav|Chime|A soft chime|audio/wav";
		assertEquals(expanded, text(getCurrentPlaylist()));

		setCurrentPlaylist(null);
		// Loading the saved file back gives the same text, so the expansion and the save agree.
		assertEquals("LOADING/loading, FRESH, PLAYLIST_LOADED p2", deliver(createLoadIntent(device.app, "p2.pl")));
		assertEquals(expanded, text(getCurrentPlaylist()));
	}

	@Test
	public void saveWritesTheCurrentPlaylist() throws Exception
	{
		setCurrentPlaylist(playlist("p3"));
		assertEquals("SAVING/saving, SAVED, PLAYLIST_SAVED", deliver(intent(ACTION_SAVE, "p3.pl")));
		assertTrue(device.app.getFileStreamPath("p3.pl").exists());

		setCurrentPlaylist(null);
		// With no current playlist there is nothing to save, which gives ERROR_SAVING.
		assertEquals("SAVING/saving, ERROR_SAVING, ERROR ERROR_SAVING", deliver(intent(ACTION_SAVE, "p4.pl")));
	}

	@Test
	public void cancelStopsTheWaitingLoadAndExpansion() throws Exception
	{
		new Playlist.PlaylistLoader(playlist("p5")).save(device.app, "p5.pl");
		// Built directly rather than through Device, which destroys an IntentService after one
		// intent. This keeps the cancel on one instance for both jobs.
		PlaylistManager service = Robolectric.buildService(PlaylistManager.class).create().get();
		// The cancel arrives first, through onStartCommand, before either job runs.
		service.onStartCommand(intent(ACTION_CANCEL, null), 0, 1);

		// The file is read and found FRESH, then the cancel stops the load, so no playlist becomes
		// current.
		assertEquals("LOADING/loading, FRESH, CANCELLED_LOADING, ERROR CANCELLED_LOADING", handle(service, createLoadIntent(device.app, "p5.pl")));
		assertNull(getCurrentPlaylist());

		setCurrentPlaylist(playlist("p5"));
		// The cancel still holds for the next job on the same instance.
		assertEquals("EXPANDING/loading/saving/expanding, CANCELLED_EXPANDING, ERROR CANCELLED_EXPANDING p5", handle(service, expandIntent("p5.pl")));
		service.onDestroy();
	}

	/**
	 * Clears the log, delivers through Device, which idles the main looper so broadcasts get
	 * logged, and joins the entries.
	 */
	private String deliver(Intent intent) throws Exception
	{
		log.clear();
		device.deliver(intent);
		return String.join(", ", log);
	}

	private String handle(PlaylistManager service, Intent intent)
	{
		log.clear();
		// Called directly, so only this job runs; the looper is then idled so its broadcasts are
		// delivered.
		service.onHandleIntent(intent);
		Device.idle();
		return String.join(", ", log);
	}

	private Intent intent(String action, String filename)
	{
		// filename may be null, in which case the extra is present but null.
		return new Intent(action, null, device.app, PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
	}

	private Intent expandIntent(String filename)
	{
		return intent(ACTION_EXPAND, filename).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
			.putExtra(EXTRA_FILES_RES_ID, R.array.clip_files).putExtra(EXTRA_TITLES_RES_ID, R.array.clip_titles)
			.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.clip_descriptions).putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.clip_track_types);
	}

	/**
	 * Every setting is non-empty and different, so the text comparison shows each one.
	 */
	private static Playlist playlist(String id)
	{
		Playlist playlist = new Playlist(id, "Clips");
		playlist.source = "src";
		playlist.prefix = "http://127.0.0.1/clips/";
		playlist.folder = "dir";
		playlist.options = "opt";
		return playlist;
	}

	/**
	 * Gives id, source, prefix, folder and options, then a colon, then each track as
	 * file|title|description|type; name is left out.
	 */
	private static String text(Playlist playlist)
	{
		StringBuilder text = new StringBuilder(String.join(" ", playlist.id, playlist.source, playlist.prefix, playlist.folder, playlist.options) + ":");
		for(Playlist.Track track : playlist.tracks)
			text.append(" ").append(String.join("|", track.file, track.title, track.description, track.type));
		return text.toString();
	}
}
