/*
 * Passes a fetcher's results for one captured track to AudioPlayerActivity in the same way as
 * AudioTrackDownloadListener: metadata goes through postTrackInfo, and unreadable or bad-URL
 * statuses set downloadError.
 */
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
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(AudioMetadata metadata)
    {
        // Runs on the fetcher's thread; postTrackInfo hands the result on to the main thread.
        AudioPlayerActivity.postTrackInfo(owner, item, metadata);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 record the message; all other codes are ignored.
        if(i == MetadataFetcher.UNREADABLE || i == MetadataFetcher.BAD_URL)
            owner.downloadError = s;
    }

    final AudioPlayerActivity owner;
    final AudioItem item;
}
