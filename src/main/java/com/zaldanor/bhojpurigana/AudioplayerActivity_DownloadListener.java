package com.zaldanor.bhojpurigana;

/**
 * Forwards the downloaded metadata for the captured item to the activity.
 */
final class AudioplayerActivity_DownloadListener
    implements MetadataFetcher.DownloadListener
{

    AudioplayerActivity_DownloadListener(AudioPlayerActivity audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(AudioMetadata metadata)
    {
        AudioPlayerActivity.postTrackInfo(owner, val$item, metadata);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 record the message; all other codes are ignored.
        if(i == -3 || i == -1)
            owner.downloadError = s;
    }

    final AudioPlayerActivity owner;
    final AudioItem val$item;
}
