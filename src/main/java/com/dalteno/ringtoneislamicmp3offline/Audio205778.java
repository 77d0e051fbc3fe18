/*
 * Runs an audio playlist screen: a list of tracks, a transport bar with play, pause, previous,
 * next, shuffle and repeat controls, and per-row actions that set a track as ringtone,
 * notification or alarm sound, share it, show its info, or drive the download cache. Playback
 * lives in AudioService, reached through a bound ServiceConnection and kept in step by broadcast
 * receivers that onStart registers and onStop removes. The playlist is either built at once from
 * resource arrays or delivered by Audio205778_PlaylistManager broadcasts, and applyLoadedPlaylist
 * reconciles it with whatever the service is already playing. Shuffle and repeat modes live in one
 * shared preferences file, and the indicators, menus and both playlist copies are read from it.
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
import android.support.v7.app.AlertDialog;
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

import com.dalteno.ringtoneislamicmp3offline.AudioService.PlaybackState;
import com.dalteno.ringtoneislamicmp3offline.Playlist.AdvanceReason;
import com.dalteno.ringtoneislamicmp3offline.Playlist.PlaylistBuilder;
import com.dalteno.ringtoneislamicmp3offline.Playlist.RepeatMode;
import com.dalteno.ringtoneislamicmp3offline.Playlist.ShuffleMode;
import com.dalteno.ringtoneislamicmp3offline.Playlist.PlaylistSource;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so row taps reach onItemClick and long presses reach onCreateContextMenu
 * with the row position.
 */
