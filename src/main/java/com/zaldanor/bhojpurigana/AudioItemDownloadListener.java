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
    public final void onStatus( String chapterfile, int errorCode )
    {
        // Copy error message if download error occurred.
        switch (errorCode)
        {
            // Only these two codes store chapterfile as the player's download error message; every
            // other code is ignored.
            case -3:
            case -1:
                {
                    player.downloadError = chapterfile;
                    break;
                }    
            default:
                {
                    break;
                }    
        }
    }
}
