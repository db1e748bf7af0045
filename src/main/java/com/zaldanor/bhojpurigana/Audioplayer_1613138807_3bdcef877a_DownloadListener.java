package com.zaldanor.bhojpurigana;

/**
 * Each listener is bound to one item, and a result is passed on together with that item.
 */
final class Audioplayer_1613138807_3bdcef877a_DownloadListener implements MetadataFetcher.DownloadListener {
    final AudioPlayerActivity this$0;

    final AudioItem item;

    Audioplayer_1613138807_3bdcef877a_DownloadListener(AudioPlayerActivity audioplayer, AudioItem item) {
        this.this$0 = audioplayer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(AudioMetadata metadata) {
        AudioPlayerActivity.postTrackInfo(this.this$0, this.item, metadata);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 keep the message. Messages with other codes are dropped.
        if (code == -3 || code == -1)
            this.this$0.downloadError = message;
    }
}