public class Audio205778 extends AndromoActivity 
    implements 
    View.OnClickListener, 
    PlaylistAdapter.ItemClickListener, 
    PlaylistAdapter.ContextMenuListener {
    
    // Private static data
    private static boolean isFirstLaunch = true;
    
    /**
     * One helper shared by every instance; here it only answers isParentReachable with the
     * "material" style name.
     */
    private static AndromoActivity.AndromoActivityHelper themeHelper = new AndromoActivity.AndromoActivityHelper();
    
    // Package data
    String trackInfoTitle;
    /**
     * Together with trackInfoTitle, these strings hold the contents of the track info dialog (id
     * 2). applyTrackMetadata fills them, onPrepareDialog copies them into views, and
     * onSaveInstanceState and onCreate carry them across recreation. A null or empty value hides
     * that section of the dialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) shows. The context menu
     * sets it, onPrepareDialog reads it to pick a fetch task, and it is cleared when the result
     * arrives or the fetch is cancelled. It is saved under "GettingTrackInfo" so a recreated
     * activity resumes the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Private data
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved in instance state and compared against the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop unbinds it can
     * still point at the service while serviceBound is false.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound becomes true when the connection callback arrives; serviceStarting becomes true
     * as soon as bindService is requested. onStart binds only when neither is set, and onStop
     * unbinds when either is set and then clears both.
     */
    private boolean serviceBound = false;
    /**
     * Assigned by cacheConnection. Every cache action checks it for null, and the download and
     * delete actions fall back to sending an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop, so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and reused by onPrepareDialog and by
     * onSaveInstanceState, which reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog's OK or cancel. trackInfoScrollY below is the
     * description's scroll offset, restored after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The uri that isNewHtml compares against; a live item whose uri equals it skips the metadata
     * fetch. Being volatile, a write on another thread is seen by reads on the UI thread. It is
     * persisted under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must go through the playlist
     * manager's load and expand steps. It decides whether onStop saves and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean scrollToCurrentPending;
    /**
     * Set true when the framework asks for a non-configuration instance, and set false again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * The toolbar refresh action, which is null until the menu exists or when refreshing is not
     * offered. startProgressWhenReady records a spinner request made before then, so
     * onCreateOptionsMenu can replay it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; only an expandable playlist turns it on.
     */
    private boolean needRefreshAction;
    /**
     * The activity's playlist. On connection it may be swapped for the service's own instance,
     * after which index changes the service makes show here directly.
     */
    private Playlist playlist;
    private CacheLoader cacheSession;
    /**
     * These views are looked up lazily and cached. onStop nulls seekBar and trackTitleView so the
     * next lookups find the views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Package data
    int fallbackTitleRes = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Private data
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * The running track info or metadata fetch, kept so the progress dialog's cancel and onDestroy
     * can stop it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Overwritten by applyThemeColor, which onCreate calls. activeColor tints the controls and any
     * mode that is on; inactiveColor tints the shuffle and repeat indicators when their mode is
     * off.
     */
    private int activeColor = 0xDfFFFFFF;
    private int inactiveColor = 0xDfFFFFFF;

    /**
     * Tracks the cache service binding; a disconnect clears it together with cacheSession.
     */
    private boolean cacheBound;
    private boolean serviceStarting = false;

    /**
     * Each flag gates one context menu entry, and shareMenuEnabled gates the toolbar share action.
     * onContextItemSelected checks the same flags again before acting.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * One Toast is reused, so a new message replaces the text of the toast in use rather than
     * creating another.
     */
    private Toast toast = null;

    /**
     * Toggled on every blink tick. Starting false makes the first tick hide the current time and
     * the second show it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity. showTrackInfo and the track info fallbacks post through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    // Private methods
    private String buildNowPlayingText(AudioItem item) {
        // Builds the share text for an item. A title with details becomes "title (artist, album,
        // year)", dropping missing parts and their commas; e.g. title "Dua", no artist, album
        // "Best" and year "2010" give "Dua (Best, 2010)". Without a title the uri alone is used.
        // The result always goes through the listening_to format, even when the item is null and
        // the inner text is empty.
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }

                // A remote item's uri follows the text after a single space; local items are
                // shared without it.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        text = getString(com.dalteno.ringtoneislamicmp3offline.R.string.listening_to, text);

	    return text;
    }

    /**
     * Stores the request code and position first, because the rationale dialog and the permission
     * result arrive later and read them back from the fields. Without write storage permission it
     * either shows a rationale and requests on OK, or requests at once, and the answer lands in
     * onRequestPermissionsResult. With the permission already granted it sets the sound
     * immediately and clears the pending pair.
     */
    private void ensureStoragePermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
            != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                    getString(com.dalteno.ringtoneislamicmp3offline.R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        // One listener serves both buttons, so the button id decides: OK requests
                        // the permission with the stored code, and anything else abandons the
                        // pending action.
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio205778.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        // Dismissing the dialog with back or an outside touch drops the pending
                        // action just as Cancel does.
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Have permission so go ahead and set the sound
            switch (requestCode) {
                // Codes 1, 2 and 3 are the context menu group ids for ringtone, notification and
                // alarm. Any other code does nothing but still clears the pending pair.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with the given maxAge in
     * milliseconds. Nothing comes back here: the outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {

        // start playlist load
        Intent intent = new Intent(
            "com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager.action.LOAD", null, this,
            Audio205778_PlaylistManager.class);
        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME",
            "Audio205778_playlist.json");
        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Fills the track info fields for dialog 2. Artist, album and year are always cleared, so
     * those sections stay hidden, and the description comes from the item. Without metadata only
     * the item title is shown. With metadata the title gains the stream's song title after a blank
     * line, and a status block lists online or offline, current and unique listeners, peak,
     * maximum and bitrate, one per line.
     */
    private void applyTrackMetadata(AudioItem item, TrackMetadata metadata) {
        // The empty check compares by reference with TrackMetadata.empty(), so any other metadata
        // object, even one with no content, takes the detailed branch.
        if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
	        String lineSeparator = System.getProperty("line.separator");
	        // e.g. item title "Radio" with song title "Track A" gives "Radio", an empty line, then
	        // "Track A"; an empty song title leaves just "Radio".
	        if (metadata.getSongTitle().length() > 0) {
		        trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
		        trackInfoTitle = item.title;
	        }
	        trackInfoShoutcast = (metadata.online != 0 ?
		        getString(R.string.metadata_status_online) :
		        getString(R.string.metadata_status_offline)) + lineSeparator + getString(
			        R.string.metadata_current_listeners, metadata.currentListeners,
			        metadata.uniqueListeners) + lineSeparator + getString(
			        R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + getString(
			        R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
		        + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * These static entry points let the track info callback classes, which hold the activity,
     * reach its private showTrackInfo and its track info fields.
     */
    static void showTrackInfo(Audio205778 activity, AudioItem item, TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    static void clearTrackInfoTask(Audio205778 activity) {
        activity.trackInfoTask = null;
    }

    static void resetTrackInfoScroll(Audio205778 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearPendingTrackInfoItem(Audio205778 activity) {
        activity.pendingTrackInfoItem = null;
    }

    /**
     * Called when a fetch finishes. The task and pending item are cleared at once, so a later
     * cancel or save sees no fetch in flight. The dialog swap is posted to the handler: it removes
     * progress dialog 3, fills the fields, resets the scroll, and sets showingTrackInfo before
     * showDialog(2), because onPrepareDialog fills the views only while that flag is true.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    applyTrackMetadata(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and changes only the tint, to the active color.
     * Sequential and any other mode reset the shuffle icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:    // Sequential
                    shuffle.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlist copies, then updates the indicator, persists the
     * mode and optionally shows a toast. The local list is reshuffled first. The service's list is
     * reshuffled only when hasSameOrder reports that its order differs from the local one, so a
     * service list already in the local order is not reordered a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        // Set the mode of the cached playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set mode of service playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Stored as the enum name under "PLAYLIST_MODE" in the shared file that getShuffleMode
        // reads. commit writes synchronously, so the next read sees the new value.
        SharedPreferences prefs
            = getSharedPreferences("com.dalteno.ringtoneislamicmp3offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Switches the repeat icon and tint. ONE_TRACK uses the repeat-one drawable, while OFF and
     * ALL_TRACKS share the plain repeat drawable and differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView repeat = (ImageView) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:    // OFF
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service, then to the local playlist, refreshes the indicator, and
     * persists the mode under "REPEAT_MODE" for getRepeatMode and the options menu check marks.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs
            = getSharedPreferences("com.dalteno.ringtoneislamicmp3offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons get the same listener, so callers must switch on the button id they receive.
     * Back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows pause and hides play only when the caller passes playing true and the service is
     * playing this activity's playlist; otherwise play is shown. Once both views are found exactly
     * one is visible, and each view is looked up again whenever its cached reference is null.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean shouldPlay = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null or empty key or while the cache service is unbound. Otherwise it
     * checks whether the service's file path for the key exists on disk.
     */
    private boolean hasCacheFile(String key) {
        boolean exists = false;
        if (cacheService != null && key != null && key.length() > 0) {
            exists = new File(cacheService.getFilePath(key)).exists();
        }
        return exists;
    }

    /**
     * A null uri is never new. When lastBadHtml is null, any non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Null or empty messages are ignored. The cached Toast is created lazily with empty text and
     * reused afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the disk and with the service's playback.
     * It returns whether any record changed, so onPostExecute knows whether to redraw the list. It
     * reads the playlist and both services through its activity field, which has to be assigned
     * before execute. Each loop checks isCancelled before every item, so the cancel in onStop ends
     * the pass early.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio205778 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean refreshList;
            // A playlist and a bound cache service are both needed; without them nothing is
            // changed and the result is false.
            if (activity.playlist != null && activity.cacheService != null) {

                // Update the cache dat file
                boolean cacheEnabled = CachePrefs.isEnabled();
                boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays some other list, the current item is
                    // AudioItem.empty(), so the per-item checks compare against that value rather
                    // than a track of this list.
                    boolean playingPlaylist
                        = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem = null;
                    if (playingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    refreshList = false;
                    for (int i = 0; i < count; i++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // For a known record, a downloaded flag whose file is gone (or whose
                            // caching is off) is cleared. A QUEUED item that is downloadable and
                            // not live is downloaded when auto-download is on. A PLAYING or
                            // STREAMING record that is not the current track of the list the
                            // service plays falls back to STOPPED. Each change sets refreshList.
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean hasFile = cacheEnabled && activity.hasCacheFile(uri);
                                    if (!hasFile) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        refreshList = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }

                            // The current track of the playing list takes its status from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused,
                            // and unchanged when stopped. This runs even for uris that have no
                            // cache record.
                            if (playingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        refreshList = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        refreshList = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the downloaded flags are checked against
                    // the disk.
                    int count = activity.playlist.size();
                    refreshList = false;
                    for (int i = 0; i < count; i++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean hasFile = cacheEnabled && activity.hasCacheFile(uri);
                                    if (!hasFile) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        refreshList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                refreshList = false;
            }

            // Boxed so AsyncTask's raw Object result can carry it to onPostExecute.
            return new Boolean(refreshList);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshList = (Boolean) result;
            // The list is redrawn only when the pass was not cancelled and changed at least one
            // record.
            if (!isCancelled() && refreshList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Implement the interface for AndromoActivity child classes
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Implement the interface for AndromoActivity child classes
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Implement the interface for AndromoActivity child classes
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Implement the interface for AndromoActivity child classes
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" style name.
        return themeHelper.isParentReachable(this, "material");
    }

    // Implement the interface for AndromoActivity child classes
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    // Implement the interface for AndromoActivity child classes
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Implement the interface for AndromoActivity child classes
    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string that onCreate sets as the toolbar title.
        return this.getString(R.string.Audio205778_activity_title);
    }

    private static String getAnalyticsEvent() {
        // Builds "audio_event" from the activity type.
        return "Audio".toLowerCase() + "_event";
    }

    // Implement the interface for AndromoActivity child classes
    @Override
    protected void onUserLeaveHint() {
    }

    // Implement the interface for AndromoActivity child classes
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int accentColor) {
        // A status bar color of -1 leaves the music controls background as it is. The accent color
        // goes on to applyThemeColor, where -1 means resolve colors from the toolbar theme
        // instead.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    }

    // Implement the interface for AndromoActivity child classes
    @Override
    protected void setContentView() {
        // audio_main is the layout that every findViewById in this class searches.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts. Any other type throws
     * IllegalArgumentException, so callers pass only ringtone, notification or alarm.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(com.dalteno.ringtoneislamicmp3offline.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(com.dalteno.ringtoneislamicmp3offline.R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(com.dalteno.ringtoneislamicmp3offline.R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Runs its checks in order, and the first failure shows a long toast: external storage must be
     * mounted, a playlist must exist, the position must be valid, the item must not be a live
     * stream, and a ringtone needs a phone radio. When all pass, SetRingtoneService is started
     * with the item, the playlist folder and the sound type; its result comes back as RINGTONE_SET
     * or ERROR broadcasts.
     */
    private void setAsSound(int position, int soundType) {

    	 // Can we set the sound?
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(
                            this, getString(com.dalteno.ringtoneislamicmp3offline.R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this, com.dalteno.ringtoneislamicmp3offline.R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                        this, com.dalteno.ringtoneislamicmp3offline.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                    this, com.dalteno.ringtoneislamicmp3offline.R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this, getString(com.dalteno.ringtoneislamicmp3offline.R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false whenever there is no service reference or no playlist. Otherwise it is true
     * only if the local playlist isSameAs the service's.
     */
    private boolean isPlaylistPlaying() {
        boolean isCurrent = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isCurrent = playlist.isSameAs(servicePlaylist);
        }
        return isCurrent;
    }

    /**
     * Each tick applies the current visibility and then flips the flag, so the current time
     * alternates hidden and shown while paused.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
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
     * After stopping, the text is forced visible, so a blink that ends mid-cycle does not leave
     * the time hidden. It does nothing until the time view has been looked up.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Both indicators are driven by the persisted preferences, not by either playlist copy.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated before the view lookup, so the title is remembered even when the
        // view is not inflated yet.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony being available. Only PHONE_TYPE_NONE, as on
     * a device without a phone radio, reports false; that hides the ringtone menu entry and blocks
     * setAsSound for ringtones.
     */
    private boolean hasTelephony() {

        TelephonyManager manager
            = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before the options menu exists there is no item to animate, so the request is kept in
     * startProgressWhenReady and replayed from onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a finished refresh is not restarted when the menu is
     * built next.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Moves the local cursor to index. When the adapter yields an item and a service reference
     * exists, it hands the playlist to the service with a zero error count and autoplay off, then
     * sends the play action with TRACK_INDEX through startService. trackTitleView is nulled so
     * that updateSeekBar takes the title from the service again. If the connection is not bound,
     * for example after onStop while the service reference survives, it binds again and the
     * connection callback updates the seek bar; otherwise the seek bar is updated at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                Audio205778.this,
                audioService.getClass()
            );
            intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(
                    intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Zeroes the seek bar and the time text, as used when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes the seek bar from the service, enabling it only while the service plays this
     * playlist. The maximum becomes the duration, the progress and current time follow the
     * position (-1 shows 0:00), the total time follows the duration, and positionUpdater is
     * scheduled one second out while playing. A fresh change listener is installed on every call.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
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
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekbar) {
                        }

                        // A user drag seeks the service only while this playlist is the one
                        // playing, but it always updates the current time text to the dragged
                        // value.
                        public void onProgressChanged(SeekBar seekbar,
                                                      int progress,
                                                      boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                );
                // Sets the play/pause toggle to match the state just read.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static holder, which the LOADED and EXPANDED
     * handlers also read. It then starts the SAVE action with the same JSON file name that
     * loadPlaylist uses; completion arrives as PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager.action.SAVE",
            null, this, Audio205778_PlaylistManager.class);
        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME",
            "Audio205778_playlist.json");

        Audio205778_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, passing this activity as both the item click and the
     * context menu listener, and afterwards only swaps the playlist into it. It then scrolls to
     * the "listIndex" saved by saveListPosition, which defaults to row 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio205778
                    )
                );
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // When a play-from-start request is pending and the service is connected, track 0 is
            // played only if the service is stopped, or paused on a different list; an active
            // session on this list is left alone. The request is cleared either way.
            if (scrollToCurrentPending && playlist != null && audioService != null) {

                boolean playingList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingList)) {
                    playTrackAt(0);
                }

                scrollToCurrentPending = false;
            }
        }
    }

    /**
     * Derives the two control colors and tints the transport bar. With themeColor -1 it takes the
     * toolbar theme's text color if that theme attribute resolves, and otherwise keeps the current
     * activeColor. inactiveColor starts equal to activeColor and becomes the theme's secondary
     * text color derived from it when the theme resolves. Shuffle and repeat get the inactive tint
     * here; updateModeIndicators later switches a mode that is on to activeColor.
     */
    private void applyThemeColor(int themeColor) {

        if (themeColor == -1) {
            int styleParentId
                = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleParentId != 0) {
                activeColor
                    = ThemeUtils.getTextColor(
                    ThemeUtils.createThemedContext(this, styleParentId));
            }
        } else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        int styleParentId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleParentId != 0) {
            inactiveColor
                = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, styleParentId),
                    activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible as in an empty list,
     * plus the playlist's player state name and current index. These go to the activity's own
     * preferences file, separate from the shared file that holds the modes.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            // Save the index in SharedPreferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * Polls the service position and reposts itself every 1000 ms while the service is playing, so
     * the loop ends by itself on pause or stop. A position of -1 is passed to setProgress, which
     * the SeekBar clamps to its minimum, and the text shows 0:00.
     */
    private Runnable positionUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playerPosition = audioService.getPosition();
                    if (playerPosition != -1) {
                        seekBar.setProgress(playerPosition);
                        setCurrentTimeText(TimeFormat.format(playerPosition));
                    } else {
                        seekBar.setProgress(playerPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reads the persisted mode, and a missing key yields OFF. The stored string goes through
     * valueOf, so a value that is not a RepeatMode constant throws IllegalArgumentException. The
     * playlist, service and OFF fallbacks are reached only if no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs
            = getSharedPreferences("com.dalteno.ringtoneislamicmp3offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Uses the same scheme as getRepeatMode for the "PLAYLIST_MODE" key, with SEQUENTIAL as the
     * default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs
            = getSharedPreferences("com.dalteno.ringtoneislamicmp3offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. First an empty
     * playlist with the fixed id, the current modes and this class as owner is published through
     * the manager's static holder. Then the EXPAND action is sent with the ids of the file, title,
     * description and type arrays, asking the manager to save afterwards. The refresh spinner runs
     * until PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio205778_PlaylistManager.class);

        PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
        playlistBuilder.id = "Audio205778/playlist_681796_245788_205778";
        playlistBuilder.source = PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerName = getClass().getName();
        Audio205778_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio205778_track_files);
        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio205778_track_titles);
        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio205778_track_descriptions);
        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio205778_track_types);
        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME",
            "Audio205778_playlist.json");
        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }
    
    /**
     * The write-settings check exists only from Android M on; earlier versions report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending action, then asks for confirmation. OK opens the system write-settings
     * screen with request code 50, and onActivityResult resumes with ensureStoragePermission if
     * the permission was granted. Cancel or dismissal drops the pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {

        pendingRequestCode = requestCode;
        pendingPosition = position;

        showConfirmDialog(
            getString(com.dalteno.ringtoneislamicmp3offline.R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri makes the settings screen open on this app's own
                            // toggle.
                            intent.setData(Uri.parse("package:com.dalteno.ringtoneislamicmp3offline"));
                            Audio205778.this.startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            }
        );
    }

    /**
     * Hands a newly loaded playlist to the service without disturbing other playback. With no
     * service playlist it is installed directly. When the service's list matches this.playlist,
     * which both callers have already set to the loaded list, no index search is needed. When the
     * service plays the same list by identity, the current index is found again. If the service
     * plays some other list, the method returns without changes.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.checkConsistency();
                if (servicePlaylist.matches(playlist)) {
                    // The loaded playlist is the same as the original one - we don't need to find the current track.
                } else {
                    // The playlist is different from what we started with.
                    if (servicePlaylist.isSameAs(loadedPlaylist)) {

                        int newIndex = servicePlaylist.getCurrentIndex();
                        // The index is searched again only when the service list's index is -1 or
                        // points at an item other than the service's current one. The loaded list
                        // is searched by item first and then by uri.
                        if (newIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {

                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                // e.g. the service is on item A, its list has index 3 but holds B
                                // there, and the loaded list has A at 5: the item search returns
                                // 5, and that becomes the loaded list's current index.
                                newIndex = loadedPlaylist.indexOf(audioItem);
                                if (newIndex == -1) {
                                    newIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                                }
                            } else {
                                newIndex = -1;
                            }
                        }
                        if (loadedPlaylist.isValidIndex(newIndex)) {
                            loadedPlaylist.setCurrentIndex(newIndex);
                        }
                    } else {
                        // Something else is playing? Don't do anything.
                        return;
                    }
                }

                // The service's playback state is copied in, so the loaded list reports the same
                // player state as the list it replaces.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Updates the transport bar from AudioService broadcasts, and ignores them all unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Update the UI
            String action = intent.getAction();
            // Evaluated once per broadcast; while there is no service reference it is false and
            // the broadcast is dropped.
            boolean playingList = isPlaylistPlaying();
            if (playingList) {
                if ("com.dalteno.ringtoneislamicmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.extra.STATE");
                    intent.getIntExtra("com.dalteno.ringtoneislamicmp3offline.extra.PLAYER_TYPE", 0);

                    // The state name must be a PlaybackState constant, because valueOf throws on
                    // any other string. After the state is handled, the whole list is redrawn so
                    // the row icons follow the change.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title, the pause button and a steady zeroed
                        // progress. Playing reads position and duration again. Paused shows play
                        // and starts blinking the time. Stopped clears the progress, shows play
                        // and stops blinking.
                        case Preparing:
                            // Update the title and reset the progress
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }

                            // Update the play and pause buttons
                            updatePlayPauseButtons(true);

                            // Stop blinking the progress text
                            stopBlinking();

                            // Reset the progress bar and update the current time text
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();

                            // Update the play and pause buttons
                            updatePlayPauseButtons(true);

                            // Stop blinking the progress text
                            stopBlinking();
                            break;
                        case Paused:
                            // Update the play and pause buttons
                            updatePlayPauseButtons(false);

                            // Start blinking the progress text
                            startBlinking();
                            break;
                        case Stopped:
                            // Reset the progress
                            resetProgress();

                            // Update the play and pause buttons
                            updatePlayPauseButtons(false);

                            stopBlinking();

                            // Clear the now-playing title unless it already shows "no track"
                            if (statusText != null
                                && !statusText.equals(getString(com.dalteno.ringtoneislamicmp3offline.R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dalteno.ringtoneislamicmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                    // A seek reported by the service moves the bar and the time text, but only
                    // once the seek bar has been looked up.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.dalteno.ringtoneislamicmp3offline.extra.SEEK_POSITION",
                            0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.dalteno.ringtoneislamicmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track string. While the service is stopped and
                    // the title is not already no_track, the incoming text is replaced by an empty
                    // title, matching what the Stopped state leaves behind.
                    if (title == null || title.length() == 0) {
                        title = getString(com.dalteno.ringtoneislamicmp3offline.R.string.no_track);
                    } else if (audioService != null
                               && audioService.getState() == AudioService.PlaybackState.Stopped
                               && statusText != null
                               && !statusText.equals(getString(com.dalteno.ringtoneislamicmp3offline.R.string.no_track))) {
                        title = "";
                    }
                    setTrackTitle(title);
                } else if ("com.dalteno.ringtoneislamicmp3offline.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.dalteno.ringtoneislamicmp3offline.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.extra.ERROR_MESSAGE");
                    // A null message leaves the title unchanged.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Handles the playlist manager's results. LOADED installs the list; NOT_LOADED falls back to
     * expanding from resources; EXPANDED installs the rebuilt list and stops the spinner; SAVED
     * needs nothing; ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
                
            String action = intent.getAction();
            if ("com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, because it asks whether the service has no
                // list or is playing the old one. In either case the service receives the new
                // instance below.
                boolean playingList = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Modes come from preferences and override whatever the loaded file carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The list comes from the manager's static holder; a null there leaves the current
                // playlist and UI untouched.
                Playlist loadedPlaylist = Audio205778_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    // Runs after applyLoadedPlaylist, so the adapter shows the list with its
                    // current index already found.
                    refreshList();
                    updateModeIndicators();

                    // Saved again right away, so the file holds the modes just applied.
                    savePlaylist();

                    if (playingList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // Update the seekbar
                    updateSeekBar();

                    // Start blinking if it can.
                    if (audioService != null && isPlaylistPlaying()
                        && audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // The same check as for LOADED, again taken before the old playlist is replaced.
                // No save follows, because expandPlaylist already asked the manager to save after
                // expanding.
                boolean playingOriginalList = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio205778_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (playingOriginalList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String playlistStatus
                    = intent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws on a status string that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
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
    
    /**
     * On connection it takes the service from the binder, refreshes the seek bar and starts
     * blinking if playback is paused. It then reconciles the playlists: a missing or empty service
     * list receives the activity's list with autoplay off, so nothing plays until asked. A service
     * list that isSameAs the activity's replaces the local reference and the adapter's, so both
     * sides share one object. A list for something else is left playing.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
            IBinder service) {
            audioService
                = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter
                        = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Start playing from the first track if that was requested before the service was bound.
                if (scrollToCurrentPending) {
                    playTrackAt(0);
                    scrollToCurrentPending = false;
                }
            }

            updateModeIndicators();
        }
        // Only the bound flag is cleared; the service reference stays until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection it asks the cache service for this screen's cache file. On disconnect it drops
     * the bound flag and cacheSession.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
            IBinder service) {
            cacheService
                = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestCache("Audio205778_cache.dat");
        }
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };
        
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Builds the UI, restores saved dialog, title and permission state, and then obtains the
        // playlist. It is built directly from resources when it cannot be expanded, requested
        // through a load otherwise, or awaited when a load or expand is already in progress.
        // Binding and receiver registration happen in onStart, which runs after this.
        super.onCreate(savedInstanceState);
        setToolbarTitle(com.dalteno.ringtoneislamicmp3offline.R.string.Audio205778_activity_title);
        
        // Inject the media controls section
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) keeps the id that the inflated layout itself declares; if
        // inflation yields nothing, the stub is hidden.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached because updatePlayPauseButtons toggles them repeatedly; the
        // other buttons only need their listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is required from here on: playTrackAt, the receivers and onClick call
        // getAdapter on it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitleRes == -1) {
            fallbackTitleRes = ThemeUtils.getFallbackTitleRes(this);
        }

        boolean restoringActivity = false;
        // restoringActivity becomes true when a track info fetch was in flight or its dialog was
        // open; such a restart requests the saved playlist with maxAge 0 instead of one day.
        if (savedInstanceState != null) {

            // Restore track info dialog settings
            showingTrackInfo
                = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml
                = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem
                = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringActivity = true;
            }
            restoringActivity |= showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status text
            statusText = savedInstanceState.getString("StatusText");
            // Restoring through setTrackTitle writes the title into the view as well as into
            // statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Start progress when action bar is ready
            startProgressWhenReady
                = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingPosition = savedInstanceState.getInt("PendingTrack", -1);
        }

        scrollToCurrentPending = false;
        // When the manager is idle, an expandable playlist is requested from the saved file with a
        // maxAge of 86,400,000 ms (one day), or 0 when restoring, and arrives later by broadcast.
        // Any other playlist is built synchronously from the four resource arrays and shown at
        // once. When the manager is busy, a fresh start only recomputes the flags, an expansion in
        // progress shows the spinner, and the result reaches the receiver registered in onStart.
        if (!Audio205778_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio205778_track_types, R.array.Audio205778_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (!showingTrackInfo && !restoringActivity) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
                playlistBuilder.id = "Audio205778/playlist_681796_245788_205778";
                playlistBuilder = playlistBuilder.fromResources(
                    this,
                    R.array.Audio205778_track_files,
                    R.array.Audio205778_track_titles,
                    R.array.Audio205778_track_descriptions,
                    R.array.Audio205778_track_types
                );
                playlistBuilder.source = PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerName = this.getClass().getName();

                playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable
                    = Playlist.isExpandable(this, R.array.Audio205778_track_types, R.array.Audio205778_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio205778_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(
            this,
            (LinearLayout)findViewById(R.id.contentAdLayout)
        );

        Display display
            = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor derive both colors from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onCreateContextMenu(
        ContextMenu menu,
        int position) {
    
        // Builds the per-row menu. Each entry's group id names the action (6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share) and its item id carries the row position, which
        // onContextItemSelected decodes. Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Track info is offered only for a real item, whose title becomes the header;
                // otherwise a generic header is used.
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, 
                    com.dalteno.ringtoneislamicmp3offline.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(
                    com.dalteno.ringtoneislamicmp3offline.R.string.audio_context_menu_title);
            }

            if (contextRingtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                    com.dalteno.ringtoneislamicmp3offline.R.string.audio_context_menu_ringtone);
            }

            if (contextNotificationEnabled) {
                menu.add(2, position, 0,
                    com.dalteno.ringtoneislamicmp3offline.R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarmEnabled) {
                menu.add(3, position, 0,
                    com.dalteno.ringtoneislamicmp3offline.R.string.audio_context_menu_alarm_sound);
            }

            if (contextShareEnabled) {
                menu.add(4, position, 0,
                    com.dalteno.ringtoneislamicmp3offline.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled;

        // Decodes the entry: the item id is the row position and the group id is the action.
        // Groups 1 to 3 go through the write-settings and storage permission steps before
        // setAsSound, 4 shares, 6 starts a track info fetch, and 11 to 19 act on downloads and
        // playback. An unknown group returns super's answer directly, while every listed group
        // reports handled even when its guard skipped the action.
        int position = item.getItemId();
        // An item id of -1 carries no row position and is left to super.
        if (position != -1) {
            switch (item.getGroupId()) {
            case 1: // Set ringtone
                if (contextRingtoneEnabled) {
                    // Write-settings is checked first; only once it is granted does
                    // ensureStoragePermission run, and that may still ask for storage access.
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // Set notification sound
                if (contextNotificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // Set alarm sound
                if (contextAlarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: // Share
                if (contextShareEnabled) {
                    // Builds the same text as buildNowPlayingText and sends it as text/plain with
                    // ACTION_SEND. With no playlist or no item, a toast explains the problem
                    // instead and nothing is sent.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(com.dalteno.ringtoneislamicmp3offline.R.string.listening_to,
                                    ThemeUtils.getDisplayName(this, fallbackTitleRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(
                                this, com.dalteno.ringtoneislamicmp3offline.R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                            this, com.dalteno.ringtoneislamicmp3offline.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                       startActivity(intent);
                    }
                }
                break;
            case 6: // Get track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // Showing dialog 3 triggers onPrepareDialog, which reads
                        // pendingTrackInfoItem to start the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // Download and play item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // With the cache service bound it downloads directly; otherwise an intent
                        // to AudioCacheService carries the uri with AUTOPLAY true.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent(
                                "com.dalteno.ringtoneislamicmp3offline.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // Download item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                            // This break leaves the switch, so handled is still set to true below.
                            break;
                        }
                        Intent intent = new Intent(
                            "com.dalteno.ringtoneislamicmp3offline.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            case 13: // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: // Play
                playTrackAt(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // Pause and stop act only when the row is the current track of the list the
                // service is playing; other rows are ignored.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrent(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio205778.this,
                            audioService.getClass()
                        );
                        startService(intent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrent(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio205778.this,
                            audioService.getClass()
                        );
                        startService(intent);
                    }
                }
                break;
            case 18:    // Reset
                if (audioService != null && playlist != null) {
                    boolean handledReset = false;

                    // For the current track, playback returns to position 0 and the cached version
                    // resets to 0. For any other row only the version resets, which needs the
                    // cache service. The list is redrawn only when something was reset.
                    if (playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrent(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setVersion(playlist.getTrackUri(position), 0);
                        }
                        handledReset = true;
                    } else if (cacheService != null) {
                        cacheService.setVersion(playlist.getTrackUri(position), 0);
                        handledReset = true;
                    }
                    if (handledReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete item from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            break;
                        }
                        Intent intent = new Intent(
                            "com.dalteno.ringtoneislamicmp3offline.AudioCache.action.DELETE", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onStart() {
        // Binds the audio service unless a bind is done or pending, registers the three receivers
        // once each, and refreshes the seek bar with whatever service reference is held.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind media service
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent audioIntent = new Intent("com.dalteno.ringtoneislamicmp3offline.audio.action.START", null, this,
                AudioService.class);
            // PLAYER_TYPE 0 accompanies the START action, just as it accompanies the play intent
            // in onClick.
            audioIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Register broadcast receiver
            IntentFilter filter
                = new IntentFilter("com.dalteno.ringtoneislamicmp3offline.broadcast.STATE_CHANGED");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter
                = new IntentFilter("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter
                = new IntentFilter("com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalteno.ringtoneislamicmp3offline.Audio205778.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Set up seekbar
        updateSeekBar();
    }

    @Override
    protected void onStop() {

        // Saves an expandable playlist unless the manager is already saving or expanding it,
        // cancels the cache pass, unbinds and unregisters everything onStart set up, forgets the
        // cached views, and stops the spinner. Each step is guarded, so a second onStop finds
        // nothing left to undo.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio205778_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind media service
        if (serviceBound || serviceStarting) {
            // Also runs while a bind is still pending, since serviceStarting alone triggers it.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulled so the lazy lookups find these views again after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Stops the blink timer and any track info fetch, and drops the service reference, which
        // survives onStop.
        super.onDestroy();
        progressBlinker.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so that refreshList can restore the scroll position.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys here mirror those read in onCreate. The description scroll offset is taken live
        // from the dialog's scroll view only while the track info dialog is showing; otherwise it
        // is not written and onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrack", pendingPosition);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two managed dialogs: 2 is the track info dialog around a freshly inflated
        // trackInfoView, and 3 is an indeterminate progress dialog. Their contents are filled in
        // onPrepareDialog, which runs on every showDialog.
        AlertDialog.Builder alertBuilder;
        AlertDialog alert;
        Dialog dialog = null;
        switch (id) {
            case 2: // Track info
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView
                    = layoutInflater.inflate(com.dalteno.ringtoneislamicmp3offline.R.layout.audio_track_info, null);
                
                alertBuilder = new AlertDialog.Builder(this);
                alert = alertBuilder
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog either way clears showingTrackInfo, so a later
                            // recreation does not reopen it.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                
                dialog = alert;
                break;
            case 3: // Getting track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(com.dalteno.ringtoneislamicmp3offline.R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) creates it again; with no task running, the dialog simply
                        // closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(
        int id,
        Dialog dialog) {

        // Runs before each display of a managed dialog. For 2 it fills every section from the
        // track info fields and hides the heading, line and text of any empty section. For 3 it
        // starts the fetch that matches the pending item's kind.
        super.onPrepareDialog(id, dialog);
            
        if (id == 2) { // Track info
            // The views are filled only while showingTrackInfo is true and the view exists;
            // showTrackInfo and onCreateDialog set these.
            if (showingTrackInfo && trackInfoView != null) {
                View view;
                TextView text;

                // Title
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                	// A missing title shows the track_has_no_title string instead of an empty
                	// line.
                	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                		text.setText(trackInfoTitle);
                	} else {
                		text.setText(getString(com.dalteno.ringtoneislamicmp3offline.R.string.track_has_no_title));
                	}
                }

                // Artist
                view = trackInfoView
                    .findViewById(R.id.artist_heading);
                View lineView = trackInfoView
                    .findViewById(R.id.artist_line);
                text = (TextView) trackInfoView
                    .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                       view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                       lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Album
                view = trackInfoView
                    .findViewById(R.id.album_heading);
                lineView = trackInfoView
                    .findViewById(R.id.album_line);
                text = (TextView) trackInfoView
                    .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                       view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                       lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                       view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                       lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Year
                view = trackInfoView
                    .findViewById(R.id.year_heading);
                lineView = trackInfoView
                    .findViewById(R.id.year_line);
                text = (TextView) trackInfoView
                    .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                       view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                       lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                       view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                       lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // ShoutCAST
                view = trackInfoView
                    .findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView
                    .findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView
                    .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                       view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                       lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                       view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                       lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Description
                view = trackInfoView
                    .findViewById(R.id.description_heading);
                lineView = trackInfoView
                    .findViewById(R.id.description_line);
                text = (TextView) trackInfoView
                    .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                       view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                       lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView
                            = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the scroll view
                            // has content to move through; before layout there is nothing to
                            // scroll.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }});
                        }
                    }
                } else {
                    if (view != null) {
                       view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                       lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3) {

            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live items get a metadata fetch unless their uri equals lastBadHtml, in which
                // case the dialog opens at once with empty metadata. Other items read their tags
                // from an asset or from a file given by the uri.
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        Audio205778MetadataListener metadataCallback = new Audio205778MetadataListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(metadataCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    Audio205778TrackInfoListener trackInfoCallback = new Audio205778TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;

                            // Prefix the playlist folder, if any (none yet when a rotation restores
                            // this dialog while the playlist still loads)
                            String folderName = playlist != null ? playlist.folder : null;
                            // e.g. folder "sounds" and uri "a.mp3" give the asset "sounds/a.mp3";
                            // a null or empty folder leaves "a.mp3".
                            String assetName = folderName != null && !"".equals(folderName)
                                ? folderName + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the fetch state and posts the
                            // basic info runnable for the item instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio205778BasicTrackInfo(this, item));
                            }
                        }
                    } else {
                        FileTrackInfoTask task = new FileTrackInfoTask(trackInfoCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, for example after a restore that saved none, the
                // unavailable runnable is posted.
                handler.post(new Audio205778TrackInfoUnavailable(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adjusts the inflated menu. Share is kept as a permanent toolbar action or removed;
        // refresh is kept only when needRefreshAction is set; and a spinner requested before the
        // menu existed is started now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.dalteno.ringtoneislamicmp3offline.R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

            // If the activity was started before the refresh button was created,
            // startProgressWhenReady will be set to true.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The check marks come from the persisted modes, so the menu agrees with the indicators.
        MenuItem itemShuffleMode = menu.findItem(R.id.shuffle_mode);
        if (itemShuffleMode != null) {
            SubMenu subShuffleMode = itemShuffleMode.getSubMenu();
            if (subShuffleMode != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                MenuItem itemModeChecked = subShuffleMode.findItem(
                    shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemModeChecked != null) {
                    itemModeChecked.setChecked(true);
                }
            }
        }
        MenuItem itemRepeatMode = menu.findItem(R.id.repeat_mode);
        if (itemRepeatMode != null) {
            SubMenu subRepeatMode = itemRepeatMode.getSubMenu();
            if (subRepeatMode != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemModeId;

                switch (repeatMode) {
                    case OFF:
                        itemModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem itemModeChecked = subRepeatMode.findItem(itemModeId);
                if (itemModeChecked != null) {
                    itemModeChecked.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        String message;

        // Shuffle items report unhandled so super sees them too; repeat items count as handled
        // only when a playlist exists. The final expression calls super only for unhandled items.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;    // pass to parent
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;    // pass to parent
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This action only shows the no_current_track toast.
                Toast.makeText(this, com.dalteno.ringtoneislamicmp3offline.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        Audio205778.this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                {
                    // The scroll position is saved first, because refreshList scrolls back to it
                    // when the expanded list arrives.
                    saveListPosition();
                    expandPlaylist();
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                handled = true;
                break;
            case R.id.share:
                {
                    // The share text prefers the service's current title, unless it is the
                    // no_track string, and appends a remote item's uri. Failing that it uses the
                    // playlist's current item through buildNowPlayingText, and failing both the
                    // app's display name. e.g. title "Adhan" for a local file gives the
                    // listening_to text for "Adhan" alone.
                    message = "";
                    // If the service is playing, show track title 
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getTitle();
                        if (title != null && title.length() > 0) {
                            if (!title.equals(getString(com.dalteno.ringtoneislamicmp3offline.R.string.no_track))) {
                                message = getString(com.dalteno.ringtoneislamicmp3offline.R.string.listening_to, title);
                            }
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    if (message.length() == 0) {
                        message = getString(com.dalteno.ringtoneislamicmp3offline.R.string.listening_to, 
                            ThemeUtils.getDisplayName(this, fallbackTitleRes));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onRestart() {

        // On return from the stopped state, an expandable playlist is expanded again when the
        // manager last expanded it, or reloaded with a one-day max age when it last saved; any
        // other status changes nothing.
        super.onRestart();
        
        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus status
                = Audio205778_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data) {
        
        // Request 50 is the return from the write-settings screen. A granted permission resumes
        // the stored set-as-sound action and a refusal drops it; other codes only reach super.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1
                        && pendingPosition != -1) {

                        // Replays the stored code and position through ensureStoragePermission,
                        // which may still ask for storage access before setting the sound.
                        ensureStoragePermission(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int[] grantResults) {

        // Codes 1 to 3 map to ringtone, notification and alarm and use the stored position; an
        // empty result array means the request was dismissed. The pending pair is cleared
        // afterwards for every code.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
                break;
            }
        }

        // Clean up
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public void onClick(View view) {
        // Play hands the playlist to the service and asks it to play the playlist's current index,
        // or 0 without a playlist. Pause and stop forward to the service. Previous and next go to
        // the service while it plays this list; otherwise they only move the local cursor and
        // redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
        // each with a toast.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        Audio205778.this,
                        audioService.getClass()
                    );
                    intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        Audio205778.this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        Audio205778.this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // A true result guarantees a service reference, so audioService is non-null in
                // this branch.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(
                        audioService.getRewindAction(),
                        null,
                        Audio205778.this,
                        audioService.getClass()
                    );
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.dalteno.ringtoneislamicmp3offline.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {

                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(
                        audioService.getSkipAction(),
                        null,
                        Audio205778.this,
                        audioService.getClass()
                    );
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // MANUAL advances the cursor as a user skip would, without starting
                        // playback.
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.dalteno.ringtoneislamicmp3offline.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggling reads the persisted mode, so the button and the options menu stay in
                // step.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, 
                        getString(com.dalteno.ringtoneislamicmp3offline.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, 
                        getString(com.dalteno.ringtoneislamicmp3offline.R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // e.g. ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, 
                            getString(com.dalteno.ringtoneislamicmp3offline.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, 
                            getString(com.dalteno.ringtoneislamicmp3offline.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, 
                            getString(com.dalteno.ringtoneislamicmp3offline.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
