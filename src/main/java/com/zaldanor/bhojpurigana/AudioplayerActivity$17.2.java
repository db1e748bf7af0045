package com.zaldanor.bhojpurigana;

/**
 * Fills the track fields for the captured item from looked-up info, then swaps dialog 3 for dialog
 * 2.
 */
final class AudioplayerActivity$17
    implements TrackInfoCallback
{

    AudioplayerActivity$17(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        AudioplayerActivity.access$5300(owner);
        owner.trackTitle = val$item.title;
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
        owner.trackPath = val$item.path;
        AudioplayerActivity.access$5100(owner);
        owner.trackInfoShown = true;
        AudioplayerActivity.access$5500(owner);
        owner.showDialog(2);
    }

    final AudioplayerActivity owner;
    final AudioItem val$item;
}
