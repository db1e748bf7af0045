package com.zaldanor.bhojpurigana;

/**
 * Same flow as the track-info callback, but with no info: every field except title and path is
 * cleared.
 */
final class AudioplayerActivity$18
    implements Runnable
{

    AudioplayerActivity$18(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        AudioplayerActivity.access$5300(owner);
        AudioplayerActivity.access$5500(owner);
        // Title and path always come from the item itself.
        owner.trackTitle = val$item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackPath = val$item.path;
        AudioplayerActivity.access$5100(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }

    final AudioplayerActivity owner;
    final AudioItem val$item;
}
