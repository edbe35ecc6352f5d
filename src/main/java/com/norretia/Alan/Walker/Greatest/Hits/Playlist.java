/*
 * Holds one playlist as fixed values and moves it between memory and a JSON file in the app's
 * private files. PlaylistLoader parses a file into a Playlist, or writes one back with a fresh
 * timestamp. PlaylistBuilder assembles one from parallel string arrays. Both can be cancelled from
 * another thread, which their volatile fields make visible, and both report pending, running or
 * done through a small state enum. The key names that save writes are the ones read expects, so
 * the two must change together.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. PlaylistLoader reads and writes it as a JSON file in
 * the app's private files, and PlaylistBuilder makes it from the track arrays in the resources.
 */
public class Playlist
{
	public final String id;
	public final String name;
	public final String description;
	public final String author;
	public final String image;
	public final String genre;
	public final String publisher;
	public final String settings;
	public final List<AudioItem> tracks;

	Playlist(String id, String name, String description, String author, String image, String genre,
			String publisher, String settings, List<AudioItem> tracks)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.author = author;
		this.image = image;
		this.genre = genre;
		this.publisher = publisher;
		this.settings = settings;
		// The wrapper is a view of the given list, not a copy, so the list passed in must not be
		// changed afterwards.
		this.tracks = Collections.unmodifiableList(tracks);
	}

	/**
	 * Reads a playlist file (load, then createPlaylist) or writes one (save). A loader is pending
	 * until it starts, running while it reads or writes, and done after.
	 */
	public static class PlaylistLoader
	{
		public enum CancelState { NONE, CANCELLED }

		private enum State { PENDING, RUNNING, DONE }

		/**
		 * Public and volatile so another thread can set CANCELLED mid-load. Nothing in the loader
		 * resets it, so a cancelled loader stays cancelled.
		 */
		public volatile CancelState cancelState = CancelState.NONE;

		/** When the file was saved, in milliseconds since the epoch. */
		public long timestamp;

		private volatile State state = State.PENDING;
		private Playlist playlist;
		/**
		 * Set only when the contents are not playlist JSON; a file that can't be opened or read
		 * throws IOException from load instead.
		 */
		private boolean failed;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file. A file that is there but is no playlist sets hasFailed instead of
		 * throwing; a cancelled loader reads nothing.
		 */
		public void load(Context context, String file) throws IOException
		{
			// Checked before the state changes, so a loader cancelled up front stays pending and
			// opens no file.
			if (isCancelled()) return;
			state = State.RUNNING;
			try (InputStream in = context.openFileInput(file))
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Stops at the end of the stream or at a cancel, which is checked between 8 KB
				// chunks; for example, a 20000-byte file takes reads of 8192, 8192 and 3616 bytes.
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
				{
					bytes.write(buffer, 0, n);
				}
				// A loader cancelled mid-read parses nothing, so playlist keeps its earlier value
				// and failed stays false.
				if (!isCancelled())
				{
					read(new JSONObject(bytes.toString("UTF-8")));
				}
			}
			catch (JSONException e)
			{
				failed = true;
			}
			finally
			{
				// Runs on success, on a parse failure and on an IOException alike, so isRunning is
				// false once load returns.
				state = State.DONE;
			}
		}

		/**
		 * Missing timestamp, tracks or id, or a track without title or path, throws JSONException,
		 * which load turns into failed. The other fields use optString, so they are empty when
		 * absent.
		 */
		private void read(JSONObject json) throws JSONException
		{
			timestamp = json.getLong("timestamp");
			JSONArray items = json.getJSONArray("tracks");
			List<AudioItem> tracks = new ArrayList<>();
			for (int i = 0; i < items.length(); i++)
			{
				JSONObject item = items.getJSONObject(i);
				tracks.add(new AudioItem(item.getString("title"), item.getString("path"),
						item.optString("description"), item.optString("trackType")));
			}
			// Built only after every track has parsed, so a bad track partway through leaves
			// playlist as it was.
			playlist = new Playlist(json.getString("id"), json.optString("name"),
					json.optString("description"), json.optString("author"), json.optString("image"),
					json.optString("genre"), json.optString("publisher"), json.optString("settings"),
					tracks);
		}

		/** Writes the playlist with the time of saving. */
		public void save(Context context, String file) throws IOException
		{
			// Unlike load, save does not look at cancelState. It needs a playlist, given by the
			// second constructor or an earlier load. JSON errors are rethrown as IOException, so
			// callers handle one kind of failure.
			state = State.RUNNING;
			try (FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE))
			{
				JSONArray items = new JSONArray();
				for (AudioItem track : playlist.tracks)
				{
					items.put(new JSONObject().put("title", track.title).put("path", track.path)
							.put("description", track.description).put("trackType", track.trackType));
				}
				// Kept in the field as well as written, so after save it equals what a later load
				// of the same file reads back.
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("name", playlist.name).put("description", playlist.description)
						.put("author", playlist.author).put("image", playlist.image)
						.put("genre", playlist.genre).put("publisher", playlist.publisher)
						.put("settings", playlist.settings).put("tracks", items);
				// Encoded as UTF-8, the charset load decodes with.
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
			finally
			{
				state = State.DONE;
			}
		}

		public boolean hasFailed()
		{
			return failed;
		}

		/** The playlist that load read, or null before a load. */
		public Playlist createPlaylist(Context context)
		{
			return playlist;
		}

		public boolean isCancelled()
		{
			return cancelState == CancelState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}
	}

	/**
	 * Makes a playlist from parallel arrays of track files, titles, descriptions and track types,
	 * with the metadata set on its fields. A cancelled builder builds nothing.
	 */
	public static class PlaylistBuilder
	{
		private enum State { PENDING, RUNNING, DONE }

		public String description;
		public String author;
		public String image;
		public String genre;
		public String publisher;
		public String settings;

		private final String id;
		private final String name;
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * Volatile so a cancel from another thread stops addTracks' loop and makes build return
		 * null.
		 */
		private volatile boolean cancelled;
		private volatile State state = State.PENDING;

		public PlaylistBuilder(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/** One track for each file, with the entries of the same index in the other arrays. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			state = State.RUNNING;
			// Cancel is checked before each track. The other three arrays are indexed with the
			// same i, so they must be at least as long as files.
			for (int i = 0; i < files.length && !cancelled; i++)
			{
				// The title comes first and the file goes in as the path, the same order load uses
				// when it reads a track.
				tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		public Playlist build()
		{
			// DONE is set even when cancelled, so isPending and isRunning are both false after any
			// build.
			state = State.DONE;
			if (cancelled) return null;
			// Metadata fields never set stay null here, while a loaded playlist has them empty.
			return new Playlist(id, name, description, author, image, genre, publisher, settings, tracks);
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}
	}
}
