/*
 * Holds one immutable track record whose four fields are set once in the constructor; the grid
 * adapter reads the title, a tap reads the url, and the track-info callbacks read the title and
 * description.
 */
package com.zaldanor.bhojpurigana;

/**
 * One track of a playlist: where its file is, the title and description shown for it, and its
 * track type.
 */
final class AudioItem {

	AudioItem(String url, String title, String description, String trackType)
	{
		this.url = url;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	final String url;
	final String title;
	final String description;
	final String trackType;
}
