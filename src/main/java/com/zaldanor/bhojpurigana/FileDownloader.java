/*
 * Turns each start intent into one HTTP GET written to a local file on the IntentService's single
 * worker thread, reporting DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR by local
 * broadcast. Cancels bypass the queue: onStartCommand records the URL at once on the main thread,
 * and the running download checks that shared set between reads.
 */
package com.zaldanor.bhojpurigana;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads the URL of each start intent into its TO_PATH file, one at a time on the worker
 * thread. Every broadcast carries the start intent's extras, so AudioCacheService gets back the
 * cache file name and the autoplay intent it sent.
 */
public class FileDownloader extends IntentService {
	public static final String ACTION_CANCEL = "com.zaldanor.bhojpurigana.FileDownloader.action.CANCEL";

	public static final String BROADCAST_DOWNLOADING = "com.zaldanor.bhojpurigana.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.zaldanor.bhojpurigana.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_PROGRESS = "com.zaldanor.bhojpurigana.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_CANCELLED = "com.zaldanor.bhojpurigana.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.zaldanor.bhojpurigana.FileDownloader.broadcast.ERROR";

	/**
	 * URLs to stop. A cancel adds its URL as soon as it arrives and removes it when the queue
	 * reaches it, so it stops the downloads requested before it and none after.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// The set is concurrent because this runs on the main thread while onHandleIntent
			// reads it on the worker.
			cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void send(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void sendError(Intent request, String message) {
		// The error carries all the request's extras plus the message, so the receiver knows which
		// download failed.
		send(new Intent(BROADCAST_ERROR).putExtras(request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.remove(fromUri);
			return;
		}
		// A download marked before it starts is never opened; only CANCELLED is sent, with no
		// DOWNLOADING before it.
		if (cancelled.contains(fromUri)) {
			send(new Intent(BROADCAST_CANCELLED).putExtras(intent));
			return;
		}
		final File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		HttpURLConnection connection = null;
		OutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.zaldanor.bhojpurigana.extra.ACCEPT_HEADER"));
			// getResponseCode sends the request and blocks until the headers arrive; any code
			// other than 200, even another 2xx, is reported as an error.
			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			// "text/html; charset=utf-8" is compared as "text/html"
			final String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.zaldanor.bhojpurigana.extra.UNACCEPTABLE_MIME_TYPES");
			// With a null list every type is accepted, and a missing Content-Type is compared as
			// the empty string.
			if (unacceptable != null && unacceptable.contains(type)) {
				sendError(intent, "Refused content type " + type);
				return;
			}
			// DOWNLOADING is sent only after the status and type checks pass, and before the file
			// is created.
			send(new Intent(BROADCAST_DOWNLOADING).putExtras(intent));
			// getContentLength gives -1 when the length is unknown, and that -1 is sent as
			// TOTAL_BYTES.
			final long total = connection.getContentLength();
			final InputStream in = connection.getInputStream();
			// Opening the stream creates or truncates the file, so an earlier file at this path is
			// lost even if this download then fails.
			out = new FileOutputStream(file);
			final byte[] buffer = new byte[8192];
			long bytes = 0;
			// Starting at 0 makes the first chunk always send a progress broadcast.
			long lastProgressTime = 0;
			boolean stopped = false;
			try {
				// read returns -1 at the end of the stream, which ends the loop; the cancel check
				// follows each completed read, so a cancel is noticed at most one buffer of 8192
				// bytes later.
				for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
					if (cancelled.contains(fromUri)) {
						stopped = true;
						break;
					}
					out.write(buffer, 0, count);
					bytes += count;
					// at most two progress broadcasts a second
					if (System.currentTimeMillis() - lastProgressTime >= 500) {
						lastProgressTime = System.currentTimeMillis();
						send(new Intent(BROADCAST_PROGRESS).putExtras(intent)
								.putExtra("com.zaldanor.bhojpurigana.extra.PROGRESS_BYTES", bytes)
								.putExtra("com.zaldanor.bhojpurigana.extra.TOTAL_BYTES", total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (stopped) {
				// The partial file is removed before CANCELLED is sent, so no half-written file is
				// left behind.
				file.delete();
				send(new Intent(BROADCAST_CANCELLED).putExtras(intent));
			} else {
				// DOWNLOADED carries no byte count, and the last PROGRESS broadcast can lag the
				// final count by up to 500 ms.
				send(new Intent(BROADCAST_DOWNLOADED).putExtras(intent));
			}
		} catch (IOException e) {
			// only a file this download has begun writing is removed
			if (out != null) {
				file.delete();
			}
			// e.toString gives the exception's class name followed by its message.
			sendError(intent, e.toString());
		} finally {
			if (connection != null) {
				// disconnect runs on every path, including the early returns after a bad status or
				// content type.
				connection.disconnect();
			}
		}
	}
}
