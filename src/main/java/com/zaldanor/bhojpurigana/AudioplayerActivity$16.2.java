package com.zaldanor.bhojpurigana;

/**
 * Forwards the downloaded metadata for the captured item to the activity.
 */
final class AudioplayerActivity$16
    implements ResultCallback.DownloadListener
{

    AudioplayerActivity$16(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onResult(AudioMetadata metadata)
    {
        AudioplayerActivity.access$3300(owner, val$item, metadata);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 record the message; all other codes are ignored.
        if(i == -3 || i == -1)
            owner.errorMessage = s;
    }

    final AudioplayerActivity owner;
    final AudioItem val$item;
}
