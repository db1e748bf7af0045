/*
 * Immutable holder of three tags; postTrackInfo treats all three being null as a track with no
 * info.
 */
package com.zaldanor.bhojpurigana;

/**
 * The tags MetadataFetcher read from one track, each null when the track has none.
 */
final class AudioMetadata {

	AudioMetadata(String artist, String album, String genre)
	{
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}

	final String artist;
	final String album;
	final String genre;
}
