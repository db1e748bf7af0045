/*
 * Runs on the main thread with the tags looked up for one tapped track. It ends the wait and fills
 * the activity's track fields, then shows dialog 2.
 */
package com.zaldanor.bhojpurigana;

/**
 * Fills the track fields for the captured item from looked-up info, then swaps dialog 3 for dialog
 * 2.
 */
final class AudioplayerActivity_TrackInfoCallback
    implements TrackInfoCallback
{

    AudioplayerActivity_TrackInfoCallback(AudioPlayerActivity audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Removed rather than dismissed, so the next tap builds a new progress dialog.
        owner.removeDialog(3);
        AudioPlayerActivity.endGettingTrackInfo(owner);
        owner.trackTitle = item.title;
        // A null lookup clears artist, album and genre so values from a previous track are not
        // shown.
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
        // Every field is set before this, because onPrepareDialog copies the fields into the
        // dialog when it is shown.
        owner.showDialog(2);
    }

    final AudioPlayerActivity owner;
    final AudioItem item;
}
