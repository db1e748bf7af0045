/*
 * Requests a playlist load in onCreate, listens for the playlist broadcasts, and shows the tracks
 * as tappable tiles. A tap hides the info bar, shows the progress dialog and starts a
 * MetadataFetcher on the track's full URL. The listener and runnables then move to the main thread
 * and write this activity's package-private track fields. Finally they show the info dialog, whose
 * views onPrepareDialog fills from those fields. Those fields are the state shared between the
 * activity and its helper classes.
 */
package com.zaldanor.bhojpurigana;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.URI;
import java.util.List;

/**
 * The launcher screen. It asks PlaylistManager for the saved playlist, has it built from the
 * playlist arrays when none is saved, and shows the playlist's tracks in a grid. A tapped track's
 * tags are read through MetadataFetcher and shown in dialog 2; dialog 3 shows the wait.
 */
public class AudioPlayerActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.audio_player);
		trackGrid = findViewById(R.id.track_grid);
		trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		trackInfoBar = findViewById(R.id.track_info_bar);
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction(PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
		intentfilter.addAction(PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		intentfilter.addAction(PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
		// PlaylistManager sends its broadcasts in the default category.
		intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load starts, so an early reply cannot be missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, intentfilter);
		// The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver turns the second into
		// an expand request.
		startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy()
	{
		// Unregistered here so the receiver, which uses this activity's views and resources, stops
		// hearing broadcasts once the activity is gone.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * A tapped track: dialog 3 shows while its tags are read off the main thread.
	 */
	@Override
	public void onClick(View view)
	{
		// The tag was set in onBindViewHolder, so every tile carries its own track.
		AudioItem audioitem = (AudioItem) view.getTag();
		// Set before the wait is shown so the info bar hides at once.
		gettingTrackInfo = true;
		updateTrackInfoBarVisibility(this);
		showDialog(3);
		// The playlist names each track's file relative to the track server.
		String url = URI.create(getString(R.string.track_server_url)).resolve(audioitem.url).toString();
		// The listener answers through postTrackInfo, which moves the result to the main thread.
		new MetadataFetcher(url, new PlayerDownloadListener(this, audioitem)).start();
	}

	@Override
	protected Dialog onCreateDialog(int i)
	{
		if(i == 2)
		{
			trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
			Dialog dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
			// Closed, it is removed, so that each showDialog(2) creates and prepares it afresh.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialoginterface)
				{
					removeDialog(2);
				}
			});
			return dialog;
		}
		if(i == 3)
		{
			// Its message is fixed, so onPrepareDialog has nothing to do for dialog 3.
			ProgressDialog progressdialog = new ProgressDialog(this);
			progressdialog.setMessage(getString(R.string.getting_track_info));
			return progressdialog;
		}
		return super.onCreateDialog(i);
	}

	@Override
	protected void onPrepareDialog(int i, Dialog dialog)
	{
		if(i == 2)
		{
			// Each field holds what a track-info callback last stored; trackComment is never
			// shown.
			showField(R.id.track_title, trackTitle);
			showField(R.id.track_artist, trackArtist);
			showField(R.id.track_album, trackAlbum);
			showField(R.id.track_genre, trackGenre);
			showField(R.id.track_description, trackDescription);
		}
	}

	/**
	 * An empty field takes no line in dialog 2.
	 */
	private void showField(int id, String s)
	{
		TextView textview = trackInfoView.findViewById(id);
		textview.setText(s);
		// GONE rather than INVISIBLE, so the rest of the dialog closes up over the empty field.
		textview.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Called on the fetcher's thread with the tags read for item, or null when they could not be
	 * read; runs the matching callback on the main thread.
	 */
	static void postTrackInfo(AudioPlayerActivity activity, AudioItem item, AudioMetadata audiometadata)
	{
		// Three outcomes: a failed read, a track with no tags at all, and a track with at least
		// one tag; only the last builds a TrackInfo.
		if(audiometadata == null)
		{
			activity.runOnUiThread(new PlayerTrackInfoErrorRunnable(activity));
		} else if(audiometadata.artist == null && audiometadata.album == null && audiometadata.genre == null)
		{
			activity.runOnUiThread(new PlayerNoTrackInfoRunnable(activity, item));
		} else
		{
			final TrackInfo trackinfo = new TrackInfo(audiometadata.artist, audiometadata.album, audiometadata.genre);
			final TrackInfoCallback trackinfocallback = new PlayerTrackInfoCallback(activity, item);
			// The final locals let the lambda carry them to the main thread.
			activity.runOnUiThread(() -> trackinfocallback.onTrackInfo(trackinfo));
		}
	}

	/**
	 * Ends the wait that a tap started.
	 */
	static void endGettingTrackInfo(AudioPlayerActivity activity)
	{
		activity.gettingTrackInfo = false;
	}

	/**
	 * Shows the track fields in the bar under the grid.
	 */
	static void updateTrackInfoBarText(AudioPlayerActivity activity)
	{
		// Example: title "Song" and artist "Singer" show "Song - Singer"; a null or empty artist
		// shows just "Song".
		activity.trackInfoBar.setText(TextUtils.isEmpty(activity.trackArtist) ? activity.trackTitle : activity.trackTitle + " - " + activity.trackArtist);
	}

	/**
	 * The bar shows the last track whose info came back. It is hidden from a tap until that
	 * track's info comes back; the error callback ends no wait, so after a failure it stays
	 * hidden until a later tap succeeds.
	 */
	static void updateTrackInfoBarVisibility(AudioPlayerActivity activity)
	{
		activity.trackInfoBar.setVisibility(activity.gettingTrackInfo ? View.GONE : View.VISIBLE);
	}

	/**
	 * Hears PlaylistManager: a playlist that is not saved is built from the playlist arrays and
	 * saved; a loaded or built one is shown.
	 */
	final class PlaylistReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent)
		{
			if(PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
			{
				PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
				Intent expandintent = new Intent(PlaylistManager.ACTION_EXPAND, null, AudioPlayerActivity.this, PlaylistManager.class);
				expandintent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
				expandintent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
				expandintent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
				expandintent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
				expandintent.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
				expandintent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
				startService(expandintent);
			} else
			{
				// Handles both PLAYLIST_LOADED and PLAYLIST_EXPANDED, the only other actions the
				// filter admits, and sets a new adapter each time.
				trackGrid.setAdapter(new TrackAdapter(PlaylistManager.getCurrentPlaylist().tracks));
			}
		}
	}

	/**
	 * One tile per track, showing its title; a tap on a tile reaches onClick with the track as the
	 * tile's tag.
	 */
	final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

		TrackAdapter(List<AudioItem> list)
		{
			// The list is kept as given, not copied, so later changes to it only appear after a
			// notify or a new adapter.
			tracks = list;
		}

		@Override
		public final TrackHolder onCreateViewHolder(ViewGroup viewgroup, int i)
		{
			View view = getLayoutInflater().inflate(R.layout.track_item, viewgroup, false);
			view.setOnClickListener(AudioPlayerActivity.this);
			return new TrackHolder(view);
		}

		@Override
		public final void onBindViewHolder(TrackHolder trackholder, int i)
		{
			AudioItem audioitem = tracks.get(i);
			// A recycled holder gets the new track as its tag, so its tile never reports the old
			// track.
			trackholder.itemView.setTag(audioitem);
			((TextView) trackholder.itemView).setText(audioitem.title);
		}

		@Override
		public final int getItemCount()
		{
			return tracks.size();
		}

		final List<AudioItem> tracks;
	}

	static final class TrackHolder extends RecyclerView.ViewHolder {

		TrackHolder(View view)
		{
			super(view);
		}
	}

	private static final String PLAYLIST_FILENAME = "playlist";
	private static final String PLAYLIST_ID = "playlist";

	/**
	 * Written by the download listeners with the message of an unreadable or bad-URL status.
	 */
	String downloadError;
	/**
	 * These track fields feed dialog 2 and the info bar; the track-info callbacks fill them on the
	 * main thread.
	 */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackDescription;
	boolean showingTrackInfo;
	/**
	 * True from a tap until a success callback ends the wait; while it is true the info bar stays
	 * hidden.
	 */
	boolean gettingTrackInfo;
	RecyclerView trackGrid;
	TextView trackInfoBar;
	/**
	 * Dialog 2's content, so that onPrepareDialog does not depend on the dialog being created
	 * first (Robolectric prepares a new managed dialog before creating it).
	 */
	View trackInfoView;
	/**
	 * A single receiver instance, so onDestroy unregisters exactly what onCreate registered.
	 */
	final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
}
