/*
 * Relays a MetadataFetcher's callbacks, which arrive on the fetcher's thread, to the activity it
 * was built with. The fetcher reports a failure by onStatus followed by onMetadataLoaded with
 * null, so downloadError holds the failure message by the time postTrackInfo gets the null
 * metadata.
 */
package com.zaldanor.bhojpurigana;

final class Audioplayer_1617769038_0a1e1066bb_DownloadListener implements MetadataFetcher.DownloadListener {
    final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1617769038_0a1e1066bb_DownloadListener(final AudioPlayerActivity activity, final AudioItem item) {
    super();
    this.activity = activity;
    this.item = item;
}

    @Override
    public final void onMetadataLoaded(final AudioMetadata downloadResult) {
        // Passes along the item captured when the download was requested, so the result stays
        // paired with it.
        AudioPlayerActivity.postTrackInfo(this.activity, this.item, downloadResult);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        // Only codes -3 and -1 store the message. Other errors are dropped without any change.
        if(code == MetadataFetcher.UNREADABLE || code == MetadataFetcher.BAD_URL) {
            this.activity.downloadError = message;
        }
    }
}
