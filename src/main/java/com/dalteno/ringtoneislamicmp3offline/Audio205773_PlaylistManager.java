/*
 * Runs playlist load, save and expand requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome by broadcast. The current playlist is kept in a
 * static field shared across service instances: a load or an expand sets it, and a later save or
 * expand reads it, so an expand needs a playlist loaded or set first. Progress is written to a
 * private SharedPreferences status, so other components can poll it through the static helpers
 * even while no service instance exists. Cancel intents are acted on in onStartCommand on the main
 * thread, where they flag the loader or expander that onHandleIntent may still be running.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio205773_PlaylistManager extends IntentService {

	public Audio205773_PlaylistManager() {
		super("Audio205773_PlaylistManager");
	}

	/**
	 * Static so the playlist outlives each service instance; onHandleIntent and setCurrentPlaylist
	 * are the only places that replace it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * In-memory copy of the last status written to preferences; broadcastError and the not-loaded
	 * broadcast read it, so setStatus must run before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * loader and expander are volatile because onStartCommand and onDestroy read them on the main
	 * thread while onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Set by a cancel intent and never cleared on this instance, so the load and expand branches
	 * of later intents handled by the same instance also see it.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Reads the persisted value instead of the field, so it works from any component; it returns
	 * UNKNOWN when the key was never written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null || !prefs.contains(PREF_STATUS))
			return status;
		status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand can end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The field is updated first, then the value is committed synchronously with commit(), so a
	 * caller polling getStatus right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) 
			return;
		SharedPreferences.Editor ed = prefs.edit();
		if (ed == null)
			return;
		ed.putString(PREF_STATUS, newStatus.name());
		ed.commit();
	}
	
	/**
	 * Returns null with the status set to ERROR_LOADING, NOT_FOUND or STALE; on cancel it returns
	 * null and leaves the status at LOADING for the caller to resolve.
	 */
	private Playlist loadFile(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) 
			return null;

		try {
			// The clock is read before loading, so the file's age is measured from the moment
			// loading started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isFailed() || loader.isCancelled()) 
				return null;
			// With the one-day default maxAge of 86,400,000 ms, a timestamp 90,000,000 ms before
			// now gives diff 90,000,000 and a STALE result; a maxAge of 0 or below skips the
			// check.
			long diff = now - loader.timestamp;
			// a file modified in the future or older than the allowed age is stale
			if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist result = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			return result;
		} 
		catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
		catch (IOException e) { 
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}
	
	/**
	 * Failure is reported both in preferences and through ERROR_INTENT; success is reported
	 * through PLAYLIST_SAVED_INTENT carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) { 
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing the loader lets a cancel during the save reach the saving task; onDestroy
		// deliberately leaves it running while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) 
			return;
		
		try { 
			if (false) throw new IOException();
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent playlistSaved = new Intent();
			playlistSaved.setAction(PLAYLIST_SAVED_INTENT);
			playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSaved.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(playlistSaved);
			return;
		} 
		catch (IOException e) { 
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The STATUS extra comes from the field, so callers set the status first; FILENAME and
	 * PLAYLIST_ID are added only when non-null, and receivers must allow for them being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent loadError = new Intent();
		loadError.setAction(ERROR_INTENT);
		loadError.addCategory(Intent.CATEGORY_DEFAULT);
		loadError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			loadError.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			loadError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(loadError);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the cancel arrives, not when it is dequeued, so it can flag
		// work that onHandleIntent is still doing; the queued cancel intent itself does nothing
		// later.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) 
				loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) 
			return;
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); //default is 1 day
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadFile(filename, maxAge);
			// Cancellation from any of the three sources wins over the load result, so a cancelled
			// load is reported as CANCELLED_LOADING even if loadFile returned a playlist.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) { //SUCCESS
				if (playlist != null) {
					Intent playlistLoaded = new Intent();
					playlistLoaded.setAction(PLAYLIST_LOADED_INTENT);
					playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is set before the broadcast, so receivers can call
					// getCurrentPlaylist as soon as they receive it.
					currentPlaylist = playlist;
					playlistLoaded.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(playlistLoaded);
				}
			}
			else {
				Intent playlistNotLoaded = new Intent();
				playlistNotLoaded.setAction(PLAYLIST_NOT_LOADED_INTENT);
				playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(playlistNotLoaded);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; if none is set, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Builds a full playlist from four resource string arrays, keeping the id, title,
			// description, url, author and image of the current playlist.
			Playlist intermediatePlaylist = Audio205773_PlaylistManager.getCurrentPlaylist();
			
			if (intermediatePlaylist != null) {
				String playlistId = intermediatePlaylist.id;
				// All four resource ids are needed: an id of 0 names no resource, so
				// getStringArray would throw Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String myFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test, because "".equals(null) is false;
				// savePlaylist then turns it into ERROR_SAVING.
				boolean saveAfterExpanding = (
						!("".equals(myFilename)) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist result = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, intermediatePlaylist.id);
				}
				else if (intermediatePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(intermediatePlaylist.id, 
																 intermediatePlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = 
										intermediatePlaylist.description;
							expander.url = 
										intermediatePlaylist.url;
							expander.author = 
										intermediatePlaylist.author;
							expander.imageUri = 
										intermediatePlaylist.imageUri;
							result = expander.expand(files, 
														  titles, 
														  descriptions, 
														  trackTypes)
											 .build();
						}
					}
				}
				// The expander's own cancel is checked first; an earlier cancel was already
				// reported above, and only then does a null result count as ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (cancelled) {
					// a cancel that came before expanding is reported above
				}
				else if (result == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else { //SUCCESS
					setStatus(PlaylistStatus.EXPANDED);
					if (result != null) {
						Intent playlistExpanded = new Intent();
						playlistExpanded.setAction(PLAYLIST_EXPANDED_INTENT);
						playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast and
						// before the optional save, so the save writes the expanded version.
						currentPlaylist = result;
						playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, result.id); 
						sendBroadcast(playlistExpanded);
					}
					if (saveAfterExpanding) {
						savePlaylist(result, myFilename);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of a save is not cancelled, so the save can finish; a pending or
		// running load or expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) 
			loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending())) 
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Intent extras read by onHandleIntent or put on the broadcasts; FILENAME is used in both
	 * directions.
	 */
	public static final String EXTRA_FILENAME = "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_PLAYLIST_ID = "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.PLAYLIST_ID";
	
	
	public static final String EXTRA_FILES_RES_ID = "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_STATUS = "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.STATUS";
	
	/**
	 * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	public static final String ACTION_LOAD = "com.dalteno.ringtoneislamicmp3offline.Audio205773.PlaylistManager.action.LOAD";
	
	public static final String ACTION_SAVE = "com.dalteno.ringtoneislamicmp3offline.Audio205773.PlaylistManager.action.SAVE";
	
	public static final String ACTION_CANCEL = "com.dalteno.ringtoneislamicmp3offline.Audio205773.PlaylistManager.action.CANCEL";
	
	public static final String ACTION_EXPAND = "com.dalteno.ringtoneislamicmp3offline.Audio205773.PlaylistManager.action.EXPAND";
	
	/**
	 * Broadcast actions, all sent with CATEGORY_DEFAULT; ERROR_INTENT carries STATUS and, when
	 * known, FILENAME or PLAYLIST_ID.
	 */
	public static final String PLAYLIST_LOADED_INTENT = "com.dalteno.ringtoneislamicmp3offline.Audio205773.PlaylistManager.broadcast.PLAYLIST_LOADED";
		
	public static final String PLAYLIST_EXPANDED_INTENT = "com.dalteno.ringtoneislamicmp3offline.Audio205773.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String PLAYLIST_SAVED_INTENT = "com.dalteno.ringtoneislamicmp3offline.Audio205773.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String PLAYLIST_NOT_LOADED_INTENT = "com.dalteno.ringtoneislamicmp3offline.Audio205773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String ERROR_INTENT = "com.dalteno.ringtoneislamicmp3offline.Audio205773.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Preferences file holding only the STATUS key, written by setStatus and read by getStatus.
	 */
	private static final String PREFS_NAME = "com.dalteno.ringtoneislamicmp3offline.Audio205773.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";

}
