/*
 * Ties a metadata download to the AudioItem it was started for. Successful loads are handed to
 * AudioPlayerActivity.postTrackInfo with that item. Status reports are filtered so only the
 * UNREADABLE and BAD_URL codes store their message in the activity's downloadError field.
 */
package com.zaldanor.bhojpurigana;

/**
 * Receives the metadata download callbacks for an audio item.
 */
final class Audioplayer_1605040973_c29de22561_DownloadListener implements MetadataFetcher.DownloadListener{
    
    /** The outer. */
    final AudioPlayerActivity outer;
    
    /** The item. */
    final AudioItem item;

    /**
     * Instantiates a new download listener.
     *
     * @param activity the activity
     * @param audioItem the audio item
     */
    Audioplayer_1605040973_c29de22561_DownloadListener(AudioPlayerActivity activity, AudioItem audioItem) {
        super();
        // The item is fixed when the listener is built, so each callback acts on the item this
        // download was started for.
        outer = activity;
        item = audioItem;
    }

    /* (non-Javadoc)
     * @see com.zaldanor.bhojpurigana.MetadataFetcher.DownloadListener#onStatus(java.lang.String, int)
     */
    @Override
    public final void onStatus(String message, int downloadStatus) {
        // Only statuses -3 and -1 record the message in downloadError. Every other status is ignored.
        if (downloadStatus == MetadataFetcher.UNREADABLE || downloadStatus == MetadataFetcher.BAD_URL) {
            // Overwrites any earlier message, so downloadError holds the message of the latest
            // matching status.
            outer.downloadError = message;
        }
    }

    /* (non-Javadoc)
     * @see com.zaldanor.bhojpurigana.MetadataFetcher.DownloadListener#onMetadataLoaded(com.zaldanor.bhojpurigana.AudioMetadata)
     */
    @Override
    public final void onMetadataLoaded(AudioMetadata metadata) {
        // The metadata is passed on as received, and postTrackInfo gets the item captured in the
        // constructor rather than anything taken from the metadata.
        AudioPlayerActivity.postTrackInfo(outer, item, metadata);
    }
}
