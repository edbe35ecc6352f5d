/*
 * Reads a track's artist, album, genre and title tags with MediaMetadataRetriever on a pool thread
 * and hands the outcome back on the main thread. The background step only picks a Runnable: a call
 * to the tag callback, noTags or failure. onPostExecute then runs it, so every outcome reaches the
 * caller on the main thread by the same path.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

/**
 * A track's tags, blank where the track has none of them.
 */
public class TrackInfo
{
	public final String artist;
	public final String album;
	public final String genre;
	public final String description;

	private TrackInfo(String artist, String album, String genre, String description)
	{
		this.artist = artist;
		this.album = album;
		this.genre = genre;
		this.description = description;
	}

	/**
	 * Reads the tags of the track at path off the main thread, then on the main thread hands
	 * them to callback (null when there are none), or runs failure when the track can't be read.
	 * A streamed (http) track has no tags to read: noTags runs instead. Cancelling the returned
	 * task drops the result.
	 */
	static AsyncTask<Void, Void, Runnable> read(final Context context, final String path,
			final TrackInfoCallback callback, final Runnable noTags, final Runnable failure)
	{
		AsyncTask<Void, Void, Runnable> task = new AsyncTask<Void, Void, Runnable>()
		{
			@Override
			protected Runnable doInBackground(Void... none)
			{
				Uri uri = Uri.parse(path);
				// Only http and https skip the retriever; any other scheme, or none, is read as a
				// local source.
				if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) return noTags;

				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try
				{
					retriever.setDataSource(context, uri);
					String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
					String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
					// The title tag fills the description field.
					String description = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
					// Null only when all four tags are missing. If any one is present, the missing
					// others become empty strings through blank.
					final TrackInfo info = artist == null && album == null && genre == null && description == null
							? null : new TrackInfo(blank(artist), blank(album), blank(genre), blank(description));
					return () -> callback.onTrackInfo(info);
				}
				catch (RuntimeException e)
				{
					return failure;
				}
				finally
				{
					// Release runs on every path, failure included. An error while releasing is
					// swallowed so it cannot replace the Runnable being returned.
					try { retriever.release(); } catch (Exception e) { /* nothing left to free */ }
				}
			}

			@Override
			protected void onPostExecute(Runnable result)
			{
				result.run();
			}
		};
		// The pool executor lets this read run beside other AsyncTasks instead of queueing behind
		// them on the serial default executor.
		return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static String blank(String tag)
	{
		return tag == null ? "" : tag;
	}
}
