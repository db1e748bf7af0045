package com.zaldanor.bhojpurigana;

/**
 * Used when no track info is available. It shows only the item's title and description, blanks the
 * other fields, then opens dialog 2.
 */
final class AudioPlayerActivity$18 implements Runnable {

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		AudioPlayerActivity.access$5300(owner);
		AudioPlayerActivity.access$5500(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;
		AudioPlayerActivity.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	AudioPlayerActivity$18(AudioPlayerActivity activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}
	
	final AudioPlayerActivity owner;
	final AudioItem item;
}
