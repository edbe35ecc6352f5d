/*
 * Both notifications just replace the one shared playlist, and volatile makes the newest
 * assignment visible to readers on any thread.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

/**
 * The player's side of the playlists: the PlaylistManagers tell it of each playlist that they
 * load or expand, and it keeps the last one so that playback follows the tracks it knows.
 */
final class AudioService
{
	static volatile Playlist playlist;

	private AudioService()
	{
	}

	static void onPlaylistLoaded(Playlist playlist)
	{
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist)
	{
		AudioService.playlist = playlist;
	}
}
