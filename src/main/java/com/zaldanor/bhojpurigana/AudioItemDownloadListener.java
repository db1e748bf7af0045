package com.zaldanor.bhojpurigana;

/** 
 * Download listener for a stream item tapped in a select stream dialog.
 */
final class AudioItemDownloadListener implements MetadataFetcher.DownloadListener
{
    final AudioPlayerActivity player;
    final AudioItem item;
    AudioItemDownloadListener( AudioPlayerActivity player,
                               AudioItem item )
    {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded( AudioMetadata result )
    {
        // Passes the item on, so the player knows which stream item the metadata belongs to.
        AudioPlayerActivity.postTrackInfo(player, item, result);
    }
    
    @Override
    public final void onStatus( String message, int errorCode )
    {
        // Copy error message if download error occurred.
        switch (errorCode)
        {
            // Only these two codes store the message as the player's download error; every
            // other code is ignored.
            case MetadataFetcher.UNREADABLE:
            case MetadataFetcher.BAD_URL:
                {
                    player.downloadError = message;
                    break;
                }    
            default:
                {
                    break;
                }    
        }
    }
}
