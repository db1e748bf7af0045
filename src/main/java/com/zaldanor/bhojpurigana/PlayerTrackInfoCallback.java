/*
 * Receives a fetched TrackInfo for one item and copies it into the activity's track fields. The
 * title and description always come from the item itself, and the comment is always blank.
 * Afterwards it refreshes the activity's track-info bar and switches the visible dialog.
 */
package com.zaldanor.bhojpurigana;

/**
 * When track info arrives, fills the activity's track fields for item and replaces dialog 3 with
 * dialog 2.
 */
final class PlayerTrackInfoCallback implements TrackInfoCallback {

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		AudioPlayerActivity.endGettingTrackInfo(owner);
		// The title is taken from the item because TrackInfo carries only artist, album and genre.
		owner.trackTitle = item.title;
		// A null result blanks artist, album and genre so no values from the previous track
		// remain.
		if(trackinfo != null)
		{
			owner.trackArtist = trackinfo.artist;
			owner.trackAlbum = trackinfo.album;
			owner.trackGenre = trackinfo.genre;
		} else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackDescription = item.description;
		AudioPlayerActivity.updateTrackInfoBarText(owner);
		owner.showingTrackInfo = true;
		AudioPlayerActivity.updateTrackInfoBarVisibility(owner);
		owner.showDialog(2);
	}

	PlayerTrackInfoCallback(AudioPlayerActivity activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}
	
	final AudioPlayerActivity owner;
	final AudioItem item;
}
