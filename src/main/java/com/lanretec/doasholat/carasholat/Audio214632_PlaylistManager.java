/*
 * Runs playlist jobs (load from file, expand with tracks from string-array resources, save to
 * file) one at a time on the worker thread of an IntentService, and reports each outcome as a
 * broadcast. The current playlist lives in a static field, so a playlist loaded by one request is
 * the one later expand and save requests work on. Every status change is also written to private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can be called from
 * other components. A cancel request is acted on in onStartCommand, which flags the loader and
 * expander that the worker thread is using.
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

public class Audio214632_PlaylistManager extends IntentService {
	
	/**
	 * Actions a caller sets on the start intent; CANCEL is handled as soon as it arrives rather
	 * than in queue order.
	 */
	static final String ACTION_LOAD = "com.lanretec.doasholat.carasholat.Audio214632.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.lanretec.doasholat.carasholat.Audio214632.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.lanretec.doasholat.carasholat.Audio214632.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.lanretec.doasholat.carasholat.Audio214632.PlaylistManager.action.EXPAND";
	/**
	 * Broadcast actions, all sent with CATEGORY_DEFAULT; ERROR and NOT_LOADED carry the status
	 * name under EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.lanretec.doasholat.carasholat.Audio214632.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lanretec.doasholat.carasholat.Audio214632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.lanretec.doasholat.carasholat.Audio214632.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.lanretec.doasholat.carasholat.Audio214632.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lanretec.doasholat.carasholat.Audio214632.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_FILENAME = "com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLIS = "com.lanretec.doasholat.carasholat.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.lanretec.doasholat.carasholat.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.lanretec.doasholat.carasholat.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.lanretec.doasholat.carasholat.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lanretec.doasholat.carasholat.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanretec.doasholat.carasholat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanretec.doasholat.carasholat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanretec.doasholat.carasholat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Name of the SharedPreferences file that holds the persisted status under the key "STATUS".
	 */
	private static final String STATUS_FILENAME = "com.lanretec.doasholat.carasholat.Audio214632.PlaylistManager";
	/**
	 * Static, so it outlives each service instance and is shared with every caller in the process.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	
	static Playlist getCurrentPlaylist(){
		
		return Audio214632_PlaylistManager.currentPlaylist;
		
	}

	/**
	 * Returns null and leaves a reason in the status when the file is missing (NOT_FOUND),
	 * unreadable (ERROR_LOADING) or too old (STALE). A loader that reports cancelled or failed
	 * also yields null, and the status stays as the caller last set it.
	 */
	private Playlist loadPlaylist(final String filename, final long max_age_millis){
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null){
			try {
				// The time is taken before reading, so a slow read does not add to the measured
				// age.
				final long now = System.currentTimeMillis();
				storage.readFile(this, filename);
				
				if (! (storage.isCancelled()) && ! (storage.isFailed())){
					final long age = now - storage.timestamp;
					// A max age of zero or less turns the check off. A negative age means a
					// timestamp in the future and also counts as stale. Example: with a max of
					// 86,400,000 ms and a file written 90,000,000 ms ago, the age exceeds the max,
					// so the result is STALE and null.
					if ( (max_age_millis > 0) && ( (age < 0) || (age > max_age_millis) )){
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = storage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}
	/**
	 * Falls back to UNKNOWN when the preferences hold no status yet, so a fresh install reads as
	 * neither loading nor saving.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_FILENAME, Context.MODE_PRIVATE);
		if ( (statusPrefs != null) && (statusPrefs.contains("STATUS")) ){
			status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist){
		
		Audio214632_PlaylistManager.currentPlaylist = playlist;
		
	}

	/**
	 * Null or empty input fails at once with ERROR_SAVING. Otherwise the playlist is written
	 * through a new loader and SAVED is broadcast with the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename){
		if ( (playlist == null) || (filename == null) || ("".equals(filename)) ){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null){
				try {
					storage.writeFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				} catch (IOException e){
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	/**
	 * Updates the in-memory status that broadcasts report, and commits it synchronously so a
	 * status check that follows sees the new value.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		final SharedPreferences statusPrefs = getSharedPreferences(STATUS_FILENAME, Context.MODE_PRIVATE);
		if (statusPrefs != null){
			final SharedPreferences.Editor statusEditor = statusPrefs.edit();
			if (statusEditor != null){
				statusEditor.putString("STATUS", status.name());
				statusEditor.commit();
			}
		}
	}
	/**
	 * Reads the status field, so each caller sets the failing status before calling this.
	 */
	private void broadcastError(final String filename, final String playListId){
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename){
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playListId){
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playListId);
		}
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context){
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context){
		final PlaylistStatus saved = readStatus(context);
		return ( (saved == PlaylistStatus.LOADING) || (saved == PlaylistStatus.EXPANDING) );
	}



	static boolean isSaving(ContextWrapper context){
		final PlaylistStatus saved = readStatus(context);
		return ( (saved == PlaylistStatus.SAVING) || (saved == PlaylistStatus.EXPANDING) );
	}
	
	public Audio214632_PlaylistManager() {
		super("Audio214632_PlaylistManager");
	}

	@Override
	public void onCreate(){
		super.onCreate();
	}
	
	@Override
	public void onDestroy(){
		
		// The loader is cancelled only while not SAVING, so a write that is already under way is
		// allowed to finish when the service is destroyed.
		if ( (status != PlaylistStatus.SAVING) && (storage != null) && ( storage.isRunning() || storage.isPending() ) ){
			storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if ( (expander != null) && ( expander.isRunning() || expander.isPending() ) )
		{
			expander.cancel();
		}
		super.onDestroy();
		
	}
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null){
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is one day when the caller gives none.
				final long max_age_millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, android.text.format.DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				
				if ( (filename != null) && (! ("".equals(filename)) ) ){
					playlist = loadPlaylist(filename, max_age_millis);
					// Cancellation is checked before the result, so a cancel that arrives mid-read
					// is reported as CANCELLED_LOADING even if a playlist was built.
					if ( cancelled || ( (storage != null) && (storage.isCancelled()) ) || (expander != null) && (expander.isCancelled()) ){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						
						if (null != playlist){
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						
						// Reached for STALE, NOT_FOUND or ERROR_LOADING, or a failed read that
						// left LOADING; the status name tells receivers which.
						final Intent broadcast = new Intent();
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
				// Expansion needs a playlist already set by an earlier load or by
				// setCurrentPlaylist; without one it ends as ERROR_EXPANDING with no ids.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null){
					
					final String playlistId = playlist.id;
					// Each array resource ID defaults to 0 when the extra is missing.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist expandedPlaylist = null;
					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						// An earlier request's expander, cancelled too, must not report this cancel again.
						expander = null;
					} else if (playlist != null){
						final Resources resources = getResources();
						
						if (resources != null){
							// The new expander starts from the current playlist's id and title,
							// and creator, info, annotation and image are copied across. addTracks
							// then appends the four parallel arrays before build.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null){
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;
								
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								
							}
						}
					}
						
					// This catches a cancel that arrived while addTracks was running. The
					// not-cancelled guard below keeps a cancelled request from sending a second
					// ERROR_EXPANDING broadcast.
					if ( (expander != null) && (expander.isCancelled()) ){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (null != expandedPlaylist){
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						// The expanded playlist is already current and broadcast before it is
						// saved, so a failed save does not undo the expansion.
						if (saveAfterExpanding){
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
					
					
					
			} else if (ACTION_SAVE.equals(action)){
				
				// savePlaylist sets SAVING again or replaces it with ERROR_SAVING for bad input.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
					
			} else if (ACTION_CANCEL.equals(action)){
				// cancellation is handled in onStartCommand
			}
		}

	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startID){
		// Runs on the main thread before the intent is queued, so a cancel takes effect while a
		// load or expand is still running. The cancel intent is still passed to super and reaches
		// onHandleIntent, which ignores it.
		if ( (intent != null) && (ACTION_CANCEL.equals(intent.getAction()))){
			cancelled = true;
			if (storage != null){
				storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
			if (expander != null){
				expander.cancel();
			}
			// stopSelf ends the service once the queue drains, and cancelled stays true for any
			// intent already queued, so those end as cancelled.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startID);
	}

}
