package com.zaldanor.bhojpurigana;

/**
 * Same flow as the track-info callback, but with no info: every field except title and path is
 * cleared.
 */
final class AudioplayerActivity$18
    implements Runnable
{

    AudioplayerActivity$18(AudioPlayerActivity audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        AudioPlayerActivity.access$5300(owner);
        AudioPlayerActivity.access$5500(owner);
        // Title and path always come from the item itself.
        owner.trackTitle = val$item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = val$item.description;
        AudioPlayerActivity.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioPlayerActivity owner;
    final AudioItem val$item;
}
