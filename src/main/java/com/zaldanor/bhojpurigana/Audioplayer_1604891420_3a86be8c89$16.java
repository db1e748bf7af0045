package com.zaldanor.bhojpurigana;

final class Audioplayer_1604891420_3a86be8c89$16 implements MetadataDownloader.DownloadListener {
	final Audioplayer_1604891420_3a86be8c89 player;
	final AudioItem item;

	Audioplayer_1604891420_3a86be8c89$16(Audioplayer_1604891420_3a86be8c89 player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onMetadata(AudioMetadata meta) {
		Audioplayer_1604891420_3a86be8c89.access$3300(player, item, meta);
	}

	@Override
	public final void onStatus(String duration, int result) {
		// Only results -3 and -1 store the duration. Any other result leaves trackDuration
		// unchanged.
		if (result == -3 || result == -1) {
			player.trackDuration = duration;
		}
	}
}
