/*
 * Receives a MetadataFetcher's callbacks on the fetcher's own thread and hands them to the
 * activity. On a failed read the fetcher calls onStatus and then onMetadataLoaded with null, so
 * downloadError is already set when postTrackInfo receives the null metadata.
 */
package com.zaldanor.bhojpurigana;

/**
 * Each listener is bound to one item, and a result is passed on together with that item.
 */
final class Audioplayer_1613138807_3bdcef877a_DownloadListener implements MetadataFetcher.DownloadListener {
    final AudioPlayerActivity activity;

    final AudioItem item;

    Audioplayer_1613138807_3bdcef877a_DownloadListener(AudioPlayerActivity audioplayer, AudioItem item) {
        this.activity = audioplayer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(AudioMetadata metadata) {
        AudioPlayerActivity.postTrackInfo(this.activity, this.item, metadata);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 keep the message. Messages with other codes are dropped.
        if (code == MetadataFetcher.UNREADABLE || code == MetadataFetcher.BAD_URL)
            this.activity.downloadError = message;
    }
}
