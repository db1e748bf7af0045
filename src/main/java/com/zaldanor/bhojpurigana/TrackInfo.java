/*
 * All three fields are final and set only in the constructor, so an instance never changes after
 * it has been handed to a TrackInfoCallback.
 */
package com.zaldanor.bhojpurigana;

/**
 * A track's tags as the screen shows them: a tag the track lacks is an empty string.
 */
final class TrackInfo {

	TrackInfo(String artist, String album, String genre)
	{
		this.artist = artist == null ? "" : artist;
		this.album = album == null ? "" : album;
		this.genre = genre == null ? "" : genre;
	}

	final String artist;
	final String album;
	final String genre;
}
