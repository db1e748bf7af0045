package com.zaldanor.bhojpurigana;

/**
 * Fills in the track info of an audio item from the item alone.
 */
final class Audioplayer_1605040973_c29de22561$18 implements Runnable {
    
    /** The outer. */
    final Audioplayer_1605040973_c29de22561 outer;
    
    /** The item. */
    final AudioItem item;

    /**
     * Instantiates a new runnable.
     *
     * @param audioplayer_1605040973_c29de22561 the audioplayer_1605040973_c29de22561
     * @param audioItem the audio item
     */
    Audioplayer_1605040973_c29de22561$18(Audioplayer_1605040973_c29de22561 audioplayer_1605040973_c29de22561, AudioItem audioItem) {
        super();
        outer = audioplayer_1605040973_c29de22561;
        item = audioItem;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // This fills the same fields as the track info callback does when it gets no trackInfo.
        // The difference is that updateBackground runs here before those fields are set.
        outer.removeDialog(3);

        outer.onTrackInfoFinished();
        outer.updateBackground();

        outer.currentArtist = item.artist;
        outer.currentAlbum = "";
        outer.currentYear = "";
        outer.currentBitrate = "";

        outer.currentAlbumArt = "";

        outer.currentTitle = item.title;

        // saveInfo runs before trackInfoLoaded is set to true, the same order the track info
        // callback uses.
        outer.saveInfo();
        outer.trackInfoLoaded = true;

        outer.showDialog(2);
    }

}
