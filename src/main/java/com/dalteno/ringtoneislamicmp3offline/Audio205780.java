/*
 * Shows a list of audio tracks and drives a separately running AudioService for playback. It keeps
 * the seek bar, time labels, title and shuffle/repeat indicators in step with the service through
 * a bound connection and state broadcasts. The playlist is either built straight from resource
 * arrays or loaded and expanded by Audio205780_PlaylistManager, whose results arrive as broadcasts
 * that replace the shared playlist field and hand it to the service. A context menu on each row
 * offers track info, sharing, cache actions and setting the track as ringtone, notification or
 * alarm sound; the last goes through a write-settings check, a storage-permission check and then
 * SetRingtoneService. onStart binds the service and registers the receivers, and onStop saves,
 * unbinds and unregisters them, so the service-driven UI is live only between those two calls.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.Manifest;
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
 * The activity is its own click listener for the transport buttons, and its own item-click and
 * context-menu listener for the PlaylistAdapter it creates. Row taps and row menus therefore come
 * back into onItemClick, onCreateContextMenu and onContextItemSelected below.
 */
public class Audio205780 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Used both to restore the saved scroll position in updateTrackList and to read the first
     * fully visible row in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The three receivers are created and registered in onStart only while null, and are
     * unregistered and nulled in onStop, so a null value means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheServiceBound;
    /**
     * When true, the next service connection or track-list update starts the first track and
     * clears the flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Playlist shown in the list. It is replaced wholesale when the playlist manager broadcasts a
     * loaded or expanded playlist, and may be swapped for the service's own instance when both
     * describe the same list.
     */
    private Playlist playlist;
    /**
     * Set true while the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * serviceBound is set once playerConnection reports a connection; serviceBinding is set when a
     * bind request is issued. onStart binds only when both are false and onStop unbinds when
     * either is true, so each bind is paired with one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    protected RecyclerView recyclerView;

    private int toolbarColor;
    private String statusText;
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    /**
     * Track-info dialog contents and its scroll offset. showTrackInfo writes them,
     * onSaveInstanceState saves them and onCreate restores them, so the dialog can be refilled
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private static boolean firstLaunch = true;
    private boolean shareEnabled = true;

    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private AudioService audioService;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It follows
     * playlistExpandable on a fresh start and is restored from saved state otherwise.
     */
    private boolean needRefreshAction;
    private static AndromoActivity.AndromoActivityHelper themeChecker = new AndromoActivity.AndromoActivityHelper();

    /**
     * Starting tint values. applyThemeColors replaces both before the indicators are recoloured;
     * the shuffle and repeat icons use inactiveColor for off modes and activeColor for on modes.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean showShareAction = true;

    /**
     * Remembers a request to show the refresh progress view made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;

	/**
	 * True while the track-info dialog is meant to be visible. onPrepareDialog fills the dialog
	 * only when it is set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Created lazily by showToast and then reused for every later message.
	 */
	private Toast toast = null;

	/**
	 * -1 means not resolved yet; onCreate fills it from ThemeUtils, and the share actions use it
	 * for the fallback display name.
	 */
	int fallbackTitleRes = -1;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

    // Context menu group IDs for ringtone submenu
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * These group values equal the request codes 1, 2 and 3 that onContextItemSelected passes to
     * requestStoragePermission and that onRequestPermissionsResult maps back to RingtoneManager
     * types.
     */
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;

    // Context menu group IDs for cache submenu
    private static final int GROUP_DOWNLOAD_NOPLAY = 12;
    /**
     * Cache groups handled in onContextItemSelected; as with every group here, the menu item id
     * carries the playlist index of the row it acts on.
     */
    private static final int GROUP_DOWNLOAD_PLAY = 11;
    private static final int GROUP_DELETE_FILE = 19;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;

    /**
     * Feature switches checked both when the context menu is built and again when one of its items
     * is chosen.
     */
    private boolean ringtoneEnabled = true;
    /**
     * The ringtone request in flight: the type code (1, 2 or 3) and the row index, both -1 when
     * idle. They survive the confirmation dialog, the system settings screen and activity
     * recreation through onSaveInstanceState, and each completion or cancel path resets them to
     * -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private CacheLoader boundPlaylistView;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheCheckTask;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it by the
     * track-info code run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it plays. Each run copies the position into the seek
     * bar and time label, and the runnable reposts itself only if the service is still playing. A
     * pause or stop therefore ends the loop until refreshPlaybackUi posts it again. A position of
     * -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

	/**
	 * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
	 * reads its scroll view.
	 */
	View trackInfoView;

	/**
	 * Item whose details are being fetched; non-null means a fetch is pending. It is saved as a
	 * parcelable so a recreated activity can tell a fetch was running.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * A live item whose uri equals this value skips the metadata fetch in onPrepareDialog and
	 * shows empty metadata instead; the value is carried across recreation under the key used in
	 * onSaveInstanceState.
	 */
	volatile String lastBadHtml;

	/**
	 * Background task filling in track info; cancelling the progress dialog or destroying the
	 * activity cancels it.
	 */
	TrackInfoTask trackInfoTask;

	private int lastRotation = -1;

	/**
	 * onServiceConnected takes the AudioService through the binder's serviceRef, refreshes the
	 * controls and restarts the blinker if paused. It then either gives the service our playlist
	 * (service empty) or adopts the service's own equal playlist, so both share one current index
	 * and player state. A service holding a different non-empty playlist keeps it. audioService is
	 * nulled in onDestroy, not on disconnect.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            //
            // Get the Service instance
            //
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            Playlist existingPlaylist;

            // Update the position and duration texts, etc.
            refreshPlaybackUi();

            // A paused service makes the current-time label blink, signalling that playback is
            // held.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                // Make sure blinker is running
                if (blinker != null)
                    blinker.start();
            }

            //
            // Set the playlist
            //
            if (playlist != null && audioService != null) {
                // See if the service has a playlist that is different from ours
                existingPlaylist = audioService.getPlaylist();
                // Only an absent or empty service playlist is replaced here. Autoplay is turned
                // off and the error count reset, so handing over the list does not start playback.
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    // Service has no playlist; tell it about ours
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(existingPlaylist)) {
                    // Adopting the service's object means later index and state changes made by
                    // the service show up directly in this activity's list.
                    playlist = existingPlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(existingPlaylist);
                }

                // Starts the first track now that the service exists; the flag is cleared so a
                // reconnect does not start it again.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Shuffle and repeat indicators are drawn from the stored preferences rather than from
            // the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old instance.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Stores the cache service and immediately asks it to read its saved cache data from
            // this activity's own cache file.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;

            // Start loading the cache information
            audioCacheService.requestCache("Audio205780_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            boundPlaylistView = null;
        }
    };

    /**
     * Null until cacheConnection connects. While it is null, the download and delete actions in
     * onContextItemSelected fall back to starting AudioCacheService with an intent, and
     * cachedFileExists reports false.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each tick flips the current-time label between visible and invisible. The state receiver
     * starts the timer on Paused and stops it on Stopped, Preparing and Playing, forcing the label
     * visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for one track. With a title, any non-empty artist, album and year
     * follow in parentheses, comma-separated in that order; for example title "Song", artist
     * "Band", album "Live" and no year give "Song (Band, Live)". Without a title the uri alone is
     * used, or an empty string. The result is always passed through the listening_to format
     * string.
     */
    private String describeTrack(AudioItem audioItem) {
        String description;

        if (audioItem != null) {
            description = audioItem.title;
            if (description != null && description.length() > 0) {
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = description + " (";
                    if (hasArtist) {
                        details = details + audioItem.artist;
                        if (hasAlbum)
                            details = details + ", " + audioItem.album;
                        if (hasYear)
                            details = details + ", " + audioItem.year;
                    } else if (hasAlbum) {
                        details = details + audioItem.album;
                        if (hasYear)
                            details = details + ", " + audioItem.year;
                    } else if (hasYear) {
                        details = details + audioItem.year;
                    }
                    description = details + ")";
                }

                // For remote items the uri is appended after a space, so shared text for a stream
                // includes its address.
                if (audioItem.isRemote()) {
                    if (description.length() > 0)
                        description = description + " ";
                    description = description + audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    description = audioItem.uri;
                else
                    description = "";
            }
        } else {
            description = "";
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Asks Audio205780_PlaylistManager to load the saved JSON playlist, passing the maximum
     * acceptable age. The outcome comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter leads on to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalteno.ringtoneislamicmp3offline.Audio205780.PlaylistManager.action.LOAD",
                null, this, Audio205780_PlaylistManager.class);
        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME",
                "Audio205780_playlist.json");
        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * False when the cache service is not connected or the url is null or empty; otherwise it
     * checks that the file at the cache's path for that url exists on disk.
     */
    private boolean cachedFileExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Hands a freshly loaded playlist to the service without losing its place. If the service's
     * playlist neither matches ours nor is the same list as the new one, nothing is handed over.
     * Otherwise the service's current track is located in the new list: its own index if that
     * still points at its current item, else a lookup by item and then by uri. The new list takes
     * the service's player state before being set on the service. With no service playlist, the
     * new one is set directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Find the track the service is on within the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only when it is set and still names the item the
                    // service reports as current; otherwise the item is searched for.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that could not be found stays -1, and the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored. The single Toast is given new text and shown again, so a
     * new message takes over the existing toast rather than creating a second one.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and cached; the current-time label and track title use
     * the same lazy pattern.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * A customWindowColor of -1 means take the text colour of the toolbar theme; any other value
     * is used as the active colour. The inactive colour comes from the same theme's secondary text
     * colour, falling back to the active colour when the theme attribute is not set. Transport
     * buttons, title and times get the active colour. The shuffle and repeat indicators start
     * inactive until updateShuffleIcon or updateRepeatIcon recolours them.
     */
    private void applyThemeColors(int customWindowColor) {
        ImageView imageView;

        if (customWindowColor == -1) {
            // Get the theme-defined active color
            int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeID != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeID));
        } else {
            // Start with the custom window color
            activeColor = customWindowColor;
        }
        // Get the theme-defined inactive color
        inactiveColor = activeColor;
        int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeID != 0)
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeID), activeColor);

        // Color it all!
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Checks run in this order and each failure shows its own toast: external storage mounted, a
     * playlist present, a valid index with an item, the item not a live stream, and phone hardware
     * when the type is RingtoneManager.TYPE_RINGTONE. Only then is SetRingtoneService started with
     * the item, the playlist's folder and the type. type must be one of the three RingtoneManager
     * constants, because getRingtoneTypeName throws for any other value when building the error
     * messages.
     */
    private void startSetRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // Get the item at the selected index
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(
                        index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                        // User used the context menu to try to set a ringtone on a wifi-only device
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }

    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Makes index current in our playlist, takes the row's item from the adapter, and goes on only
     * when both an item and a connected service exist. The service gets our playlist with autoplay
     * off and its error count reset, and is started with its play action and the track index.
     * recyclerView must already be set, because its adapter is read unconditionally.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            // Start playing the stream
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            // Tell the Service to start playing the preferred type
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.TRACK_INDEX", index);

            startService(intent);

            // Set the title & time text fields
            titleView = null;

			// Bind to the service
            if (!serviceBound) {
                // Clearing titleView above makes refreshPlaybackUi take the title from the service
                // again. When not yet bound, binding with the same intent lets onServiceConnected
                // do the refresh; otherwise it is done now.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The text is also kept in statusText, so onSaveInstanceState can restore it and the state
     * receiver can compare it against the no_track string.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Returns the constant "audio_event".
     */
    private static String getEventName() {
        String activityName = "Audio";
        return activityName.toLowerCase() + "_event";
    }

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
        String ringtoneTypeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return ringtoneTypeName;
    }

    /**
     * Registers a bare playlist as the manager's current playlist, carrying this list's id, owner
     * and the stored shuffle and repeat modes. It then asks the manager to build the tracks from
     * the four resource arrays and save the result to the JSON file. The refresh item turns into a
     * progress view until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalteno.ringtoneislamicmp3offline.Audio205780.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio205780_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio205780/playlist_681796_245788_205780";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();

        Audio205780_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio205780_track_files);
        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio205780_track_titles);
        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio205780_track_descriptions);
        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio205780_track_types);
        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME", "Audio205780_playlist.json");
        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist, then
     * scrolls to the row saved by savePlaybackState (0 by default). With pendingRefresh, a
     * connected service and a playlist, the first track starts unless the service is already busy
     * with this list. For example, a service paused on the same playlist counts as playing and is
     * left alone, while one stopped or paused on another playlist leads to playTrackAt(0).
     */
    private void updateTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio205780));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Scroll to saved position
            SharedPreferences prefs;
            int listIndex;

            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                Playlist existingPlaylist;
                boolean samePlaylist, playing;

                existingPlaylist = audioService.getPlaylist();

                samePlaylist = playlist.isSameAs(existingPlaylist);

                playing = !(audioService.isStopped() || (audioService.isPaused() && !samePlaylist));

                if (!playing)
                    playTrackAt(0);

                pendingRefresh = false;
            }
        }
    }

    /**
     * The stored REPEAT_MODE wins and defaults to OFF when absent, so the playlist and service
     * fallbacks run only when no preferences object is returned. A stored name that is not a
     * RepeatMode constant makes valueOf throw. setRepeatMode writes the same preferences file.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode mode;

        mode = null;
        prefs = getSharedPreferences("com.dalteno.ringtoneislamicmp3offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, under the PLAYLIST_MODE key with
     * SEQUENTIAL as the default; setShuffleMode writes it.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode mode;

        mode = null;
        prefs = getSharedPreferences("com.dalteno.ringtoneislamicmp3offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the first fully visible row as listIndex (0 when none is fully visible) in the
     * activity's private preferences, where updateTrackList reads it back. The playlist's player
     * state and current track are saved alongside. Nothing is written while layoutManager is null,
     * and commit writes synchronously before returning.
     */
    private void savePlaybackState() {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        int listIndex;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            // Save the playlist index
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * True only when the service is connected and holds a playlist considered the same as ours;
     * the controls, seek bar and state receiver act on the service only in that case.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From Android M onward, writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager is treated as having a phone, so only a device reporting
     * PHONE_TYPE_NONE loses the ringtone option.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item for an indeterminate progress view; if the menu has not been created
     * yet, the request is remembered in startProgressWhenReady instead.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call, because onStop clears it. It is disabled
     * unless the service is playing our playlist. Otherwise, with a track loaded, its maximum
     * becomes the duration and the position, title (only when titleView is unset) and both time
     * labels are filled, with -1 values shown as 0:00. A playing service restarts progressUpdater.
     * A new change listener is attached on each call, and the play/pause buttons are updated last.
     */
    private void refreshPlaybackUi() {
        // Get a reference to the SeekBar
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isServicePlayingPlaylist()) {
                // Service doesn't exist or is playing something else; disable the SeekBar
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are acted on. The seek is sent only while the service
                        // still plays our playlist, but the label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is published through setCurrentPlaylist before the SAVE request is started. The
     * PLAYLIST_SAVED broadcast that follows gets no handling in PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalteno.ringtoneislamicmp3offline.Audio205780.PlaylistManager.action.SAVE", null, this, Audio205780_PlaylistManager.class);
        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME", "Audio205780_playlist.json");
        Audio205780_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; any other row starts playing through playTrackAt.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every added item uses the row index as its item id and the group to pick the action, which
     * onContextItemSelected reads back; group 6 is track info and group 4 is share. Nothing is
     * added for an invalid index, and the ringtone option also needs phone hardware.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(
                itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(GROUP_SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_SET_NOTIFICATION, itemIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_SET_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio205780_activity_title);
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
        // Delegates to the shared helper with the "material" theme name.
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a ringtone request is pending,
     * the flow continues to the storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play resends our playlist and starts its current track (index 0 without a playlist); pause
     * and stop just send the matching action. Prev and next act on the service only while it plays
     * our playlist; otherwise they move our playlist's current index and redraw the list without
     * starting playback. Shuffle toggles between sequential and shuffle. Repeat cycles OFF to
     * ONE_TRACK to ALL_TRACKS and back to OFF, each step with a confirming toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Start playing the stream
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    // Tell the Service to start playing the preferred type
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Tell the Service to pause
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Tell the Service to stop
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode;

                mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the playlist index and the group picks the action; an id of -1 skips
     * every group, and anything not handled goes to the superclass. Groups 14 and 15 play the row.
     * Groups 16 and 17 pause or stop it, but only when it is the service's current track on the
     * same playlist. Group 18 rewinds the current track and resets the cached version of the row's
     * track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLive();

                            pendingTrackInfoItem = audioItem;
                            // showDialog(3) opens the progress dialog, and its onPrepareDialog
                            // reads pendingTrackInfoItem to start the matching fetch task.
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break; }

                // Each ringtone-type group first needs write-settings access. With it, the flow
                // goes to the storage permission; without it, the user is asked to grant access in
                // system settings and the flow resumes in onActivityResult. The literal 1, 2 or 3
                // passed along is the type code.
                case GROUP_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                case GROUP_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                case GROUP_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                // Shares describeTrack's text as plain text through ACTION_SEND; a missing item or
                // playlist shows an error toast and nothing is sent.
                case 4:
                    if (shareEnabled) {
                        // Default action is share
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String message = describeTrack(audioItem);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, ThemeUtils.getDisplayName(this, fallbackTitleRes));

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    handled = true;
                    break;
				case 14: {
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break; }

				case 15: {
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break; }

				case 16: {
                    boolean isCurrentTrack;

                    isCurrentTrack = audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemIndex);

                    if (audioService != null && playlist != null && isCurrentTrack) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);

                    }

                    handled = true;
                    break; }

				case 17: {
                    boolean isCurrentTrack;

                    isCurrentTrack = audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemIndex);

                    if (audioService != null && playlist != null && isCurrentTrack) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break; }

				// For the service's current track, playback seeks to 0 and the cache version is
				// reset. For any other row only the cache version is reset, and only when the
				// cache service is connected. The list is redrawn when something changed.
				case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack;
                        boolean refreshNeeded;

                        refreshNeeded = false;
                        isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemIndex);

                        if (isCurrentTrack) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setVersion(playlist.getTrackUri(itemIndex), 0);
                            }
                            refreshNeeded = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setVersion(playlist.getTrackUri(itemIndex), 0);
                            refreshNeeded = true;
                        }

                        if (refreshNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    handled = true;
                    break; }

                // Only downloadable, non-live items are fetched. With the cache service connected
                // the download is requested directly; otherwise AudioCacheService is started with
                // the DOWNLOAD action, the uri and AUTOPLAY set to true. GROUP_DOWNLOAD_NOPLAY
                // below follows the same path with AUTOPLAY false.
                case GROUP_DOWNLOAD_PLAY: {
                    // We want to download one item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.dalteno.ringtoneislamicmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break; }

                case GROUP_DOWNLOAD_NOPLAY: {
                    // We want to download one item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.dalteno.ringtoneislamicmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break; }

                // Cancelling needs a connected cache service; unlike download and delete, there is
                // no intent to fall back on.
                case GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(
                                itemIndex);

                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    handled = true;
                    break; }

                case GROUP_DELETE_FILE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.dalteno.ringtoneislamicmp3offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break; }

            }
        }

        if (!handled)
            handled = super.onContextItemSelected(item);
        return handled;
    }

    /**
     * Sets up the controls and list, restores saved state, then picks the playlist source. If the
     * manager is already loading or expanding, its broadcast will deliver the list. If the
     * resources describe an expandable list, the saved one is loaded. Otherwise the playlist is
     * built from the resource arrays right here and shown. The display rotation and theme colours
     * are recorded last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean trackInfoTaskWasRunning = false;

        setToolbarTitle(R.string.Audio205780_activity_title);

        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own layout file.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button;
        button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        //
        // Set the RecyclerView's adapter
        //
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The content layout must contain R.id.recycler; the view is dereferenced directly here
        // and in playTrackAt.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitleRes == -1)
            fallbackTitleRes = ThemeUtils.getFallbackTitleRes(this);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item means a fetch was running when the state was saved, which makes the
            // later playlist load use an age limit of 0.
            if (pendingTrackInfoItem != null) {
                trackInfoTaskWasRunning = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRingtoneType = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrack", -1);
        }

        pendingRefresh = false;
        // If the playlist manager is already working on a playlist, wait for its broadcasts;
        // otherwise load the saved playlist or build one from the resources.
        if (Audio205780_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start the expandability is computed; after recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                R.array.Audio205780_track_types, R.array.Audio205780_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion gets the progress view back, deferred until the menu exists.
            if (Audio205780_PlaylistManager.isExpanding(this))
                showRefreshAction();
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio205780_track_types, R.array.Audio205780_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist; limit its age to 1 day unless track info is being shown
                loadPlaylist(showingTrackInfo || trackInfoTaskWasRunning ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio205780/playlist_681796_245788_205780";
                builder = builder.fromResources(this,
                        R.array.Audio205780_track_files, R.array.Audio205780_track_titles,
                        R.array.Audio205780_track_descriptions, R.array.Audio205780_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();
                playlist = builder.build();
                updateTrackList();
            }
        }


        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks for theme colours; onToolbarSwatchReady applies them again when a toolbar colour
        // arrives.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog, whose OK button and cancel both clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch, clears the
     * pending item and removes the dialog so it is built afresh next time. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
		case 2: {
			// Track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
        break; }

		case 3: {
			// Getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            break; }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share action is forced onto the action bar, or removed when showShareAction is false.
     * The refresh item is kept only when needRefreshAction is set, and a deferred progress request
     * is applied as soon as the item reference exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the blinker, cancels any track-info task and drops the service reference; unbinding
     * has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinker.stop();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Share prefers the service's current title, skipping it when it equals the no_track text, and
     * appends the uri for remote items. Without a service track it describes our playlist's
     * current item, and an empty message falls back to the display name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    // Service has a track; grab what it's playing
                    String title;

                    title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Grab the designated playlist item's info
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, ThemeUtils.getDisplayName(this, fallbackTitleRes));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break; }

            case R.id.stop:
                if (audioService != null) {
                    // Stop the current playlist
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The list position is saved first, so updateTrackList can scroll the reloaded list
            // back to it.
            case R.id.refresh: {
                // Save the list position before reloading the playlist
                savePlaybackState();

                // Expand the track list
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break; }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat options from the menu apply only with a playlist present; shuffle options
                // apply without one.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Shows the no-current-track message in every case.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break; }

        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Scroll position and playback state are stored each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream stats, description) is shown with
     * its heading and divider when its text is non-empty, and hidden entirely otherwise; the title
     * falls back to the no-title string. For dialog 3, the fetch matching the item is started:
     * stream metadata for live items, asset or file tag reading otherwise.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Add info to dialog if not cancelled
			if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View element, lineView;
                final ScrollView scrollView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                element = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (element != null)
                        element.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (element != null)
                        element.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                element = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (element != null)
                        element.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (element != null)
                        element.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                element = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (element != null)
                        element.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (element != null)
                        element.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                element = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (element != null)
                        element.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (element != null)
                        element.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                element = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (element != null)
                        element.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out,
                            // restoring the offset saved before recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (element != null)
                        element.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
		} else if (id == 3) {
			// Start a task to get the track info
			AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLive()) {
					// A live item whose uri matches lastBadHtml, or whose uri is null, skips the
					// fetch and shows empty metadata.
					if (isDifferentFromLastHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						Audio205780MetadataListener listener = new Audio205780MetadataListener(this, audioItem);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = audioItem;
					Audio205780TrackInfoListener listener = new Audio205780TrackInfoListener(this, audioItem);

					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							// Get an AssetFileDescriptor for the file
							String filePath = audioItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// A playlist folder is prefixed to the asset path: folder "tracks" and
							// uri "a.mp3" open "tracks/a.mp3". A null or empty folder keeps the
							// uri as is.
							if (folder != null && !"".equals(folder))
								filePath = folder + "/" + filePath;
							AssetFileDescriptor afd = getAssets().openFd(filePath);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
								handler.post(new Audio205780BasicTrackInfo(this, audioItem));
						}
					} else {
						FileTrackInfoTask task = new FileTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}

				}
			} else {
				// With no pending item, an unavailable-info notice is posted.
				if (handler != null) {
					handler.post(new Audio205780TrackInfoUnavailable(this));
				}
			}
		}
	}

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes, so the menu
     * reflects the preferences each time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                MenuItem menuItem;
                int id;

                id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = submenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode;

                mode = getRepeatMode();
                int id;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = submenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm. Only a granted first
     * result starts SetRingtoneService for pendingTrackIndex, and an empty result array counts as
     * denied. The pending request is cleared afterwards whatever the outcome, including for codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the list is expandable, the manager's status decides what happens on return. EXPANDED
     * re-runs the expansion, SAVED reloads the saved list with a one-day age limit, and any other
     * status leaves the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            // Get the current playlist service status
            PlaylistStatus status = Audio205780_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // We have a saved playlist; load it
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    @SuppressWarnings("deprecation")
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read and stored only while the track-info dialog is showing;
     * otherwise onCreate restores 0. All other fields are stored every time, including the pending
     * ringtone request, so it survives recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        // Save info from the track info dialog in case it's showing when a configuration change occurs
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
        outState.putInt("PendingRequestCode", pendingRingtoneType);
        outState.putInt("PendingTrack", pendingTrackIndex);
    }

    /**
     * Binds to AudioService with its START action unless a bind is already made or pending. It
     * also registers the player, ringtone and playlist-manager receivers that are not registered
     * yet. The final refreshPlaybackUi covers a service that was already playing before any
     * connection callback arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter;

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dalteno.ringtoneislamicmp3offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.dalteno.ringtoneislamicmp3offline.broadcast.STATE_CHANGED");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.dalteno.ringtoneislamicmp3offline.Audio205780.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.Audio205780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.Audio205780.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.Audio205780.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.Audio205780.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Update the position and such, if the service happened to already be running
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, and cancels the cache
     * check. It then unbinds and unregisters, so no callback reaches the stopped activity. View
     * references tied to the service are dropped and the refresh progress view is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio205780_PlaylistManager.isSavingOrExpanding(this)) {
                // Save the current playlist
                savePlaylist();
            }
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Remove the service listener
            unbindService(playerConnection);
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

        // Remove any UI references to the service
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A vibrantColor of -1 means no swatch colour, so only the theme colours are reapplied;
     * otherwise the controls bar first takes that colour as its background.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int customWindowColor) {
        LinearLayout controlsBar;
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            controlsBar = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsBar != null)
                controlsBar.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(customWindowColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Turning shuffle on reshuffles our playlist. The service's playlist gets the new mode too,
     * but is reshuffled only when it does not already share our order, so a list shared with the
     * service is not shuffled twice. The mode is stored under PLAYLIST_MODE. The toast shows only
     * for a non-empty message, which lets menu choices pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;

        servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = getSharedPreferences("com.dalteno.ringtoneislamicmp3offline.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Shuffle on only switches the tint to the active colour; any other mode resets the icon and
     * applies the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton;
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int iconResID;
            switch (mode) {
                case SEQUENTIAL:
                    iconResID = R.drawable.ic_shuffle_black_24dp;
                    imageButton.setImageDrawable(getResources().getDrawable(iconResID));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iconResID = R.drawable.ic_shuffle_black_24dp;
                    imageButton.setImageDrawable(getResources().getDrawable(iconResID));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
     * colour; OFF and unknown modes use the plain icon in the inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int iconResID;
            switch (mode) {
                case OFF:
                    iconResID = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(iconResID));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iconResID = R.drawable.ic_repeat_one_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(iconResID));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iconResID = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(iconResID));
                    // The next setColorFilter call replaces the filter set here, so the active
                    // colour is what shows.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iconResID = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(iconResID));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and our playlist, redraws the icon, stores the mode under
     * REPEAT_MODE and shows the toast if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        prefs = getSharedPreferences("com.dalteno.ringtoneislamicmp3offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    // requestCode: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // The pending fields are set first, because the dialog callbacks and
        // onRequestPermissionsResult read them later. Without WRITE_EXTERNAL_STORAGE, the user
        // sees either a rationale dialog first or the system request directly, with the type code
        // as request code. With the permission, SetRingtoneService starts at once and the pending
        // fields are cleared.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio205780.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Stores the pending request and explains the need. OK opens the system page for granting
     * write-settings access to this package with request code 50, handled in onActivityResult;
     * Cancel or dismissing clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalteno.ringtoneislamicmp3offline"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onButtonClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onButtonClick)
                .setNegativeButton(android.R.string.cancel, onButtonClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the service is playing and is on our playlist, the play
     * button otherwise; for example, a service playing another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        int pauseVisibility;

        pauseVisibility = isPlaying && isServicePlayingPlaylist() ? View.VISIBLE : View.GONE;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(pauseVisibility == View.VISIBLE ?
                    View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(pauseVisibility == View.VISIBLE ?
                    View.VISIBLE : View.GONE);
    }

    /**
     * False for a null url, so such a live item goes straight to empty metadata.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Static entry points that let code outside the activity reach its track-info state: showing
     * results, clearing the task or pending item, and resetting the dialog's scroll.
     */
    static void showTrackInfo(Audio205780 activity, AudioItem item, TrackMetadata metadata) { activity.showTrackInfo(item, metadata); }
    static void clearTrackInfoTask(Audio205780 activity) { activity.trackInfoTask = null; }
    static void resetTrackInfoScroll(Audio205780 activity) { activity.trackInfoScrollY = 0; }
    static void clearPendingTrackInfoItem(Audio205780 activity) { activity.pendingTrackInfoItem = null; }

    /**
     * The task and pending item are cleared at once, and the UI work is posted to the handler,
     * where the progress dialog is removed and the fields are filled. Real metadata (anything
     * other than the TrackMetadata.empty() instance) adds the song title after two line
     * separators, plus a stream stats block; otherwise only the item title is used. Artist, album
     * and year are blanked, the description comes from the item, and dialog 2 opens at the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        // Set the track title
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + lineSep + lineSep + metadata.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;

                        // Set the metadata
                        trackInfoShoutcast = (metadata.online != 0
                                ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + lineSep +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Set the track description
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Replaces the playlist when the manager reports LOADED or EXPANDED, and restarts expansion on
     * NOT_LOADED. It hides the progress view on an ERROR whose status is ERROR_EXPANDING; SAVED
     * broadcasts get no handling.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the intent's action string
            String intentAction = intent.getAction();
            boolean playlistsMatch;

            if ("com.dalteno.ringtoneislamicmp3offline.Audio205780.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before the field is replaced, so it tells whether the service had no
                // playlist or the previous one; when true, the loaded list is also set on the
                // service directly after syncing.
                playlistsMatch = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Remember shuffle/repeat modes
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                // Modes are read from preferences first and written onto the loaded playlist, so
                // the stored settings override whatever was saved with it.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio205780_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();

                    // Restore shuffle/repeat modes
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save playlist data
                    savePlaylist();

                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    // When the service plays this list while paused, the blinker is restarted.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Make sure blinker is running
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.dalteno.ringtoneislamicmp3offline.Audio205780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No usable saved playlist, so the list is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.dalteno.ringtoneislamicmp3offline.Audio205780.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                playlistsMatch = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Remember shuffle/repeat modes
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio205780_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();

                    // Restore shuffle/repeat modes
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The progress view is hidden whether or not a playlist arrived.
                hideRefreshAction();
            } else if (!"com.dalteno.ringtoneislamicmp3offline.Audio205780.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.dalteno.ringtoneislamicmp3offline.Audio205780.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String status = intent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus;
                    // An unknown status name makes valueOf throw.
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Compares the action against RINGTONE_SET and ERROR without changing any state or showing
     * anything.
     */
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
     * Broadcasts are ignored unless the service is playing our playlist. STATE_CHANGED updates the
     * controls for each state and redraws the list; POSITION_CHANGED moves the seek bar and time
     * label. NOW_PLAYING_TEXT_CHANGED updates the title, ERROR puts the error message in the
     * title, and TRACK_CHANGED gets no handling.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

			if (isServicePlayingPlaylist()) {

				if ("com.dalteno.ringtoneislamicmp3offline.broadcast.STATE_CHANGED".equals(intentAction)) {
					//
					// Status has changed
					//
					String stateString = intent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.extra.STATE");
					intent.getIntExtra("com.dalteno.ringtoneislamicmp3offline.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant, since valueOf throws for
					// a null or unknown name.
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);

					switch (newState) {
						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);

							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title is cleared on stop unless it already shows the no_track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");

							break;
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getTitle());
							updatePlayPauseButtons(true);

							// Reset the blinker, the timer display and the SeekBar
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");

							break;
						case Playing:
							// Put the title/status in the UI
							refreshPlaybackUi();

							updatePlayPauseButtons(true);
							// Reset the blinker and show the timer display
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused shows the play button and makes the time label blink.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null)
								blinker.start();
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.dalteno.ringtoneislamicmp3offline.broadcast.POSITION_CHANGED".equals(intentAction)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.dalteno.ringtoneislamicmp3offline.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				} else if ("com.dalteno.ringtoneislamicmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
					String nowPlayingText = intent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track string. Non-empty text is blanked while
					// the service is stopped and the title does not already read no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}

					setTrackTitle(nowPlayingText);
				} else if (!"com.dalteno.ringtoneislamicmp3offline.broadcast.TRACK_CHANGED".equals(intentAction)
						&& "com.dalteno.ringtoneislamicmp3offline.broadcast.ERROR".equals(intentAction)) {
					String errorMessage = intent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
        }
    }

    /**
     * Reconciles cache records with files on disk and with the player; the activity field must be
     * set before execute, since the background code dereferences it directly. For each cached
     * item, a downloaded flag is cleared when keeping cached files is off or the file is missing.
     * A queued item is downloaded when auto-download is on, and a playing or streaming mark is
     * reset to STOPPED unless the item is the service's current track. onPostExecute redraws the
     * list when anything changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio205780 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed;
            int count, i;
            AudioItem audioItem, currentItem;
            boolean isSamePlaylist, isCurrentTrack;
            boolean keepCached, autoDownload;
            CacheItem cacheItem;
            CacheItem.CacheState status;
            String url;

            if (activity.playlist != null && activity.audioCacheService != null) {
                keepCached = CachePrefs.isEnabled();
                autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With a different playlist, the current item is the empty item, so
                    // comparisons run against it instead of the service's track.
                    currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each item, so a cancelled task stops early,
                    // keeping whatever it has changed so far.
                    for (i = 0; i < count && !isCancelled(); ++i) {
                        audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;
						url = audioItem.uri;
                        isCurrentTrack = audioItem.isSameAs(currentItem);
                        if (activity.audioCacheService.contains(url)) {
                            cacheItem = activity.audioCacheService.getItem(url);
                            // An item flagged as downloaded must really have its file
                            if (cacheItem.downloaded && !(keepCached && activity.cachedFileExists(url))) {
                                activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }

                            status = cacheItem.state;
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLive())
                                    activity.audioCacheService.download(audioItem.uri, false, false);
                            } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentTrack)) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current track is then marked STREAMING or PLAYING while
                        // playing, and PAUSED while paused.
                        if (isSamePlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked.
                    count = activity.playlist.size();
                    changed = false;
                    for (i = 0; i < count && !isCancelled(); ++i) {
                        audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;
						url = audioItem.uri;
                        if (activity.audioCacheService.contains(url)
                                && activity.audioCacheService.getItem(url).downloaded
                                && !(keepCached && activity.cachedFileExists(url))) {
                            activity.audioCacheService.setDownloaded(url, false);
                            changed = true;
                        }
                    }
                }
            } else {
                changed = false;
            }

            // The Boolean result goes to onPostExecute, which redraws the list only when it is
            // true.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changedResult;

            changedResult = (Boolean)result;
            if (!isCancelled() && changedResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
