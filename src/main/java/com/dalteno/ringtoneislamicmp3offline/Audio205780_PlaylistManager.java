/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome by broadcast. Requests arrive as intents with a LOAD, EXPAND, SAVE or CANCEL
 * action. onHandleIntent runs LOAD, EXPAND and SAVE one at a time, while onStartCommand acts on
 * CANCEL at once by flagging the running loader or expander. A successful load or expansion is
 * kept in the static currentPlaylist, so a later EXPAND or SAVE acts on whatever an earlier step
 * or setCurrentPlaylist left there. Every status change is also written to shared preferences, so
 * other components can read progress through the static getStatus helpers.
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

public class Audio205780_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.dalteno.ringtoneislamicmp3offline.Audio205780.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalteno.ringtoneislamicmp3offline.Audio205780.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalteno.ringtoneislamicmp3offline.Audio205780.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalteno.ringtoneislamicmp3offline.Audio205780.PlaylistManager.action.CANCEL";

    /**
     * Results are broadcast with CATEGORY_DEFAULT; receivers tell the outcome by action and read
     * the filename, playlist id or status name from the extras below.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalteno.ringtoneislamicmp3offline.Audio205780.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalteno.ringtoneislamicmp3offline.Audio205780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalteno.ringtoneislamicmp3offline.Audio205780.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalteno.ringtoneislamicmp3offline.Audio205780.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dalteno.ringtoneislamicmp3offline.Audio205780.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file, and the key under which setStatus stores the last
     * status name.
     */
    private static final String PREFERENCES_PLAYLIST_MANAGER = "com.dalteno.ringtoneislamicmp3offline.Audio205780.PlaylistManager";
    private static final String PREFERENCE_PLAYLIST_MANAGER_STATUS = "STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so it is shared with getCurrentPlaylist callers and outlives any one service
     * instance in the process; it changes only on a successful load or expansion, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a CANCEL intent; onHandleIntent checks it after a load and before
     * an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Holds the task of the latest load or save, since both loadPlaylist and savePlaylist replace
     * it, so cancellation reaches whichever ran last.
     */
    private volatile Playlist.PlaylistLoader loader;

    
    /**
     * The name given to IntentService names its worker thread.
     */
    public Audio205780_PlaylistManager() {
        super("Audio205780_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader holds the save task, so it is not marked cancelled; a
        // running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread for each incoming intent before IntentService queues it, so a CANCEL
     * takes effect while an earlier LOAD or EXPAND is still running on the worker. The loader is
     * flagged by setting its state directly and the expander through cancel(); stopSelf() then
     * asks the service to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to IntentService for queueing;
        // onHandleIntent does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, one intent at a time, so LOAD, EXPAND and SAVE never
     * overlap. Each step sets its status first, so readers of the preferences see the work as in
     * progress.
     */
    @Override
    protected void onHandleIntent(Intent request) {
        if (request != null) {
            final String action = request.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = request.getStringExtra(EXTRA_FILENAME);
                // Without the extra a one-day limit applies; a value of zero or less turns off the
                // age check in loadPlaylist.
                long maxAge = request.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load and wins over any result, so a
                    // playlist loaded while a CANCEL arrived is dropped and currentPlaylist stays
                    // as it was.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } 
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a fresh, uncancelled load replaces currentPlaylist; a stale or
                            // missing file leaves the previous playlist in place.
                            currentPlaylist = playlist;
                            intent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intent);
                        }
                    } else {
                        // No playlist came back. Status is then STALE, NOT_FOUND or ERROR_LOADING,
                        // and the status name in the extra lets receivers tell these apart.
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intent);
                    }
                } else {
                    // A null or empty filename is reported as a load error without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a setCurrentPlaylist from another thread cannot swap
                // the playlist partway through the expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each extra names a string-array resource; the four arrays are passed to
                    // expand in this order: files, titles, descriptions, track types.
                    int filesResId = request.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = request.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = request.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = request.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = request.getStringExtra(EXTRA_FILENAME);
                    // The save flag is read only when the filename is not empty; savePlaylist
                    // itself rejects a null or empty name with ERROR_SAVING.
                    boolean saveAfterExpanding = false;
                    if (! "".equals(filename)) {
                        saveAfterExpanding = request.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before it runs, so onStartCommand and onDestroy
                            // can cancel it from the main thread.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's description,
                                // tracks, category and tags; expand then takes the resource
                                // arrays, and build produces the new playlist.
                                expander.description = playlist.description;
                                expander.url = playlist.url;
                                expander.author = playlist.author;
                                expander.imageUri = playlist.imageUri;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancellation during expand wins over its result, and the unexpanded
                    // playlist stays current.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist sees the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(intent);
                        }
                        // The save runs on the same worker thread after the EXPANDED broadcast,
                        // moving status on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever currentPlaylist holds; a null playlist or an empty filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, request.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * The status name it carries tells receivers which step failed or was cancelled; the filename
     * and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }
    
    /**
     * Loads through a new loader stored in the field so that it can be cancelled, then judges age
     * from the loader's savedTime. Example: with maxAge 86400000 and a savedTime 90000000 ms
     * before loadTime, age is 90000000, which exceeds maxAge, so status becomes STALE and null is
     * returned. A savedTime after loadTime gives a negative age, which is also stale. A cancelled
     * loader leaves the status unchanged and returns null; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (! loader.isCancelled() && ! loader.isFailed()) {
                    long storedLoadTime = loader.timestamp;
                    long age = loadTime - storedLoadTime;
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before the broader IOException, so a missing
                // file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    } // loadPlaylist()


    /**
     * Wraps the playlist in a new loader held in the field and writes it to the named file;
     * success sets SAVED, broadcasts PLAYLIST_SAVED and returns early. Every other path falls
     * through to ERROR_SAVING and an error broadcast: a null playlist, a null or empty filename,
     * or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(Audio205780_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // fall-through on error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    
    /**
     * Static, so components in the same process can read the playlist without binding; it is null
     * until a load, expansion or set has happened.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Installs a playlist that a later EXPAND or SAVE will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * commit writes synchronously on the calling thread, so once this returns the new status can
     * be read from the preferences by other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFERENCE_PLAYLIST_MANAGER_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    
    /**
     * Returns UNKNOWN until setStatus has stored a value; otherwise it maps the stored name back
     * to its enum constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCE_PLAYLIST_MANAGER_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }


    /**
     * True while the persisted status shows a LOAD or EXPAND in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * True while the persisted status shows a save or an expansion in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


} // class Audio205780_PlaylistManager
