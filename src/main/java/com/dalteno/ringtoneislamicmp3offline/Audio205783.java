package com.dalteno.ringtoneislamicmp3offline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and the playlist adapter's
 * item-click and context-menu listener, so row taps land in onItemClick and long-press menus
 * in onCreateContextMenu.
 */
public class Audio205783 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Found in onCreate and then used without null checks by playTrackAt, onClick and the
     * receivers, so those paths rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up again on every updateSeekBar call and set to null in onStop, so it always refers
     * to the current view hierarchy.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Cleared in playTrackAt and onStop; updateSeekBar takes a null value as the cue to reread the
     * now-playing text from the service.
     */
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set when the audio service connection reports connected and cleared in onStop after
     * unbinding.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so onStart does not bind a second time while a bind is already
     * under way; reset only in onStop once the service was bound.
     */
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * Read from PodcastPreferences each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Only non-null between onServiceConnected and onDestroy; every use checks it because commands
     * may arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * One Toast is reused so that a new message replaces the visible one instead of queuing behind
     * it.
     */
    private Toast statusToast = null;
    /**
     * Both colours are recomputed by applyThemeColors; normalColor tints the transport icons and
     * time labels, activeColor the shuffle and repeat indicators.
     */
    private int normalColor = 0xDFFFFFFF;
    private int activeColor = 0xDFFFFFFF;
    /**
     * Cancelled and dropped in onStop; its doInBackground loop checks isCancelled so the cancel
     * takes effect between tracks.
     */
    private CacheSyncTask sourceTask;
    /**
     * True when the track resource arrays describe a playlist that Audio205783_PlaylistManager
     * must expand; controls saving in onStop and reloading in onRestart, and is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistAdapter or service connection starts track 0 and then
     * clears it; onCreate always resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the instance state and compared against the no_track string.
     */
    private String statusText;
    /**
     * The activity's own playlist; onServiceConnected may swap it for the service's instance when
     * both describe the same list, so changes to one then show in the other.
     */
    private Playlist playlist;
    /**
     * These flags gate the matching context-menu entries and their handlers; all start enabled and
     * nothing shown here changes them.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True while the track info dialog is open; saved so the dialog content survives recreation
     * and cleared by the dialog's button and cancel listeners.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's description, captured in onSaveInstanceState and
     * reapplied when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * These strings are what onPrepareDialog shows in dialog 2; each section is hidden when its
     * string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int fallbackTitleRes = -1;
    private CacheLoader cacheLoader;
    private int toolbarSwatchColor;
    /**
     * Request code of the pending ringtone action (1 ringtone, 2 notification, 3 alarm) and, in
     * pendingResultCode, the playlist index of the chosen track; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingResultCode = -1;
    /**
     * The track whose details are being fetched; saved under "GettingTrackInfo" so a fetch
     * interrupted by recreation restarts.
     */
    AudioItem pendingTrackItem;
    /**
     * The running track-info or metadata fetch, cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private static boolean autoShowEnabled = true;
    /**
     * Last stream URI recorded as unusable for metadata; hasNewBadHtml compares against it and it
     * is saved under "LastBad7Html". Volatile because it may be read from task threads.
     */
    volatile String lastBadHtml;
    /**
     * Phase of the pause blink; flipped on every blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posts from task callbacks run on the thread that created the
     * activity.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Static, so one helper instance is shared by every instance of this activity.
     */
    private static AndromoActivity.AndromoActivityHelper sharedActivityState = new AndromoActivity.AndromoActivityHelper();

    /**
     * Reconciles the playlist with the audio cache service off the UI thread: clears stale
     * downloaded flags, starts queued downloads, resets stale playing entries and copies the
     * service's live state onto the current track. It returns whether anything changed so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's fields through it
         * without a null check.
         */
        Audio205783 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Only when the service is playing this activity's playlist does its current
                    // item count; otherwise AudioItem.empty() is used as the current item, so no
                    // row takes the live-status branch below.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled, returning whatever changes
                    // were already made.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded entry whose file is missing is no longer downloaded
                                if (cacheItem.downloaded) {
                                    // When caching is disabled the file counts as missing, so a
                                    // downloaded entry is reset: cacheEnabled false gives
                                    // fileExists false and setDownloaded(uri, false) runs.
                                    boolean fileExists = (cacheEnabled) && (activity.audioCacheService != null) &&
                                            (uri != null) && (uri.length() > 0) &&
                                            new File(activity.audioCacheService.getFilePath(uri)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                // download
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry is only downloaded when auto-download is on and
                                // the item is downloadable and not a live stream; the other two
                                // download flags are false here.
                                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is set to STOPPED,
                                    // so only one row can show as active.
                                    boolean stop = (state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING);
                                    if ((stop) &&
                                            ((!samePlaylist) || (!isCurrent))) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // status
                            if ((samePlaylist) && (isCurrent)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are checked
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (cacheEnabled) && (activity.audioCacheService != null) &&
                                            (uri != null) && (uri.length() > 0) &&
                                            new File(activity.audioCacheService.getFilePath(uri)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            // The result is boxed because the raw AsyncTask passes Object to onPostExecute.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the UI thread; the list is only redrawn when something changed and the task
            // was not cancelled in the meantime.
            if ((!isCancelled()) && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the transport controls from the audio service's broadcasts. Every broadcast is
     * ignored unless the service is playing this activity's playlist, so another playlist's
     * playback never touches this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playingCurrentPlaylist;
            String text;
            int position;
            String action = intent.getAction();
            playingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (playingCurrentPlaylist) {
                // The STATE extra must be the exact name of an AudioService.PlaybackState
                // constant, because valueOf throws for null or unknown names.
                if ("com.dalteno.ringtoneislamicmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.extra.STATE");
                    intent.getIntExtra("com.dalteno.ringtoneislamicmp3offline.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(text)) {
                        // Preparing: show the new title, switch to the pause button, stop any
                        // pause blink with the time visible, and reset progress to zero.
                        case Preparing : {
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) &&
                                    (currentTimeText != null)) {
                                blinkTimer.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped : {
                            // onStop sets seekBar to null, so it is looked up again here before
                            // being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTimer != null) &&
                                    (currentTimeText != null)) {
                                blinkTimer.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared on stop unless it already shows the no_track
                            // text; for example a title of "Track 1" becomes empty, while no_track
                            // stays.
                            boolean shouldClear = (statusText != null)
                                    && (!statusText.equals(getString(R.string.no_track)));
                            if (shouldClear) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing : {
                            // updateSeekBar reloads duration and position and restarts the
                            // one-second seekUpdater loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) &&
                                    (currentTimeText != null)) {
                                blinkTimer.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused : {
                            // Paused: show the play button and make the current time blink until
                            // the next state change.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Every state change redraws the list so row indicators follow the service;
                    // recyclerView is assumed to exist.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if ("com.dalteno.ringtoneislamicmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            // The position is in the same units the seek bar's maximum was set
                            // from in updateSeekBar, and TimeFormat turns it into the time label.
                            position = intent.getIntExtra("com.dalteno.ringtoneislamicmp3offline.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormat.format(position));
                        }
                    } else {
                        if ("com.dalteno.ringtoneislamicmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            text = intent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.extra.NOW_PLAYING_TEXT");
                            // An empty now-playing text shows no_track; a non-empty one is blanked
                            // while the service is stopped unless the title already shows
                            // no_track.
                            if ((text == null) || (text.length() == 0)) {
                                text = getString(R.string.no_track);
                            } else {
                                boolean shouldClear = (audioService != null)
                                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                                        && (statusText != null)
                                        && (!statusText.equals(getString(R.string.no_track)));
                                if (shouldClear) {
                                    text = "";
                                }
                            }
                            setTrackTitle(text);
                        } else {
                            if (!"com.dalteno.ringtoneislamicmp3offline.broadcast.TRACK_CHANGED".equals(action)) {
                                // TRACK_CHANGED is received but needs no work here; ERROR shows
                                // its message in the title line when one is supplied.
                                if ("com.dalteno.ringtoneislamicmp3offline.broadcast.ERROR".equals(action)) {
                                    text = intent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.extra.ERROR_MESSAGE");
                                    if (text != null) {
                                        setTrackTitle(text);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's playlist, a missing saved playlist triggers an expansion, and an expansion error
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status;
            boolean updateService;
            String action = intent.getAction();
            if ("com.dalteno.ringtoneislamicmp3offline.Audio205783.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it compares the service's
                // playlist with the old one: true when the service has none or was playing the old
                // one, meaning the service should receive the new list.
                updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                // The modes come from preferences before the swap, so the loaded playlist takes
                // the user's current shuffle and repeat settings rather than those stored with it.
                Playlist.RepeatMode repeatMode = Audio205783.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio205783.this.getShuffleMode();
                // The manager hands the result over through its static getPlaylist; a null result
                // leaves the current playlist untouched.
                Playlist newPlaylist = Audio205783_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistInService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is written back through the manager with the modes
                    // just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this playlist, the time label resumes blinking.
                    if ((audioService != null) &&
                            (isPlayingCurrentPlaylist()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else {
                if ("com.dalteno.ringtoneislamicmp3offline.Audio205783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // With no saved playlist available, the tracks are expanded from the resource
                    // arrays.
                    expandPlaylist();
                } else {
                    if ("com.dalteno.ringtoneislamicmp3offline.Audio205783.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // Same handling as a loaded playlist, except no save is requested here
                        // because expandPlaylist asks the manager to save after expanding, and the
                        // spinner stops whether or not a playlist came back.
                        updateService = (audioService != null) &&
                                ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                        Playlist.RepeatMode repeatMode = Audio205783.this.getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = Audio205783.this.getShuffleMode();
                        Playlist newPlaylist = Audio205783_PlaylistManager.getPlaylist();
                        if (newPlaylist != null) {
                            playlist = newPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            setPlaylistInService(playlist);
                            refreshPlaylistAdapter();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                            if (updateService) {
                                audioService.setPlaylist(playlist);
                                audioService.errorCount = 0;
                            }
                        }
                        stopRefreshAnimation();
                    } else if (!"com.dalteno.ringtoneislamicmp3offline.Audio205783.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                            && "com.dalteno.ringtoneislamicmp3offline.Audio205783.PlaylistManager.broadcast.ERROR".equals(action)) {
                        // The STATUS extra must name a PlaylistStatus constant; only
                        // ERROR_EXPANDING needs action, stopping the spinner.
                        status = intent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.STATUS");
                        if (status != null) {
                            switch (PlaylistStatus.valueOf(status)) {
                                case ERROR_EXPANDING:
                                    stopRefreshAnimation();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the AudioService once bound, then reconciles its playlist with the activity's and
     * refreshes the seek bar and mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef holds the AudioService.
            audioService = ((AudioService)((ServiceBinder)binder).serviceRef.get());
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused makes the time label blink immediately.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if ((playlist != null) &&
                    (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks is given this playlist without autoplay; one playing
                // the same playlist is adopted, so activity and service then share a single
                // Playlist object; a different playlist is left playing untouched.
                if ((servicePlaylist == null) || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A start requested before the service was bound happens now, from the first
                // track.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Once connected, the cache service immediately loads this activity's cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Audio205783_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and hidden; starting from
     * blinkVisible false, the first tick hides it and sets the flag, the next shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible ? true : false;
            }
        }
    });
    /**
     * Moves the seek bar and time label once a second while the service is playing; it stops
     * rescheduling itself when playback stops and updateSeekBar starts it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means the service has none yet; the label then shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: its title, then the non-empty values of artist, album and
     * year in brackets separated by commas, then the URI when the item is remote; with no title it
     * uses the URI alone. For title "T", artist "A" and year "Y" with no album the text is "T (A,
     * Y)". The result is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String text = item != null ? item.title : "";
        if ((text == null) || (text.length() <= 0)) {
            String uri = item != null ? item.uri : null;
            text = (uri != null) && (uri.length() > 0) ? uri : "";
        } else {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            if ((hasArtist) || (hasAlbum) || (hasYear)) {
                String value = text + " (";
                if (hasArtist) {
                    value += artist;
                    if (hasAlbum) {
                        value += (", " + album);
                        if (hasYear) {
                            value += (", " + year);
                        }
                    } else if (hasYear) {
                        value += (", " + year);
                    }
                } else if (hasAlbum) {
                    value += album;
                    if (hasYear) {
                        value += (", " + year);
                    }
                } else if (hasYear) {
                    value += year;
                }
                value += ")";
                text = value;
            }
            // The URI of a remote item is appended after a space, only on the path where the title
            // was present.
            if (item.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs a ringtone action once storage write permission is available, asking for it when
     * needed. The pending codes are stored first because the rationale dialog's callbacks and
     * onRequestPermissionsResult read them later.
     */
    private void requestStoragePermission(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingResultCode = track;
        // Anything but PackageManager.PERMISSION_GRANTED means the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The positive button asks for the permission with
                            // the stored request code; the negative button, any other button or
                            // cancelling clears the pending action.
                            case DialogInterface.BUTTON_POSITIVE : {
                                ActivityCompat.requestPermissions(Audio205783.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE : {
                                pendingRequestCode = -1;
                                pendingResultCode = -1;
                                break;
                            }
                            default : {
                                pendingRequestCode = -1;
                                pendingResultCode = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingResultCode = -1;
                    }
                });
            } else {
                // Without a rationale the system request is made at once, and the result arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // With permission already granted the action runs now; request codes 1, 2 and 3 map to
            // ringtone types 1, 2 and 4 as named by getRingtoneTypeName.
            switch (requestCode) {
                case 1: {
                    setAsRingtone(track , RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(track , RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(track , RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingResultCode = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file; the manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 when restoring track info and one
     * day otherwise, and onRestart passes one day.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.dalteno.ringtoneislamicmp3offline.Audio205783.PlaylistManager.action.LOAD",
                null, this, Audio205783_PlaylistManager.class);
        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME",
                "Audio205783_playlist.json");
        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows fetched track details in dialog 2. Clearing the task fields first marks the fetch
     * finished; the dialog work is posted to uiHandler so it runs on the handler's thread.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is the progress dialog shown while fetching and is removed before
                    // the details appear.
                    removeDialog(3);
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String separator = System.getProperty("line.separator");
                        // With stream metadata, the song title follows the item title after a
                        // blank line, and the stream section lists online state, current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = (item.title + separator + separator + metadata.getSongTitle());
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (metadata.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + separator +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + separator +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + separator +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + separator +
                                getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so values left from an earlier track are
                    // not shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    // Called from the track info classes Audio205783MetadataListener, TrackInfoListener, BasicTrackInfo and TrackInfoUnavailable.
    static void showTrackInfo(final Audio205783 audio, final AudioItem trackItem, final TrackMetadata trackMetadata) {
        audio.showTrackInfoDialog(trackItem, trackMetadata);
    }

    static void clearTrackInfoTask(final Audio205783 audio) {
        audio.trackInfoTask = null;
    }

    static void resetTrackInfoScroll(final Audio205783 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void clearPendingTrackInfoItem(final Audio205783 audio) {
        audio.pendingTrackItem = null;
    }

    /**
     * Tints the shuffle indicator for the given mode; SHUFFLE only changes the tint and keeps the
     * current icon, while SEQUENTIAL and any other mode reset the icon as well.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist, updates the
     * indicator, stores it as PLAYLIST_MODE and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service already shares the activity's order, for example the same
                // Playlist object adopted in onServiceConnected, it is not shuffled a second time;
                // otherwise it is shuffled on its own.
                boolean sameOrder = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sp = getSharedPreferences("com.dalteno.ringtoneislamicmp3offline.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat indicator for a mode: the repeat-one icon for ONE_TRACK, the plain repeat
     * icon otherwise, tinted with normalColor for ONE_TRACK and ALL_TRACKS and activeColor for
     * OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int toolbarTextColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(toolbarTextColor);
                    repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's playlist, updates the indicator,
     * stores it as REPEAT_MODE and shows the optional message; menu choices pass null so no toast
     * appears.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sp = getSharedPreferences("com.dalteno.ringtoneislamicmp3offline.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Callers pass one click listener that tells the buttons apart by its which argument, and a
     * cancel listener that clears the pending codes.
     */
    private void showPermissionDialog(String msgText, DialogInterface.OnClickListener confirmListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msgText).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playback is running and the service is playing this
        // activity's playlist; playback of another playlist leaves the play button visible.
        boolean enabled = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; null gives false, and with
     * lastBadHtml null any non-null URI gives true.
     */
    private boolean hasNewBadHtml(String html) {
        boolean hasNew = false;
        if ((html != null) && (!html.equals(lastBadHtml))) {
            hasNew = true;
        }
        return hasNew;
    }

    /**
     * Shown when the app may not change system settings; the positive button opens the system's
     * write-settings screen for this package with request code 50, which onActivityResult uses to
     * continue with the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingResultCode = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.dalteno.ringtoneislamicmp3offline"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingResultCode = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingResultCode = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingResultCode = -1;
                    }
                });
    }

    /**
     * Empty or null messages are ignored; the single toast is created lazily and its text replaced
     * for each message.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Recomputes the control colours and applies them; -1 means "no colour given", in which case
     * the text colour is taken from the toolbar_theme attribute. Since -1 is also opaque white, a
     * white textColor is treated the same way.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            normalColor = textColor;
        }
        // activeColor starts as normalColor and becomes its dimmed form when a toolbar theme is
        // available.
        activeColor = normalColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), normalColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackName = (TextView) findViewById(R.id.track_title);
        if (trackName != null) {
            trackName.setTextColor(normalColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(normalColor);
        }
    }

    /**
     * Starts SetRingtoneService for a track after checking that external storage is mounted, the
     * playlist and index are valid, the item is not a live stream, and, for type 1 only, that the
     * device has a phone radio. Every failure shows a long toast instead.
     */
    private void setAsRingtone(int track, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's folder and the ringtone
                        // type (1, 2 or 4); its outcome comes back as a RINGTONE_SET or ERROR
                        // broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Starts playback of a track: the playlist's current index moves first, then the service
     * receives the playlist and a play intent with TRACK_INDEX. Nothing but the index changes
     * while the service is not yet bound.
     */
    private void playTrackAt(int index) {
        PlaylistAdapter adapter;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read through the adapter, so the index must be valid for the list being
        // shown.
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar refresh the title
                // from the service.
                trackTitleText = null;
                // Binding with the same play intent happens only when not yet bound; otherwise the
                // seek bar is refreshed right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Always yields "audio_event": "Audio" in lower case plus "_event".
     */
    private static String getEventName() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Maps a ringtone type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound;
     * any other value throws IllegalArgumentException, and all callers shown pass only these
     * three.
     */
    private String getRingtoneTypeName(int type) {
        String typeNameRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameRes = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameRes = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameRes = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeNameRes;
    }

    /**
     * Records the text in statusText before touching the view, so the title survives even while
     * the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * Has the playlist manager rebuild the playlist from the track resource arrays. The manager is
     * first given an empty automatic playlist carrying the id, current modes and this activity's
     * class, then sent the array ids, file name and a request to save after expanding; its
     * PLAYLIST_EXPANDED broadcast delivers the result.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dalteno.ringtoneislamicmp3offline.Audio205783.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio205783_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio205783/playlist_681796_245788_205783";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio205783_PlaylistManager.setPlaylist(builder.build());
        expandIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio205783_track_files);
        expandIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio205783_track_titles);
        expandIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio205783_track_descriptions);
        expandIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio205783_track_types);
        expandIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME",
                "Audio205783_playlist.json");
        expandIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Points the list at the current playlist, creating the adapter the first time and reusing it
     * afterwards, then scrolls to the position saved by savePlaylistState.
     */
    private void refreshPlaylistAdapter() {
        int listIndex;
        PlaylistAdapter adapter;
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio205783));
            } else {
                adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                // "listIndex" lives in this activity's private preferences and defaults to the top
                // of the list.
                listIndex = sp.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Reads as stopped, or paused on a different playlist: a service paused on this
                // same playlist is not restarted, while a stopped one starts at track 0.
                if (audioService.isStopped() || (audioService.isPaused()) && (!samePlaylist)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the repeat mode from preferences, defaulting to OFF. valueOf never returns null and
     * throws for an unknown name, so the fallbacks to the playlist, the service and OFF are
     * reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.dalteno.ringtoneislamicmp3offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeStr);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, stored as PLAYLIST_MODE and defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.dalteno.ringtoneislamicmp3offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the list scroll position and, when a playlist exists, its player state and current
     * index; nothing is saved before the layout manager exists.
     */
    private void savePlaylistState() {
        int firstIndex;
        SharedPreferences.Editor editor;
        if (layoutManager != null) {
            firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, and is stored as position
            // 0.
            if (firstIndex == -1) {
                firstIndex = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists, the activity has a playlist and the service's playlist is
     * the same one; the local variable shadows the field, so this.playlist is the activity's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrent = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist playlist = audioService.getPlaylist();
            isCurrent = this.playlist.isSameAs(playlist);
        }
        return isCurrent;
    }

    private boolean canWriteSettings() {
        // Android 6.0 (API 23) and later require the write-settings grant; earlier versions always
        // allow it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device whose TelephonyManager reports PHONE_TYPE_NONE, such as one with no phone radio,
     * cannot take a ringtone; if no manager is returned the device is assumed capable.
     */
    private boolean isPhoneCapable() {
        boolean result;
        TelephonyManager telephonyManager;
        result = false;
        telephonyManager = (TelephonyManager)getSystemService("phone");
        if (telephonyManager != null) {
            int deviceType = telephonyManager.getPhoneType();
            if (deviceType != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            // The spinner is running now, so the deferred start is no longer needed.
            startProgressWhenReady = false;
        } else {
            // The menu is not created yet; start once it is
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Clearing the flag even when the menu is absent keeps a later onCreateOptionsMenu from
        // restarting the spinner.
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar with the service. It is enabled only while the service plays this
     * activity's playlist; then its maximum is the track duration, its progress the current
     * position, the time labels are filled in, and the one-second updater starts if playing.
     */
    private void updateSeekBar() {
        int position;
        int duration;
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enabled = (audioService != null) && (isPlayingCurrentPlaylist());
            if (enabled) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int durationSeconds = audioService.getDuration();
                    seekBar.setMax(durationSeconds);
                    // A null title view, as after playTrackAt or onStop, is the cue to reload the
                    // now-playing text.
                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every call. Only user drags act: they seek when
                // the service plays this playlist and always update the time label, while updates
                // from the service are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Runs only on the enabled path, where audioService is known to be non-null.
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager reads the playlist from its static field, so it is set before the SAVE intent
     * goes out.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.dalteno.ringtoneislamicmp3offline.Audio205783.PlaylistManager.action.SAVE",
                null, this, Audio205783_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME",
                "Audio205783_playlist.json" );
        Audio205783_PlaylistManager.setPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Installs a new playlist in the service while keeping the service's current track. If the
     * service is playing something other than both the old and the new playlist it is left alone;
     * otherwise the current track's index is carried into the new list and the service's player
     * state copied onto it.
     */
    private void setPlaylistInService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int servicePlaylistCurrentTrack = servicePlaylist.getCurrentIndex();
                    // The old index is kept while it still points at the service's current item;
                    // otherwise the item is searched for in the new playlist, first as an equal
                    // item and then by URI. For example, if the service's index 3 no longer holds
                    // its current item and that item sits at 5 in the new list, index 5 is used.
                    if ((servicePlaylistCurrentTrack == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistCurrentTrack), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            servicePlaylistCurrentTrack = newPlaylist.indexOf(currentTrack);
                            if (servicePlaylistCurrentTrack == -1) {
                                servicePlaylistCurrentTrack = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            servicePlaylistCurrentTrack = -1;
                        }
                    }
                    // An index of -1 or one past the end leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(servicePlaylistCurrentTrack)) {
                        newPlaylist.setCurrentIndex(servicePlaylistCurrentTrack);
                    }
                }
                // The new playlist always gets the service's playback state, even when the old
                // list matched the activity's.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    @Override
    public final void onItemClick(int itemPosition) {
        // Negative positions are ignored.
        if (itemPosition >= 0) {
            playTrackAt(itemPosition);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemPosition) {
        AudioItem item;
        if (playlist != null) {
            if (playlist.isValidIndex(itemPosition)) {
                item = playlist.getItem(itemPosition);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (contextRingtoneEnabled) {
                    // The ringtone entry appears only on devices with a phone radio.
                    boolean enabled = isPhoneCapable();
                    if (enabled) {
                        menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (contextNotificationEnabled) {
                    menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
                }
                if (contextAlarmEnabled) {
                    menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (contextShareEnabled) {
                    menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio205783_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" argument is passed through to the shared helper unchanged.
        return sharedActivityState.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 50 is the return from the write-settings screen; if the grant is still
            // missing the pending action is dropped, otherwise it continues to the storage
            // permission step.
            case 50: {
                if (!canWriteSettings()) {
                    pendingRequestCode = -1;
                    pendingResultCode = -1;
                } else if ((pendingRequestCode != -1) && (pendingResultCode != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingResultCode);
                }
                break;
            }
            default: {
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands the activity's playlist to the service and plays its
                    // current index, or index 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (viewId == R.id.pause) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                } else {
                    if (viewId == R.id.stop) {
                        if (audioService != null) {
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    } else {
                        if (viewId == R.id.prev) {
                            // While the service plays this playlist, previous goes to the service;
                            // otherwise only the highlighted row moves and the list redraws,
                            // without starting playback.
                            if (isPlayingCurrentPlaylist()) {
                                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                            } else {
                                if (playlist != null) {
                                    playlist.previous();
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (viewId == R.id.next) {
                                if (isPlayingCurrentPlaylist()) {
                                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                                } else {
                                    if (playlist != null) {
                                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                if (viewId == R.id.indicator_shuffle) {
                                    // The stored mode decides the toggle, so the button flips
                                    // between SEQUENTIAL and SHUFFLE with a toast for each.
                                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                    }
                                } else {
                                    if (viewId == R.id.indicator_repeat) {
                                        Playlist.RepeatMode mode = getRepeatMode();
                                        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
                                        // OFF, with a toast each time.
                                        switch (mode) {
                                            case OFF: {
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                                        getString(R.string.repeating_current_song));
                                                break;
                                            }
                                            case ONE_TRACK: {
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                                break;
                                            }
                                            case ALL_TRACKS: {
                                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                                break;
                                            }
                                            default: {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        switch (item.getGroupId()) {
            case 1: {
                if (contextRingtoneEnabled) {
                    // Ringtone, notification and alarm first need the write-settings grant; when
                    // it is missing that is requested first and onActivityResult continues to the
                    // storage step. Request codes 1, 2 and 3 become ringtone types 1, 2 and 4.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (contextNotificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (contextAlarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (contextShareEnabled) {
                    Intent shareIntent;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The share text is sent as plain text with ACTION_SEND straight to
                            // startActivity.
                            String message = buildListeningText(audioItem);
                            if (message.length() == 0) {
                                String label = ThemeUtils.getDisplayName(this, fallbackTitleRes);
                                message = getString(R.string.listening_to, label);
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // Dialog 3 is the progress dialog; its onPrepareDialog reads
                        // pendingTrackItem and starts the details fetch.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    // Downloads only downloadable, non-live items, through the bound cache service
                    // when present, otherwise with a DOWNLOAD intent; here AUTOPLAY is true and
                    // group 12 differs only in passing false.
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent startAudioCacheIntent = new Intent("com.dalteno.ringtoneislamicmp3offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startAudioCacheIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.FROM_URI", audioItem.uri);
                            startAudioCacheIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.AUTOPLAY", true);
                            startService(startAudioCacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent startAudioCacheIntent = new Intent("com.dalteno.ringtoneislamicmp3offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startAudioCacheIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.FROM_URI", audioItem.uri);
                            startAudioCacheIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.AUTOPLAY", false);
                            startService(startAudioCacheIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling the download needs the bound cache service; without it nothing
                // happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14: {
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop in groups 16 and 17 act only when the row is the current track of
                // the playlist the service is playing.
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrent(itemId))) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrent(itemId))) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean listChanged;
                    // Restarting seeks the current track to zero and resets the track's cache
                    // version to 0; for another row only the version is reset, and without a cache
                    // service nothing changes unless the row is current.
                    if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrent(itemId))) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setVersion(playlist.getTrackUri(itemId), 0);
                        }
                        listChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setVersion(playlist.getTrackUri(itemId), 0);
                        listChanged = true;
                    } else {
                        listChanged = false;
                    }
                    if (listChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deletion goes through the bound cache service when present,
                            // otherwise through a DELETE intent with the track's URI.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent startAudioCacheIntent = new Intent("com.dalteno.ringtoneislamicmp3offline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startAudioCacheIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.FROM_URI", audioItem.uri);
                            startService(startAudioCacheIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio205783_activity_title);
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID: the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            View v = viewStub.inflate();
            if (v == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // No null check: the layout must contain the recycler view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (fallbackTitleRes == -1) {
            fallbackTitleRes = ThemeUtils.getFallbackTitleRes(this);
        }
        boolean startTaskFetch = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a details fetch was under way; startTaskFetch then keeps
            // the playlist load from accepting a cached copy.
            pendingTrackItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            if (pendingTrackItem != null) {
                startTaskFetch = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingResultCode = savedInstanceState.getInt("PendingTrack", -1);
        }
        pendingRefresh = false;
        // When the playlist manager is idle, an expandable playlist is loaded through it and the
        // refresh action is shown; otherwise the playlist is built straight from the four resource
        // arrays and shown at once.
        if (!Audio205783_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio205783_track_types, R.array.Audio205783_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load a cached playlist up to a day old, unless restoring track info
                long maxAge = 0L;
                if (!showingTrackInfo && !startTaskFetch) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio205783/playlist_681796_245788_205783";
                Playlist.PlaylistBuilder builderWithTracks = builder.fromResources(this, R.array.Audio205783_track_files,
                        R.array.Audio205783_track_titles, R.array.Audio205783_track_descriptions,
                        R.array.Audio205783_track_types);
                builderWithTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                builderWithTracks.shuffleMode = getShuffleMode();
                builderWithTracks.repeatMode = getRepeatMode();
                builderWithTracks.ownerName = getClass().getName();
                playlist = builderWithTracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            // With the manager still busy, the flags are only worked out on a fresh start, since a
            // restored instance already has them, and the spinner resumes if an expansion is
            // running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio205783_track_types, R.array.Audio205783_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio205783_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adCon = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adCon);
        Display windowDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (windowDisplay != null) {
            displayRotation = windowDisplay.getRotation();
        }
        // -1 takes the control colours from the toolbar theme until onToolbarSwatchReady supplies
        // a text colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows track details; its view is kept in trackInfoView so onPrepareDialog
            // can fill it, and both closing paths clear showingTrackInfo.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                // Dialog 3 is an indeterminate progress dialog; cancelling it stops a running
                // fetch and discards the dialog so the next fetch builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // The share item is pinned to the action bar with its icon whenever sharing is
                // enabled.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a spinner asked for before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkTimer.stop();
        // A fetch still running would otherwise report to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem itemChosen) {
        boolean result = false;
        int viewId = itemChosen.getItemId();
        // The share text comes from the service when a track is prepared: listening_to with the
        // now-playing text, unless that is no_track, followed by the URI of a remote item.
        // Otherwise it is built from the playlist's current item, and if still empty it names the
        // app.
        if (viewId == R.id.share) {
            String previouslyPlayingText = "";
            if ((audioService != null) && (audioService.hasTrack())) {
                String nowPlayingText = audioService.getTitle();
                if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
                        && !nowPlayingText.equals(getString(R.string.no_track))) {
                    previouslyPlayingText = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && (currentItem.isRemote())) {
                    if (previouslyPlayingText.length() > 0) {
                        previouslyPlayingText += " ";
                    }
                    previouslyPlayingText += currentItem.uri;
                }
            } else {
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    previouslyPlayingText = buildListeningText(playlist.getCurrentItem());
                }
            }
            if (previouslyPlayingText.length() == 0) {
                String nowPlayingWith = ThemeUtils.getDisplayName(this, fallbackTitleRes);
                previouslyPlayingText = getString(R.string.listening_to, nowPlayingWith);
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", previouslyPlayingText);
            startActivity(shareIntent);
            result = true;
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            result = true;
        } else {
            if (viewId == R.id.refresh) {
                // The scroll position is saved before expanding so refreshPlaylistAdapter can
                // restore it when the new list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
            } else {
                if (viewId == R.id.shuffle_mode_on) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                } else if (viewId == R.id.shuffle_mode_off) {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                } else if (viewId == R.id.repeat_mode_off) {
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        result = true;
                    }
                } else if (viewId == R.id.repeat_mode_single) {
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        result = true;
                    }
                } else if (viewId == R.id.repeat_mode_all) {
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        result = true;
                    }
                } else if (viewId == R.id.goto_current_track) {
                    // This item always just reports that there is no current track.
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    result = true;
                }
            }
        }
        if (result) {
            return true;
        }
        return super.onOptionsItemSelected(itemChosen);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // State is saved here because onPause is the last callback guaranteed before the activity
        // may be killed.
        savePlaylistState();
        // Paired with onRetainCustomNonConfigurationInstance, which sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields; the title falls back to
        // track_has_no_title, and each other section, with its heading and divider, is shown only
        // when its text is non-empty.
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    boolean titleExists = (trackInfoTitle != null) && (trackInfoTitle.length() > 0);
                    if (titleExists) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                boolean artistExists = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
                if (artistExists) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView textViewAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
                boolean albumExists = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
                if (albumExists) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textViewAlbum != null) {
                        textViewAlbum.setText(trackInfoAlbum);
                        textViewAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textViewAlbum != null) {
                        textViewAlbum.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                boolean yearExists = (trackInfoYear != null) && (trackInfoYear.length() > 0);
                if (yearExists) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                boolean shoutcastExists = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
                if (shoutcastExists) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                boolean descriptionExists = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
                if (descriptionExists) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the view is laid out
                            Runnable action = new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(action);
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Dialog 3 is where a details fetch starts, for pendingTrackItem.
            if (id == 3) {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    boolean liveStream = trackItem.type.isLive();
                    if (liveStream) {
                        // A live stream is queried for metadata only when its URI differs from
                        // lastBadHtml; otherwise the dialog opens at once with an empty result,
                        // showing only the title and description.
                        if (hasNewBadHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio205783MetadataListener(this, trackItem));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{trackItem.uri});
                        } else {
                            TrackMetadata trackInfo = TrackMetadata.empty();
                            showTrackInfoDialog(trackItem, trackInfo);
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        TrackInfoCallback callback = new Audio205783TrackInfoListener(this, trackItem);
                        boolean assetExists = trackItem.isAsset();
                        if (assetExists) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = trackItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Assets sit under the playlist folder when one is set: folder
                                // "tones" and URI "a.mp3" give "tones/a.mp3", while a null or
                                // empty folder uses "a.mp3" as it is.
                                String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                AssetFileDescriptor dataSource = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{dataSource});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio205783BasicTrackInfo(this, trackItem));
                                }
                            }
                        } else {
                            FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed and the unable_to_get_track_info
                    // toast shown; both are posted because this runs while the dialog is being shown.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio205783TrackInfoUnavailable(this));
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem menuItem0 = menu.findItem(R.id.shuffle_mode);
        if (menuItem0 != null) {
            SubMenu subMenu = menuItem0.getSubMenu();
            if (subMenu != null) {
                int modeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int item;
                switch (mode) {
                    case OFF: {
                        item = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        item = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS : {
                        item = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        item = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem modeItem = subMenu.findItem(item);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingResultCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingResultCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, a manager left in EXPANDED status is asked to expand again
        // and one in SAVED status reloads a saved copy up to a day old; any other status needs
        // nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio205783_PlaylistManager.readStatus(this);
            boolean expanded = status == PlaylistStatus.EXPANDED;
            if (expanded) {
                expandPlaylist();
            } else {
                boolean saved = status == PlaylistStatus.SAVED;
                if (saved) {
                    startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is kept across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrack", pendingResultCode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // The binding flag stops a second bind while the first is still under way.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dalteno.ringtoneislamicmp3offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalteno.ringtoneislamicmp3offline.broadcast.STATE_CHANGED");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalteno.ringtoneislamicmp3offline.Audio205783.PlaylistManager" +
                    ".broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.Audio205783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.Audio205783.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.Audio205783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.Audio205783.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The service may not be connected yet, in which case the seek bar stays disabled until
        // onServiceConnected refreshes it.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean playlistManagerIsBusy = Audio205783_PlaylistManager.isSavingOrExpanding(this);
            if (!playlistManagerIsBusy) {
                savePlaylist();
            }
        }
        if (sourceTask != null) {
            sourceTask.cancel(true);
            sourceTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after restart.
        trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarSwatchColor = bgColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
