package com.zaldanor.bhojpurigana;

/**
 * A callback implementation for metadata that gets information
 * about the specified track.
 */
final class AudioTrackDownloadListener implements MetadataFetcher.DownloadListener {
    AudioTrackDownloadListener(AudioPlayerActivity player, AudioItem audio) {
        this.player = player;
        item = audio;
    }

    @Override
    public final void onMetadataLoaded(AudioMetadata metadata)
    {
        AudioPlayerActivity.postTrackInfo(player, item, metadata);
    }

    @Override
    public final void onStatus(String trackUrl, int errorCode)
    {
        // Only error codes -3 and -1 record the failed URL; other codes are ignored.
        boolean errorOccurred = ((-3 == errorCode) || (-1 == errorCode));

        if (errorOccurred)
        {
            player.downloadError = trackUrl;
        }
    }

    private final AudioPlayerActivity player;
    private final AudioItem item;

}
