/*
 * Runs on the main thread when all of a track's tags were missing. It ends the wait, then shows
 * dialog 2 with only the track's own title and description.
 */
package com.zaldanor.bhojpurigana;

/**
 * Same flow as the track-info callback, but with no info: every field except title and path is
 * cleared.
 */
final class AudioplayerActivity_NoTrackInfoRunnable
    implements Runnable
{

    AudioplayerActivity_NoTrackInfoRunnable(AudioPlayerActivity audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        AudioPlayerActivity.endGettingTrackInfo(owner);
        // Called after endGettingTrackInfo, so the info bar shows again.
        AudioPlayerActivity.updateTrackInfoBarVisibility(owner);
        // Title and path always come from the item itself.
        owner.trackTitle = item.title;
        // Cleared so tags shown for an earlier track do not carry over.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        AudioPlayerActivity.updateTrackInfoBarText(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioPlayerActivity owner;
    final AudioItem item;
}
