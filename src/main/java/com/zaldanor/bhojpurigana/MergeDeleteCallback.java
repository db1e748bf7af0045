package com.zaldanor.bhojpurigana;

/**
 * Callback passed to FileDeleter after a merge; the result of deleting the merged cache file needs
 * no follow-up.
 */
final class MergeDeleteCallback implements FileDeleter.DeleteCallback {
	final AudioCacheService service;
	final String path;

	MergeDeleteCallback(AudioCacheService service, String path) {
		this.service = service;
		this.path = path;
	}

	@Override
	public void onDeleted(boolean success) {
		// nothing to do once the merged cache file is deleted
	}
}
