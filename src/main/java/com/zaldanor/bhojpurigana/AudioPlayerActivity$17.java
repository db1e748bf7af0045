package com.zaldanor.bhojpurigana;

/**
 * When track info arrives, fills the activity's track fields for item and replaces dialog 3 with
 * dialog 2.
 */
final class AudioPlayerActivity$17 implements TrackInfoCallback {

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		AudioPlayerActivity.access$5300(owner);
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
		AudioPlayerActivity.access$5100(owner);
		owner.showingTrackInfo = true;
		AudioPlayerActivity.access$5500(owner);
		owner.showDialog(2);
	}

	AudioPlayerActivity$17(AudioPlayerActivity activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}
	
	final AudioPlayerActivity owner;
	final AudioItem item;
}
