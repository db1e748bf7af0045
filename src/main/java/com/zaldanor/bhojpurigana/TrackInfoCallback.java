/*
 * Implementations may receive null; PlayerTrackInfoCallback then blanks the tag fields.
 */
package com.zaldanor.bhojpurigana;

/**
 * Receives a track's info on the main thread.
 */
interface TrackInfoCallback {

	void onTrackInfo(TrackInfo trackinfo);
}
