/*
 * Carries MetadataFetcher's results for one tapped track back to the activity. Loaded metadata
 * goes to postTrackInfo; unreadable and bad-URL statuses leave their message in the activity's
 * downloadError field.
 */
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
        // Runs on the fetcher's thread; postTrackInfo does the move to the main thread.
        AudioPlayerActivity.postTrackInfo(player, item, metadata);
    }

    @Override
    public final void onStatus(String message, int errorCode)
    {
        // Only error codes -3 and -1 record the message; other codes are ignored.
        boolean errorOccurred = ((MetadataFetcher.UNREADABLE == errorCode) || (MetadataFetcher.BAD_URL == errorCode));

        if (errorOccurred)
        {
            // A later error overwrites the earlier message.
            player.downloadError = message;
        }
    }

    private final AudioPlayerActivity player;
    private final AudioItem item;

}
