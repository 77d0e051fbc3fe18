/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a broadcast with the default category. Each step also writes a status value into private
 * shared preferences, which the static status helpers read back from any context. onHandleIntent
 * picks a path by action. Load reads a stored playlist through Playlist.PlaylistLoader and rejects
 * it when it is too old. Expand builds a new playlist from the current one plus four string-array
 * resources through Playlist.PlaylistExpander, and can save it afterwards. Save writes the current
 * playlist. A successful load or expand is kept in a static field that getPlaylist and setPlaylist
 * share with other code. Cancellation happens in onStartCommand on the main thread, which sets
 * flags that the worker checks after each long step.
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

public class Audio205783_PlaylistManager extends IntentService {

    /* Playlist Manager actions */
    public static final String ACTION_LOAD =
            "com.dalteno.ringtoneislamicmp3offline.Audio205783.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.dalteno.ringtoneislamicmp3offline.Audio205783.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.dalteno.ringtoneislamicmp3offline.Audio205783.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.dalteno.ringtoneislamicmp3offline.Audio205783.PlaylistManager.action.CANCEL";
    /* broadcasts */
    public static final String REQUEST_PLAYLIST_LOADED =
            "com.dalteno.ringtoneislamicmp3offline.Audio205783.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String REQUEST_PLAYLIST_NOT_LOADED =
            "com.dalteno.ringtoneislamicmp3offline.Audio205783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String REQUEST_PLAYLIST_EXPANDED =
            "com.dalteno.ringtoneislamicmp3offline.Audio205783.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String REQUEST_PLAYLIST_SAVED =
            "com.dalteno.ringtoneislamicmp3offline.Audio205783.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String REQUEST_ERROR =
            "com.dalteno.ringtoneislamicmp3offline.Audio205783.PlaylistManager.broadcast.ERROR";
    /* extras passed */
    public static final String EXTRA_STATUS =
            "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME =
            "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /* shared preferences holding the manager status */
    private static final String PLAYLIST_MANAGER_ID =
            "com.dalteno.ringtoneislamicmp3offline.Audio205783.PlaylistManager";
    /**
     * Used as the load age limit when the intent carries no max-age extra, so by default a stored
     * playlist older than one day counts as stale.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * Static, so it outlives any single service instance. It is assigned only after a successful
     * load or expand, or through setPlaylist, and ACTION_SAVE reads it.
     */
    private static com.dalteno.ringtoneislamicmp3offline.Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this task
     * cancelled while the worker thread is still using it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Only ever set to true, so any load or expand that this same instance handles after a cancel
     * request is reported as cancelled.
     */
    private volatile boolean cancelled = false;
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
    /**
     * In-memory copy of the last written status; broadcastError and the not-loaded broadcast send
     * its name, so writeStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio205783_PlaylistManager() {

        super("Audio205783_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file loaded without cancel or failure and is fresh. Example: stored
     * timestamp T, load started at T plus 25 hours, maxAge one day, so age exceeds maxAge and the
     * result is STALE with null. A timestamp in the future (negative age) is also stale, and a
     * maxAge of 0 or less turns the age check off. A cancel without failure writes no status here,
     * so the status stays LOADING until the caller sees the cancel.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist p = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                long loadTm = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                if (!(playlistStore.isCancelled() || playlistStore.isFailed())) {
                    // The load start time, not the finish time, is measured against the stored
                    // timestamp, so time spent reading the file does not count towards the age.
                    long age = loadTm - playlistStore.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        writeStatus(PlaylistStatus.STALE);
                    } else {
                        p = playlistStore.createPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.isFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Returns UNKNOWN when no status was ever written. A stored string that is not a
     * PlaylistStatus name makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper src) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref =
                src.getSharedPreferences(PLAYLIST_MANAGER_ID, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PLAYLIST_MANAGER_STATUS)) {
                String s = pref.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }

        return status;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name. On success it broadcasts PLAYLIST_SAVED
     * with the file name. Any rejected input or IOException ends at ERROR_SAVING and an error
     * broadcast, whose file name extra is left out when the name is null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            writeStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, fileName);
                    writeStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();

                    intent.setAction(REQUEST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(intent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Uses commit, which writes synchronously. The static helpers that other components call
     * therefore see the new status as soon as this returns.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref =
                getSharedPreferences(PLAYLIST_MANAGER_ID, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the specific error status first. The
     * null-checked extras are simply left out.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(REQUEST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These helpers read shared preferences rather than the instance field, so they work from any
     * component without a running service instance.
     */
    static boolean isExpanding(ContextWrapper src) {
        return readStatus(src) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper src) {
        PlaylistStatus status = readStatus(src);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper src) {
        PlaylistStatus status = readStatus(src);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A loader is not marked cancelled while SAVING, so a save in progress is left to finish. A
     * pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if(status != PlaylistStatus.SAVING) {
            if(playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
            }
        }
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                writeStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);
                    // The cancel check comes before the result is used, so a playlist loaded just
                    // before a cancel is dropped and never published.
                    if(cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (playlist != null) {
                        Intent intentResult;
                        if (playlist != null) {
                            intentResult = new Intent();
                            if (intentResult != null) {
                                intentResult.setAction(REQUEST_PLAYLIST_LOADED);
                                intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is assigned before the broadcast, so
                                // receivers that call getPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                intentResult.putExtra(EXTRA_FILENAME, fileName);
                                sendBroadcast(intentResult);
                            }
                        }
                    } else {
                        Intent intentResult = new Intent();
                        if (intentResult != null) {
                            intentResult.setAction(REQUEST_PLAYLIST_NOT_LOADED);
                            intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist wrote, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, or LOADING when the loader stopped
                            // without a failure flag.
                            intentResult.putExtra(EXTRA_STATUS, status.name());
                            intentResult.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(intentResult);
                        }
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                writeStatus(PlaylistStatus.EXPANDING);
                // A local snapshot of the static playlist, so a setPlaylist call during expansion
                // does not change the source halfway through.
                Playlist src = currentPlaylist;
                if(src != null) {
                    String id = src.id;
                    int filesResId  =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId   =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveIt = false;
                    // saveIt is cleared only for an empty name. A missing name still lets saveIt
                    // be true, and savePlaylist then ends in ERROR_SAVING.
                    if(!"".equals(fileName)) {
                        saveIt = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                    } else if (src != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The expander copies the source's id, title, description, url, image
                            // and author, so only the track list comes from the four resource
                            // arrays.
                            if((playlistExpander = new Playlist.PlaylistExpander(src.id, src.title)) != null) {
                                String[] filesArray, titlesArray, descriptionsArray, trackTypesArray;
                                filesArray = r.getStringArray(filesResId);
                                titlesArray = r.getStringArray(titlesResId);
                                descriptionsArray = r.getStringArray(descriptionsResId);
                                trackTypesArray = r.getStringArray(trackTypesResId);
                                playlistExpander.description = src.description;
                                playlistExpander.url = src.url;
                                playlistExpander.imageUri = src.imageUri;
                                playlistExpander.author = src.author;
                                playlist = playlistExpander.expand(filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel that arrives during expansion wins
                    // over a finished result.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent intentResult = new Intent();
                            if (intentResult != null) {
                                intentResult.setAction(REQUEST_PLAYLIST_EXPANDED);
                                intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                intentResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(intentResult);
                            }
                        }
                        // The save runs after the expanded broadcast, so the status goes from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if(saveIt) {
                            savePlaylist(playlist, fileName);
                        }
                    } else if (!cancelled) {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written before savePlaylist checks its inputs, so isSavingOrExpanding
                // reports true from this point until savePlaylist writes its final status.
                writeStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop; IntentService also stops it by itself once its queue
                // is empty.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
