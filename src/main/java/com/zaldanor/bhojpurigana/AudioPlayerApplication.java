/*
 * Stores the Application instance in a static field during onCreate, so the field is set before
 * any activity or service of the process runs.
 */
package com.zaldanor.bhojpurigana;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that is handed none: NetworkUtils.isOnline and
 * AudioCacheMap.getDirectory. The manifest's application tag names this class.
 */
public class AudioPlayerApplication extends Application {
	static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}
}
