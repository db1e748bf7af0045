/*
 * A Runnable bound to one activity and one item. It ends the activity's track-info lookup, fills
 * the track fields from the item alone and shows the result.
 */
package com.zaldanor.bhojpurigana;

/**
 * Used when no track info is available. It shows only the item's title and description, blanks the
 * other fields, then opens dialog 2.
 */
final class PlayerNoTrackInfoRunnable implements Runnable {

	@Override
	public final void run()
	{
		// removeDialog, unlike dismissDialog, also drops the activity's saved instance of the
		// dialog, so a later showDialog(3) builds it afresh.
		owner.removeDialog(3);
		AudioPlayerActivity.endGettingTrackInfo(owner);
		AudioPlayerActivity.updateTrackInfoBarVisibility(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;
		AudioPlayerActivity.updateTrackInfoBarText(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	PlayerNoTrackInfoRunnable(AudioPlayerActivity activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}
	
	final AudioPlayerActivity owner;
	final AudioItem item;
}
