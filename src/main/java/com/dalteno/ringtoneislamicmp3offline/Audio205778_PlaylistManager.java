/*
 * An IntentService that loads, expands and saves a single playlist on its worker thread, reporting
 * each outcome as a broadcast and mirroring its status into SharedPreferences so other components
 * can query it through the static helpers. LOAD reads a file through Playlist.PlaylistLoader and
 * publishes the result in the static currentPlaylist. EXPAND and SAVE then work on that static
 * playlist, so they need a prior successful LOAD or a setCurrentPlaylist call. CANCEL is handled
 * in onStartCommand on the main thread, setting flags that the worker checks after a load or
 * expansion returns; status, loader, expander and cancelled are volatile because both threads
 * touch them.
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

public class Audio205778_PlaylistManager extends IntentService {
    
	/**
	 * Static, so it outlives each service instance for as long as the process lives; callers read
	 * it through getCurrentPlaylist without any locking.
	 */
	private static Playlist currentPlaylist;
	
    /**
     * Replaced by every load and every save, so a cancel only reaches the loader created most
     * recently.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    // SHARED VARIABLES
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never reset in this class, so once true it stays true for
     * every intent this instance still handles.
     */
    private volatile boolean cancelled;
	
    // The name is used by IntentService for its worker thread
    public Audio205778_PlaylistManager() {
        super("Audio205778_PlaylistManager");
    }
    
    
    // STATIC HELPER METHODS
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Reads the persisted copy rather than the field, so it reports the last setStatus even after
     * the service has stopped. A missing key gives UNKNOWN; a stored string that is not an enum
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // This preferences name and the "STATUS" key must match the ones setStatus writes, or this
        // always returns UNKNOWN.
        SharedPreferences sp = context.getSharedPreferences("com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPAND and SAVE both read this static value, so setting it here is enough to run them
     * without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    

    // Called once at startup
    @Override
    public void onCreate() {
        super.onCreate();
    }

    // Called at shutdown
    @Override
    public void onDestroy() {
        
        // If the worker's status is currently SAVING, don't interrupt the save
        if (this.status != PlaylistStatus.SAVING) {
            
            // Cancelling the loader is done by writing its state directly; the loader is expected
            // to check that state while it runs.
            if (this.loader != null) {
                if (this.loader.isRunning() || this.loader.isPending()) {
                    this.loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                }
            }
        }
        
        // The expander is cancelled even when the status is SAVING, which only protects the
        // loader.
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    // Override IntentService onHandleIntent
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, so nothing is broadcast and the status is left unchanged.
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager.action.LOAD".equals(action)) {
                // Status is set before the extras are read, so isLoadingOrExpanding is already
                // true for the whole load.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day; a value of zero or less turns off the
                // staleness check in loadPlaylist.
                long maxAge = intent.getLongExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                
                // A missing or empty filename skips the loader entirely and ends in ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    
                	Playlist playlist = this.loadPlaylist(filename, maxAge);
                    
                    // If the worker has been cancelled or is cancelling a loading/expanding task, return before broadcasting creation
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        // This overwrites whatever loadPlaylist set, such as FRESH, so receivers
                        // see the cancellation instead.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.sendErrorBroadcast(filename, null);
                    }
                    
                    else if (playlist != null) {
                    
                        // Return a PLAYLIST_LOADED broadcast with filename (and set static variable)
                    	if (playlist != null) {
                        
	                        Intent response = new Intent();
	                        response.setAction("com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                        response.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The static is set before sending, so a receiver that calls
	                        // getCurrentPlaylist on this broadcast gets the new playlist.
	                        currentPlaylist = playlist;
	                        response.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME", filename);
	                        sendBroadcast(response);
                    	}                    	
                    }
                    
                    else {
                        // Return a BROADCAST_PLAYLIST_NOT_LOADED broadcast with filename and status
                        Intent response = new Intent();
                        response.setAction("com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is whatever loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        response.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.STATUS", status.name());
                        response.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(response);
                    }
                }
                
                else {
                    // Return a BROADCAST_ERROR broadcast with filename and status
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendErrorBroadcast(filename, null);
                }
            }
            
            else if ("com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager.action.EXPAND".equals(action)) {
                
                // ACTION_EXPAND requires a previous ACTION_LOAD or currentPlaylist won't be set
                
                this.setStatus(PlaylistStatus.EXPANDING);

                boolean saveAfterExpanding = false;
                
                Playlist playlist = null;
                
                // A local copy keeps the whole expansion on one playlist even if
                // setCurrentPlaylist runs concurrently.
                Playlist p = currentPlaylist;
                if (p == null) {
                    // Return a BROADCAST_ERROR broadcast with status only
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendErrorBroadcast(null, null);
                    return;
                }
                // The id is captured before expanding so the cancel and error broadcasts below can
                // name the source playlist even when expansion fails.
                final String playlistId = p.id;
                
                // Each missing resource-id extra stays 0, and getStringArray(0) throws
                // Resources.NotFoundException, which this method does not catch.
                int filesResId = intent.getIntExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descResId = intent.getIntExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME");
                // A null filename also passes this test, because "".equals(null) is false;
                // saveAfterExpanding can then be true, and savePlaylist reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                
                // If the worker has been cancelled, return before expanding
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.sendErrorBroadcast(null, p.id);
                }
                
                else if (p != null){
                    
                    Resources r = getResources();
                    if (r != null) {
                        // Held in the field rather than a local so onStartCommand and onDestroy
                        // can cancel it while expand is running.
                        expander = new Playlist.PlaylistExpander(p.id, p.title);
                        
                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] desc = r.getStringArray(descResId);
                            String[] types = r.getStringArray(typesResId);
                            // The expanded playlist keeps the source's description, url, author
                            // and image, while the tracks come from the four resource arrays.
                            expander.description = p.description;
                            expander.url = p.url;
                            expander.author = p.author;
                            expander.imageUri = p.imageUri;
                            playlist = expander.expand(files, titles, desc, types).build();
                        }
                    }
                }
                
                // If the worker is currently expanding, check again to see if it needs to be cancelled
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.sendErrorBroadcast(null, playlistId);
                }
                
                else if (playlist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    
                    // Return a PLAYLIST_EXPANDED broadcast with the playlist ID (and set static variable)
                    
                    if (playlist != null) {
                    
                        Intent response = new Intent();
                        response.setAction("com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        response.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(response);
                    }
                    
                    // Saving runs after the EXPANDED broadcast, so the status moves on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(playlist, filename);
                    }
                }
                
                else if (!this.cancelled) {
                    // Return a BROADCAST_ERROR broadcast with playlist Id and status
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // The !cancelled guard avoids a second error broadcast when the
                    // CANCELLED_EXPANDING branch above has already sent one.
                    this.sendErrorBroadcast(null, playlistId);
                }
                
            }
            
            else if ("com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager.action.SAVE".equals(action)) {
                
                // ACTION_SAVE requires a previous ACTION_LOAD or currentPlaylist won't be set
                
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME");
                // If currentPlaylist is still null, savePlaylist reports ERROR_SAVING with the
                // filename.
                this.savePlaylist(currentPlaylist, filename);
            }
            
            else if ("com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }
    
    // Override IntentService onStartCommand method to handle CANCEL action immediately
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind queued work.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager.action.CANCEL".equals(action)) {
                
                this.cancelled = true;
                
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                }
                
                if (this.expander != null) {
                    this.expander.cancel();
                }
                
                // stopSelf leads to onDestroy, which repeats the cancellation of any loader or
                // expander still pending or running.
                this.stopSelf();
            }
        }
        
        // The CANCEL intent is still queued by the superclass; onHandleIntent reaches it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    
    //
    // PRIVATE HELPER METHODS
    //
    
    private Playlist loadPlaylist(String filename, long maxAge) {
        
        Playlist playlist = null;
        // A fresh loader per call is stored in the field so a concurrent CANCEL can reach it.
        this.loader = new Playlist.PlaylistLoader();
        
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the file's age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                
                // Only assign a playlist if the loader wasn't cancelled.
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // For example, with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms
                    // before now, fileAge is 90,000,000, which is greater than maxAge, so the
                    // status is STALE and null is returned; a timestamp in the future gives a
                    // negative age and is also STALE.
                    final long fileAge = now - this.loader.timestamp;
                    
                    // Only return a playlist if it's not too old.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first or a missing file would be reported as ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist and a null or empty filename are rejected before any loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendErrorBroadcast(filename, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            
            // This replaces the load's loader in the field; onDestroy leaves it alone only while
            // the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    // SAVED is only set when save returns without throwing, and only then is
                    // PLAYLIST_SAVED sent.
                    this.setStatus(PlaylistStatus.SAVED);
                    
                    // Return a BROADCAST_PLAYLIST_SAVED broadcast with the filename
                    Intent response = new Intent();
                    response.setAction("com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(response);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.sendErrorBroadcast(filename, null);
                }
            }
        }
    }
    
    /**
     * The field and the preferences are updated together: the field feeds the broadcasts, and the
     * preferences feed getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        
        this.status = status;
        
        SharedPreferences sp = getSharedPreferences("com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            
            if (editor != null) {
                // Save the new status
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value; its boolean result is ignored.
                editor.commit();
            }
        }
    }
    
    // Return a BROADCAST_ERROR broadcast with playlist ID and status
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent response = new Intent();
        response.setAction("com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            response.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            response.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(response);
    }
}
