/*
 * Holds only the parsed uri; the descriptor AudioDataLoader opened has already been closed.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import android.net.Uri;

/**
 * Audio that AudioDataLoader found readable, ready to hand to the player.
 */
public class AudioData
{
	public final Uri uri;

	AudioData(Uri uri)
	{
		this.uri = uri;
	}
}
