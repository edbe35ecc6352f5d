/*
 * All four fields are final and set once. path is the text AudioDataLoader parses with Uri.parse
 * when the track is played.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

/**
 * One track of a playlist: the path (a uri) of its audio and the texts shown for it.
 */
public class AudioItem
{
	public final String title;
	public final String path;
	public final String description;
	public final String trackType;

	public AudioItem(String title, String path, String description, String trackType)
	{
		this.title = title;
		this.path = path;
		this.description = description;
		this.trackType = trackType;
	}
}
