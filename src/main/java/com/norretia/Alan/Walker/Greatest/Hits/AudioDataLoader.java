/*
 * Probes a resource through the content resolver by opening it for reading and closing it at once,
 * so only the uri is passed on.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Opens a track's audio to check that it can be had, and reports it to a LoadCallback before
 * load returns: onLoaded with the audio, or onStatus with the resource and a failure status.
 */
public class AudioDataLoader
{
	/** The resource is not there. */
	public static final int STATUS_NOT_FOUND = -1;
	/** The resource is there but can't be read. */
	public static final int STATUS_UNREADABLE = -3;

	public interface LoadCallback
	{
		void onLoaded(AudioData audioData);

		void onStatus(String resource, int status);
	}

	private final Context context;

	public AudioDataLoader(Context context)
	{
		this.context = context;
	}

	public void load(String resource, LoadCallback callback)
	{
		Uri uri = Uri.parse(resource);
		try (AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r"))
		{
			// A provider that returns no descriptor counts as not found.
			if (descriptor == null)
			{
				callback.onStatus(resource, STATUS_NOT_FOUND);
				return;
			}
		}
		catch (FileNotFoundException e)
		{
			callback.onStatus(resource, STATUS_NOT_FOUND);
			return;
		}
		catch (IOException | RuntimeException e)
		{
			callback.onStatus(resource, STATUS_UNREADABLE);
			return;
		}
		// Called outside the try, so an exception thrown by onLoaded is not reported as
		// unreadable.
		callback.onLoaded(new AudioData(uri));
	}
}
