/*
 * Runs playlist work (load, expand, save, cancel) on an IntentService worker thread and reports
 * each outcome to in-process receivers through LocalBroadcastManager. onStartCommand runs on the
 * main thread and only raises cancel flags on the live loader and expander, while onHandleIntent
 * handles queued intents one at a time. Every status change goes to both the volatile field and a
 * private SharedPreferences entry, so other components can query progress through readStatus and
 * the is* helpers without binding. The static currentPlaylist links the actions: a load must
 * succeed before an expand or a save has anything to work on.
 */
package com.ralvevo.umer0127;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService
{
	// Prefix shared by the actions and broadcasts of the service
	private static final String ACTION_PREFIX = "com.example.player.Audioplayer_1598243918_67954e158d.PlaylistManager.";

	// Intents sent to the service
	public static final String ACTION_LOAD	= ACTION_PREFIX + "action.LOAD";
	/**
	 * The action decides which branch of onHandleIntent runs; ACTION_CANCEL is acted on earlier,
	 * in onStartCommand.
	 */
	public static final String ACTION_EXPAND= ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE	= ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL= ACTION_PREFIX + "action.CANCEL";
	
	// Parameters of the intents sent to the service
	public static final String EXTRA_FILENAME					= "com.example.player.PlaylistManager.extra.FILENAME";
	/**
	 * Only read for ACTION_EXPAND, together with EXTRA_FILENAME, which names the file the expanded
	 * playlist is saved to.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING		= "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * These four resource ids are read with a default of 0 and passed straight to
	 * Resources.getStringArray.
	 */
	public static final String EXTRA_FILES_RES_ID				= "com.example.player.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID				= "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID		= "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID			= "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is
	 * absent, DEFAULT_PLAYLIST_MAX_AGE applies.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS			= "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Intents broadcasted by the service
	public static final String BROADCAST_PREFIX					= ACTION_PREFIX + "broadcast";
	public static final String BROADCAST_PLAYLIST_LOADED		= BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED		= BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED			= BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	/**
	 * Sent for every failure and cancellation, with EXTRA_STATUS giving the reason.
	 */
	public static final String BROADCAST_ERROR					= BROADCAST_PREFIX + ".ERROR";
	
	// Parameters of the intents broadcasted by the service
	public static final String EXTRA_STATUS				= "com.example.player.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID		= "com.example.player.PlaylistManager.extra.PLAYLIST_ID";

	// Constants
	public static final long DEFAULT_PLAYLIST_MAX_AGE = 86400000L;

	// Preferences
	protected static final String PREFS_NAME	= "com.example.player.Audioplayer_1598243918_67954e158d.PlaylistManager";
	/**
	 * Stores the enum name; readStatus turns it back with PlaylistStatus.valueOf.
	 */
	protected static final String PREF_STATUS	= "STATUS";

	/**
	 * Set in onCreate, which runs before any intent reaches this instance.
	 */
	private LocalBroadcastManager broadcastManager;

	// The currently loaded/expanded playlist
	private static Playlist currentPlaylist;
	
	// Playlist loading/saving state
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Playlist expanding state
	private volatile Playlist.PlaylistExpander expander;
	
	// True once a cancel request has been received
	private volatile boolean cancelled;

	
	/**
	 * The name passed to super is the one IntentService gives its worker thread.
	 */
	public PlaylistManager()
	{
		super("PlaylistManager");
	}
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * Static, so the playlist outlives this service instance and is shared with other callers in
	 * the process.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * Sets max age to 0, so a load started by this intent is never rejected as stale.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(PlaylistManager.ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Returns UNKNOWN when the key has never been written. The stored value only ever comes from
	 * saveStatus, so valueOf receives a real constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as loading here, and as saving in isSaving, because an expand may end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
					
				if(expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader left over from a save is not marked cancelled, so a save that is under way is
		// not reported as cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.PlaylistLoader.LoadState.PENDING || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			
		if(expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so readers see loading until
				// an error or result status replaces it.
				setStatus(PlaylistStatus.LOADING);

				final String filename	= intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge		= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PlaylistManager.DEFAULT_PLAYLIST_MAX_AGE);
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist		= loadPlaylist(filename, maxAge);
				
				// Notify the user if the loading has been cancelled
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				// Notify the user of the playlist loading result
				else if(playlist != null)
					broadcastPlaylistLoaded(playlist, filename);
				else
					broadcastPlaylistNotLoaded(filename);
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				final int filesResId		= intent.getIntExtra(EXTRA_FILES_RES_ID, 		0);
				final int titlesResId		= intent.getIntExtra(EXTRA_TITLES_RES_ID, 		0);
				final int descriptionsResId	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId	= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 	0);
				final String filename		= intent.getStringExtra(EXTRA_FILENAME);
				// Example: for filename "" the flag is false whatever the extra says. For a null
				// filename it follows the extra, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// Expand the currently loaded playlist
				final Playlist mCurrentPlaylist = getCurrentPlaylist();
				// Expansion needs a playlist from an earlier successful load or expand.
				if(mCurrentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				// cancelled is only ever set to true, so once a cancel arrives every later expand
				// on this instance takes this branch.
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, mCurrentPlaylist.id);
				}
				else
				{
					Resources res = this.getResources();
					if(res != null)
					{
						// The expander is stored in the field first so that a cancel arriving in
						// onStartCommand can reach it while expand() runs.
						expander = new Playlist.PlaylistExpander(mCurrentPlaylist.id, mCurrentPlaylist.name);

						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						// Copy the settings of the current playlist
						expander.source = mCurrentPlaylist.source;
						expander.prefix = mCurrentPlaylist.prefix;
						expander.folder = mCurrentPlaylist.folder;
						expander.options = mCurrentPlaylist.options;

						// Expand the playlist
						playlist = expander.setTracks(files, titles, descriptions, trackTypes).expand();
					}
				}
				// Notify the user if the expanding has been cancelled
				if(expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, mCurrentPlaylist.id);
				}
				// Notify the user of the playlist expanding result
				else if(playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, while
					// receivers get the expanded one, which broadcastPlaylistExpanded also makes
					// current.
					AudioService.onPlaylistExpanded(mCurrentPlaylist);
					broadcastPlaylistExpanded(playlist);
					
					// Runs after the expanded broadcast, so receivers hear of the expansion before
					// the save result.
					if(saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else if(!cancelled)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, mCurrentPlaylist.id);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename	= intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or an empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or throws. Only stale, missing,
	 * failed and IO-error cases change the status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// The loader goes into the field before load() so that onStartCommand and onDestroy can
		// cancel it.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		try
		{
			// The time is taken before load() runs, so a slow read does not add to the measured
			// age.
			final long now = System.currentTimeMillis();

			loader.load(this, filename);
			if(loader.state == Playlist.PlaylistLoader.LoadState.FAILED)
				setStatus(PlaylistStatus.ERROR_LOADING);
			if(loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoadState.FAILED)
				return playlist;
			else
			{
				// Example: with maxAge 86400000 (24 hours) and a timestamp 90000000 ms before now,
				// age 90000000 exceeds maxAge and the result is STALE. A negative age means the
				// timestamp lies after now, which also counts as stale.
				long age = now - loader.timestamp;
				if(maxAge > 0 && (age < 0 || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = new Playlist(loader, this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told only after status is FRESH; the broadcast and the update to
				// currentPlaylist come later, from onHandleIntent.
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch(FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The loader field now holds the saving loader. Status SAVING, set just above, keeps
		// onDestroy from marking it cancelled.
		loader = new Playlist.PlaylistLoader(playlist);

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes the preferences synchronously, so a readStatus call after this returns sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String pref, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(preferences == null)
			return;

		SharedPreferences.Editor preferencesEditor = preferences.edit();
		if(preferencesEditor != null)
		{
			preferencesEditor.putString(pref, status.name());
			preferencesEditor.commit();
		}
	}
	
	/**
	 * The current playlist is set before the broadcast, so receivers can call getCurrentPlaylist
	 * when it arrives.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if(playlist != null)
		{
			Intent intent = new Intent();

			intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);

			intent.addCategory(Intent.CATEGORY_DEFAULT);
			PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why the load gave nothing, for example NOT_FOUND, STALE or
		// ERROR_LOADING from loadPlaylist.
		intent.putExtra(PlaylistManager.EXTRA_STATUS, status.name());
		intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if(playlist != null)
		{
			Intent intent = new Intent();

			intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);

			intent.addCategory(Intent.CATEGORY_DEFAULT);
			PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_SAVED);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must handle
	 * either one being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(PlaylistManager.BROADCAST_ERROR);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PlaylistManager.EXTRA_STATUS, status.name());

		if(filename != null)
			intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);

		if(playlistId != null)
			intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}
}
