/*
 * Holds a playlist's settings and its ordered tracks, and moves it between memory, an app-private
 * file and parallel string arrays. PlaylistLoader.save writes a fixed sequence: the save time, six
 * settings strings, a track count, then four strings per track. load reads that sequence back in
 * the same order, so the two methods must change together. PlaylistExpander pairs each file with
 * the entry at the same index in the other arrays. Both helpers keep a volatile state, and a
 * cancel seen partway leaves their result unset or null.
 */
package com.ralvevo.umer0127;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, settings and tracks. A track is fetched from prefix + file. The
 * PlaylistLoader reads and writes a playlist as an app-private file, the PlaylistExpander builds
 * one from string arrays.
 */
public class Playlist
{
	public String id, name;
	public String source = "", prefix = "", folder = "", options = "";
	public final List<Track> tracks = new ArrayList<>();

	public Playlist(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	/**
	 * Copies the loader's playlist into a new one. The track list is a new list holding the same
	 * Track objects, so adding or removing tracks here does not touch the loader's list. The
	 * loader must hold a playlist, from load or from its constructor, or this throws
	 * NullPointerException.
	 */
	Playlist(PlaylistLoader loader, Context context)
	{
		this(loader.playlist.id, loader.playlist.name);
		source = loader.playlist.source;
		prefix = loader.playlist.prefix;
		folder = loader.playlist.folder;
		options = loader.playlist.options;
		tracks.addAll(loader.playlist.tracks);
	}

	public static class Track
	{
		public final String file, title, description, type;

		Track(String file, String title, String description, String type)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	/**
	 * Reads a playlist and the time it was saved from an app-private file, or writes one there.
	 */
	public static class PlaylistLoader
	{
		enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Moves from PENDING to RUNNING in load, then to DONE or FAILED. It is volatile so a
		 * change made on another thread is seen by the track loop.
		 */
		volatile LoadState state = LoadState.PENDING;
		long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		public void load(Context context, String filename) throws IOException
		{
			// Only a PENDING loader is marked RUNNING. A CANCELLED state is left as it is, so the
			// loop stops before its first track.
			if(state == LoadState.PENDING)
				state = LoadState.RUNNING;

			try(DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
			{
				timestamp = in.readLong();
				Playlist read = new Playlist(in.readUTF(), in.readUTF());
				read.source = in.readUTF();
				read.prefix = in.readUTF();
				read.folder = in.readUTF();
				read.options = in.readUTF();

				final int count = in.readInt();
				for(int i = 0; i < count; i++)
				{
					// Returning here leaves playlist untouched and the state CANCELLED, so the
					// loader keeps its previous playlist.
					if(isCancelled())
						return;
					read.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				// The playlist is replaced only after every track has been read, so a failure
				// partway leaves the previous one in place.
				playlist = read;
				state = LoadState.DONE;
			}
			catch(IOException e)
			{
				// A missing file reaches this catch too, because openFileInput runs inside the
				// try, as does a file that ends early. Either case marks FAILED and the exception
				// is rethrown to the caller.
				state = LoadState.FAILED;
				throw e;
			}
		}

		public void save(Context context, String filename) throws IOException
		{
			// The time is taken before anything is written, so timestamp changes even when the
			// write then fails.
			timestamp = System.currentTimeMillis();

			// MODE_PRIVATE replaces any file of that name. writeUTF throws on a null field and on
			// a string over 65535 encoded bytes, so every field must be non-null. A loader built
			// without a playlist fails here with NullPointerException.
			try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
			{
				out.writeLong(timestamp);
				out.writeUTF(playlist.id);
				out.writeUTF(playlist.name);
				out.writeUTF(playlist.source);
				out.writeUTF(playlist.prefix);
				out.writeUTF(playlist.folder);
				out.writeUTF(playlist.options);

				out.writeInt(playlist.tracks.size());
				for(Track track : playlist.tracks)
				{
					out.writeUTF(track.file);
					out.writeUTF(track.title);
					out.writeUTF(track.description);
					out.writeUTF(track.type);
				}
			}
		}
	}

	/**
	 * Builds a playlist with a track for each file, taking the same index in the other arrays.
	 */
	public static class PlaylistExpander
	{
		enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

		public String source = "", prefix = "", folder = "", options = "";
		volatile ExpandState state = ExpandState.PENDING;
		private final String id, name;
		private String[] files, titles, descriptions, trackTypes;

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * The arrays are kept, not copied. files must be set before expand is called; the other
		 * arrays may be null or shorter than files.
		 */
		public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		/**
		 * Returns null once cancelled.
		 */
		public Playlist expand()
		{
			if(state == ExpandState.PENDING)
				state = ExpandState.RUNNING;

			Playlist playlist = new Playlist(id, name);
			playlist.source = source;
			playlist.prefix = prefix;
			playlist.folder = folder;
			playlist.options = options;

			// files alone sets the track count. For example, files {a, b, c} with titles {A, B}
			// gives the titles A, B and "".
			for(int i = 0; i < files.length; i++)
			{
				// The check runs before each track, so a cancel takes effect between tracks and
				// the partly built playlist is dropped.
				if(isCancelled())
					return null;
				playlist.tracks.add(new Track(files[i], item(titles, i), item(descriptions, i), item(trackTypes, i)));
			}
			state = ExpandState.DONE;

			return playlist;
		}

		// "" where the array is missing or shorter than the files
		private static String item(String[] array, int i)
		{
			return (array != null && i < array.length) ? array[i] : "";
		}

		public void cancel()
		{
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == ExpandState.CANCELLED;
		}
	}
}
