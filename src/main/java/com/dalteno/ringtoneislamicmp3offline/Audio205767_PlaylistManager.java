/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, handling one request at
 * a time. The result is kept in a static slot that other components read and replace through
 * getPlaylist and setPlaylist. Each action moves a status through working and outcome values.
 * setStatus writes every status both to a volatile field and to private SharedPreferences, so
 * readStatus and the is... helpers can check progress from elsewhere. Outcomes go out as
 * broadcasts carrying filename or playlist id extras. A CANCEL intent is caught in onStartCommand
 * on the main thread and flags whichever loader or expander the worker thread may be using.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in a
 * service on a separate handler thread.
 */
public class Audio205767_PlaylistManager extends IntentService {
    /**
     * Replaced by each load and save; volatile because onStartCommand and onDestroy read and
     * cancel it on the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Created for each EXPAND request and cancelled from the main thread in the same way as the
     * loader.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent; nothing here clears it, so it stays set for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status, read by broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast to report why a request ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared by every instance in the process and outlives one service run;
     * written on LOAD and EXPAND success and by setPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public Audio205767_PlaylistManager() {
        super("Audio205767_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file
     * timestamp is within the age limit. Otherwise it returns null with status STALE,
     * ERROR_LOADING or NOT_FOUND. A cancelled load leaves status at LOADING for the caller to
     * resolve. Example: limit 86400000 and a timestamp two days old gives an age of 172800000,
     * which is over the limit, so the status is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist p = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before the read, so time spent loading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long age = now - playlistStore.timestamp;
                    // && binds tighter than ||, so a limit of zero or less accepts any age.
                    // Otherwise age must lie in 0..limit, and a timestamp later than now counts as
                    // STALE.
                    if (maxAgeInMillisecs <= 0L || 0 <= age && age <= maxAgeInMillisecs) {
                        p = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Returns UNKNOWN until some status has been stored. Enum valueOf throws if the stored text is
     * not a constant name; setStatus always stores status.name(), so the value round-trips.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences("com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager", MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy in both this helper and isLoadingOrExpanding, because an expand may
     * be followed by a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast
     * without creating a store. Otherwise a loader wrapping the playlist replaces playlistStore,
     * and onDestroy leaves it running while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);

        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);

                // SAVED is stored before the broadcast, so a receiver that calls readStatus sees
                // the finished state.
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so the new status is stored before the caller goes on to
     * broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences pref = getSharedPreferences("com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name. The filename and id extras are added only when
     * non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish; a running or pending load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isRunning() || playlistStore.isPending()) {
                    playlistStore.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            // The expander is cancelled whatever the status, if it is pending or running.
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME");
                // Without the extra, a playlist older than one day is treated as STALE; pass zero
                // or less to accept any age.
                long maxAgeInMillisecs = intent.getLongExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p == null) {
                        // failed

                        Intent playlistNotLoaded = new Intent();
                        playlistNotLoaded.setAction("com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, so receivers can tell a stale file
                        // from a missing or unreadable one.
                        playlistNotLoaded.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoaded.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(playlistNotLoaded);

                    } else {
                        // success

                        if (p != null) {
                            Intent playlistLoaded = new Intent();
                            playlistLoaded.setAction("com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static slot changes only on success, so after a failed load the
                            // earlier playlist stays current.
                            currentPlaylist = p;    // update global static object
                            playlistLoaded.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(playlistLoaded);
                        }
                    }
                }
            } else if ("com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                boolean error = false;
                // Expansion works on the static playlist, so it needs an earlier successful LOAD
                // or setPlaylist. Without one, the request ends in ERROR_EXPANDING with no
                // filename or id.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;

                    // Each id defaults to 0 when absent, and Resources.getStringArray(0) throws
                    // NotFoundException, so callers must supply all four ids.
                    int filesArrayResId = intent.getIntExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResId = intent.getIntExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayResId = intent.getIntExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayResId = intent.getIntExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String saveFilePath = intent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = intent.getBooleanExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // An empty path turns saving off. A null path leaves the flag as given, and
                    // savePlaylist then reports ERROR_SAVING.
                    if ("".equals(saveFilePath)) {
                        saveAfterExpanding = false;
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        error = true;
                        playlist = null;
                    } else {

                        Resources res = getResources();
                        if (res != null) {
                            String filesArray[] = null;
                            String titlesArray[] = null;
                            String descriptionsArray[] = null;
                            String trackTypesArray[] = null;

                            // The expander gets the id and title here and the remaining metadata
                            // below, so the rebuilt playlist keeps those fields while its tracks
                            // come from the four arrays.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                filesArray = res.getStringArray(filesArrayResId);
                                titlesArray = res.getStringArray(titlesArrayResId);
                                descriptionsArray = res.getStringArray(descriptionsArrayResId);
                                trackTypesArray = res.getStringArray(trackTypesArrayResId);

                                playlistExpander.description = playlist.description;
                                playlistExpander.url = playlist.url;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUri = playlist.imageUri;

                                // From here on, playlist refers to the expanded build; a null
                                // build is reported below as ERROR_EXPANDING.
                                playlist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            } else {
                                error = true;
                            }
                        } else {
                            error = true;
                        }
                    }

                    // A cancel that arrived during expansion takes priority over any error or
                    // result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (cancelled) {
                        // a cancel that came before expanding is reported above
                    } else if (error || playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {

                        // EXPANDED is stored before the static slot changes and the broadcast goes
                        // out.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {

                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction("com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The slot is replaced before the broadcast, so receivers calling
                            // getPlaylist get the expanded playlist.
                            currentPlaylist = playlist; // update global static object
                            playlistExpanded.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(playlistExpanded);
                        }

                        // Saving runs after the EXPANDED broadcast, moving status on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFilePath);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist's own checks cover a null current playlist or a missing filename.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME"));

            } else if ("com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches a
        // job in progress instead of waiting behind it.
        if (intent != null && "com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                // The loader is cancelled by writing its state directly, the expander through
                // cancel().
                playlistStore.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Asks the system to stop the service, which leads to onDestroy and its own
            // cancellation pass.
            stopSelf();
        }

        // Every intent, CANCEL included, is still passed to super, which queues it for
        // onHandleIntent, where the CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
