/*
 * Loads, rebuilds and saves playlists one request at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the action. LOAD
 * reads a stored file through Playlist.PlaylistFile, EXPAND rebuilds the shared current playlist
 * from string-array resources with Playlist.PlaylistBuilder, and SAVE writes the current playlist
 * out. Each status change goes through setStatus, which keeps the status in a field and in private
 * shared preferences, so the static query helpers can read it from other components. A cancel
 * arrives through onStartCommand on the main thread and marks the in-flight reader or builder,
 * which the worker checks afterwards.
 */
package com.gallefen.safare.net;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/* Playlist manager thread used to load a playlist from a stored file and expand (rebuild) a playlist. */
public class Audio608679_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name below starts with this prefix; the extra keys do not.
	 */
	private static final String ACTION_PREFIX = "com.gallefen.safare.net.Audio608679.PlaylistManager.";
	private static final String ACTION_LOAD = "com.gallefen.safare.net.Audio608679.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.gallefen.safare.net.Audio608679.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.gallefen.safare.net.Audio608679.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.gallefen.safare.net.Audio608679.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.gallefen.safare.net.Audio608679.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.gallefen.safare.net.Audio608679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.gallefen.safare.net.Audio608679.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.gallefen.safare.net.Audio608679.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.gallefen.safare.net.Audio608679.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.gallefen.safare.net.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.gallefen.safare.net.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.gallefen.safare.net.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.gallefen.safare.net.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.gallefen.safare.net.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.gallefen.safare.net.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gallefen.safare.net.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.gallefen.safare.net.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gallefen.safare.net.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Name of the shared preferences file that holds the last status under KEY_STATUS; the stored
	 * value outlives this service instance.
	 */
	private static final String DATA_FILE = "com.gallefen.safare.net.Audio608679.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

    /**
     * Static so the loaded or rebuilt playlist stays reachable after this service instance is
     * destroyed; it changes only on a successful load or expansion, or through setCurrentPlaylist.
     */
    private static volatile Playlist				currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus					status							= PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile			playlistFile;
	private volatile Playlist.PlaylistBuilder		expander;
	private volatile boolean						cancelled;
	private LocalBroadcastManager					broadcastManager;

	public Audio608679_PlaylistManager() {
		super("Audio608679_PlaylistManager");
	}

	/**
	 * A maxAge of 0 turns off the staleness check in loadPlaylist, so a file of any age loads; an
	 * intent without this extra gets the 24-hour default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio608679_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	} //Intent createLoadIntent(Context context, String filename)

	/**
	 * Returns null on cancel, FAILED state, staleness, a missing file or a read error. Each of
	 * these except cancel and FAILED sets its own status, and the caller tells the cases apart
	 * through status and the cancel flags.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;
		
		// Stored in the field before reading, so onStartCommand and onDestroy can mark it
		// CANCELLED during the read.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		try {
			// Taken before the read, so age runs from the file's timestamp to the start of the
			// read.
			long age = System.currentTimeMillis();
			playlistFile.read(this, filename);
			if (playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.State.FAILED)
				;
			else {
				age -= playlistFile.timestamp;
				// A timestamp in the future, which gives a negative age, also counts as stale.
				// Example: maxAge 86,400,000 and a file written 25 hours ago give an age of
				// 90,000,000, so the status is STALE.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					// Playlist is STALE, so don't return it
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = new Playlist(playlistFile, this);
					setStatus(PlaylistStatus.FRESH);
					// Reached only on a fresh load, before the caller publishes the playlist as
					// current.
					AudioService.syncPlaybackState(playlist);
				}
			}
		}
		catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	} //Playlist loadPlaylist(String filename, long maxAge)

	/**
	 * Broadcasts SAVED after a successful write. A missing playlist, a null or empty filename, or
	 * a write that throws falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null)
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} //void savePlaylist(Playlist playlist, String filename)

	/**
	 * commit writes synchronously, so the worker thread blocks until the preference file is
	 * written.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(KEY_STATUS, status);
	} //void setStatus(PlaylistStatus status)

	private void broadcastPlaylistSaved(String filename) {
		final Intent result = new Intent();

		result.setAction(BROADCAST_PLAYLIST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(result);

	} //void broadcastPlaylistSaved(String filename)

	private void storeStatus(String key, PlaylistStatus status) {
		android.content.SharedPreferences prefs = getSharedPreferences(DATA_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			android.content.SharedPreferences.Editor	editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	} //void storeStatus(String key, PlaylistStatus status)

	private void broadcastError(String filename, String playlistId) {
		final Intent result = new Intent();

		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The reason comes from the status field, so setStatus must run before this call, as it
		// does at every call site.
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			result.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(result);

	} //void broadcastError(String filename, String playlistId)

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the status persisted by setStatus rather than the instance field, so it needs no
	 * running service; it gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences prefs = context.getSharedPreferences(DATA_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	} //PlaylistStatus getStatus(ContextWrapper context)

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	} //static boolean isExpanding(ContextWrapper context)

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	} //static boolean isLoadingOrExpanding(ContextWrapper context)

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	} //static boolean isSavingOrExpanding(ContextWrapper context)

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created here so every broadcast from onHandleIntent has a manager; the broadcasts stay
		// inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);

	} //void onCreate()

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a pending or running read is marked
		// CANCELLED, and a pending or running rebuild is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.state == Playlist.PlaylistFile.State.PENDING ||
						playlistFile.state == Playlist.PlaylistFile.State.RUNNING)
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.buildState == Playlist.PlaylistBuilder.BuildState.PENDING ||
					expander.buildState == Playlist.PlaylistBuilder.BuildState.RUNNING)
				expander.cancel();
		}
		super.onDestroy();
	} //void onDestroy()

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default of 86,400,000 ms applies only when the extra is absent;
				// createLoadIntent always passes 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 24 hours default
				Playlist  playlist = null;
				
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result is used, so a playlist that was
					// read before the cancel is discarded.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
								(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							final Intent result = new Intent();

							result.setAction(BROADCAST_PLAYLIST_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Published as current before the broadcast, so a receiver that calls
							// getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							result.putExtra(EXTRA_FILENAME, filename);
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(result);
						}
						else {
							final Intent result = new Intent();

							result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// status carries the reason set by loadPlaylist, such as STALE or
							// NOT_FOUND.
							result.putExtra(EXTRA_STATUS, status.name());
							result.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(result);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} //if (ACTION_LOAD.equals(action))
			else if (ACTION_EXPAND.equals(action)) {
				// Rebuilds from the static current playlist, so an earlier LOAD must have
				// succeeded or setCurrentPlaylist been called; otherwise the result is
				// ERROR_EXPANDING with no ids.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist rebuilt = null;
				if (playlist != null) {
					final String id = playlist.id;
					// Each id goes straight to getStringArray, which throws for 0, the default
					// used here when an extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean save;
					// An empty filename turns saving off whatever the extra says; a null filename
					// does not, and savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename))
						save = false;
					else
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else
					if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before building, so a cancel from onStartCommand
							// or onDestroy can stop the build.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] desc = res.getStringArray(descResId);
								final String[] types = res.getStringArray(typesResId);

								// Position, repeat, shuffle, options, folder and source carry over so the rebuilt
								// playlist keeps the playback state.
								expander.position = playlist.position;
								expander.repeatMode = playlist.repeatMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.folder = playlist.folder;
								expander.source = playlist.source;
								expander.options = playlist.options;
								rebuilt = expander
										.addTracks(files, titles, desc, types)
										.build();
							}
						}
					}

					// A cancel during the build takes precedence over any result; build returning
					// null without a cancel means ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else
					if (rebuilt != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is told about the old playlist before the rebuilt one
						// replaces it.
						AudioService.onPlaylistExpanded(playlist);
						playlist = rebuilt;
						if (playlist != null) {
							final Intent result = new Intent();

							result.setAction(BROADCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(result);
						}

						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and to SAVED or ERROR_SAVING.
						if (save) 
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} //if (ACTION_EXPAND.equals(action))
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared current playlist; when there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	} //void onHandleIntent(Intent intent)

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the cancel reaches a request
		// already running on the worker. The CANCEL intent still queues and does nothing in
		// onHandleIntent, and stopSelf leads to onDestroy, which cancels again.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		} //if
		return super.onStartCommand(intent, flags, startId);
	} //int onStartCommand(Intent intent, int flags, int startId)

} //class Audio608679_PlaylistManager extends IntentService
