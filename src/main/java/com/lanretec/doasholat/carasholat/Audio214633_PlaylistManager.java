/*
 * Runs playlist load, expand and save requests one at a time on a background worker and keeps the
 * result in a static current playlist, which other code reads or replaces through the static
 * accessors. Each step records a status in a volatile field and in private shared preferences, so
 * any component can poll progress through readStatus and the is… helpers without a reference to
 * the service. Loading accepts a file only if it is young enough. Expanding rebuilds the current
 * playlist with tracks from four string-array resources and may then save it. Results go out as
 * broadcasts, and a cancel request is acted on as soon as it arrives.
 */
package com.lanretec.doasholat.carasholat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio214633_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.lanretec.doasholat.carasholat";
	private static final String CLASS_NAME = "Audio214633_PlaylistManager";

	public static final String ACTION_CANCEL = PACKAGE_NAME + ".Audio214633.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = PACKAGE_NAME + ".Audio214633.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = PACKAGE_NAME + ".Audio214633.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = PACKAGE_NAME + ".Audio214633.PlaylistManager.action.SAVE";

	public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECONDS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String SP_FILENAME = PACKAGE_NAME + ".Audio214633.PlaylistManager";

	public static final String SP_STATUS = "STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".Audio214633.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Audio214633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".Audio214633.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".Audio214633.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE_NAME + ".Audio214633.PlaylistManager.broadcast.ERROR";

	/**
	 * Process-wide result of the last successful load or expansion; as a static field it outlives
	 * any one service instance, and it is what ACTION_SAVE writes.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set on the main thread by a cancel request; nothing here clears it, so every later load or
	 * expand request handled by this same instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields so that onStartCommand and onDestroy, on the main thread, can cancel the
	 * loader or expander the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio214633_PlaylistManager() {
		super(CLASS_NAME);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Returns a playlist only when the file was read completely and is fresh enough, else null; it
	 * sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and after a cancelled or failed read it
	 * leaves the status the caller set.
	 */
	private Playlist loadPlaylist(String filename, long queryAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the file, so the time spent reading does not count
				// toward the file's age.
				long currentTime = System.currentTimeMillis();
				loader.readFile(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long fileAge = currentTime - loader.timestamp;
					// A queryAge of zero or less accepts any age. With the one-day default of
					// 86,400,000 ms, a file stamped 7,200,000 ms ago is fresh, while one stamped
					// 90,000,000 ms ago, or one stamped later than now (negative age), is stale
					// and gives null.
					if (queryAge <= 0L || (fileAge >= 0L && fileAge <= queryAge)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						// too old
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status last persisted by any instance and gives UNKNOWN when none is stored;
	 * Enum.valueOf throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SP_STATUS)) {
			String statusName = prefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
	 * broadcast, and nothing is written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Storing the writer in the shared field lets a cancel request reach it; onDestroy leaves
		// it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;

		try {
			loader.writeFile(this, filename);
			// SAVED is persisted before the broadcast, so a receiver that calls readStatus already
			// sees it.
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so once this returns, readStatus in another component sees
	 * the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SP_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Error broadcasts carry the current status name so receivers can tell which step failed or
	 * was cancelled; filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}

	/**
	 * These helpers read the persisted status, not the field, so any context can call them without
	 * the service instance.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Only a pending or running read is marked cancelled; a loader whose status is SAVING is
		// not marked.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			// stop any file operation
			loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on its single worker thread, one intent at a time, so requests
	 * never overlap; only cancellation arrives concurrently, through onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day (1000 * 60 * 60 * 24 = 86,400,000
				// ms) are refused.
				final long queryAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 
						1000 * 60 * 60 * 24);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = null;

					playlist = loadPlaylist(filename, queryAge);

					// Any cancellation, including one left on an expander by an earlier expand
					// request, reports CANCELLED_LOADING even when a playlist was produced, and
					// that playlist is dropped.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Reached for stale, missing or unreadable files; the broadcast's status
						// tells which, and it still holds LOADING when the loader failed or was
						// cancelled without throwing.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist oldPlaylist = currentPlaylist;
				// Expansion needs an existing playlist; without one it ends at once with
				// ERROR_EXPANDING and no playlist id.
				if (oldPlaylist != null) {
					String oldPlaylistId = oldPlaylist.id;
					Playlist newPlaylist = null;

					// Missing resource-id extras default to 0, and Resources.getStringArray throws
					// NotFoundException for an unknown id, so callers must pass all four.
					final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this test and is
					// then rejected inside savePlaylist as ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						// An earlier request's expander, cancelled too, must not report this cancel again.
						expander = null;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the old id and title, copies creator, info,
							// annotation and image, and gets the resource arrays' tracks through
							// addTracks before build.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesArrayId);
								String[] titles = resources.getStringArray(titlesArrayId);
								String[] descriptions = resources.getStringArray(descriptionsArrayId);
								String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								expander.creator = oldPlaylist.creator;
								expander.info = oldPlaylist.info;
								expander.annotation = oldPlaylist.annotation;
								expander.image = oldPlaylist.image;
								newPlaylist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Checked after build because a cancel can arrive on the main thread while
					// tracks are being added; a cancelled expansion is not published even if build
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist get the expanded one.
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current at this moment; if nothing was loaded or
				// expanded yet it is null and savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, before it is queued, which is how a cancel
	 * reaches work already in progress; stopSelf then asks the service to stop, leading to
	 * onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent still goes to super, so it is queued and later reaches the empty
		// ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}
}
