/*
 * Shows a fixed list of audio tracks defined in resource arrays, plays them through a bound player
 * service, and lets the user set a track as ringtone, notification or alarm sound, share it, or
 * view its details. onStart binds the player service and registers receivers for playback,
 * ringtone and playlist-manager broadcasts, and onStop undoes each of these steps. The playlist is
 * either built straight from the resources or, when expandable, loaded from or expanded into a
 * JSON file by the playlist manager service, then synced with the playlist the player service
 * holds. Shuffle and repeat modes persist in shared preferences and are applied to both the local
 * and the service playlist. Setting a sound passes through a write-settings step and a
 * storage-permission step, with the pending request code and track position carried between them.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter, so setupAdapter passes this activity to the
 * adapter in place of separate listener objects.
 */
public class Audio205767 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
  private static boolean useDefaultPlayer = true;
	
  /**
   * Shared by every instance of this activity; it is used for the parent-reachability check.
   */
  private static AndromoActivity.AndromoActivityHelper activityHelper = new AndromoActivity.AndromoActivityHelper();
	
  /**
   * Holds the toolbar background color from onToolbarSwatchReady, which is also painted behind the
   * music controls.
   */
  private int toolbarColor;
	
  /**
   * -1 means the fallback title resource has not been resolved yet; onCreate fills it from
   * ThemeUtils, and both share paths use it when the track text comes out empty.
   */
  int fallbackTitleRes = -1;
	
  /**
   * Context menu.
   */
  private static final int GROUP_RINGTONE = 1;
  /**
   * Each context menu entry is added with one of these group ids and with the track position as
   * its item id; onContextItemSelected switches on the group and reads the position back from the
   * item id.
   */
  private static final int GROUP_NOTIFICATION_SOUND = 2;
  private static final int GROUP_ALARM_SOUND = 3;
  private static final int GROUP_SHARE = 4;
  private static final int GROUP_TRACK_INFO2 = 6;
  private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int GROUP_DOWNLOAD = 12;
  private static final int GROUP_CANCEL_DOWNLOAD = 13;
  private static final int GROUP_PLAY = 14;
  private static final int GROUP_STREAM = 15;
  private static final int GROUP_PAUSE = 16;
  private static final int GROUP_STOP = 17;
  private static final int GROUP_RESET = 18;
  private static final int GROUP_DELETE = 19;
  /**
   * These flags gate both adding an entry in onCreateContextMenu and acting on it in
   * onContextItemSelected, so turning one off removes the option and ignores stale selections; the
   * ringtone entry also needs hasPhone().
   */
  private boolean showRingtoneOption = true;
  private boolean showNotificationOption = true;
  private boolean showAlarmOption = true;
  private boolean showShareOption = true;
  /**
   * The sound type (1 ringtone, 2 notification, 3 alarm) and the track position waiting for a
   * permission answer, with -1 for nothing pending. Both are saved in onSaveInstanceState and
   * restored in onCreate, so a request survives the activity being recreated while a system dialog
   * or the settings screen is up.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackPosition = -1;
  /**
   * Builds share text as "Title (Artist, Album, Year)" using only the non-empty parts. For
   * example, title "A", empty artist, album "B" and year "2001" give "A (B, 2001)". Remote items
   * also get their URI appended, a missing title falls back to the URI, and the result is always
   * wrapped in the listening_to string.
   */
  private String formatTrackText(AudioItem item) {
    String text;
    if (item != null) {
      text = item.title;
      if (text != null && text.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Parentheses are added only when at least one of the three details exists, so a track
        // with only a title stays bare.
        if (hasArtist || hasAlbum || hasYear) {
          String details = text + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasAlbum) {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasYear) {
            details = details + year;
          }
          text = details + ")";
        }
        // When isRemote() holds, the item URI follows after a space so the shared text carries the
        // stream location.
        if (item.isRemote()) {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        } else {
          text = "";
        }
      }
    } else {
      text = "";
    }
    return getString(R.string.listening_to, text);
  }
  /**
   * Records the pending request first, because the answer may arrive later through the rationale
   * dialog or onRequestPermissionsResult. When the permission is already granted, the code is
   * mapped straight to a RingtoneManager type, setAudioAs runs at once, and the pending state is
   * cleared.
   */
  private void requestStoragePermission(int requestCode, final int trackPosition) {
    pendingRequestCode = requestCode;
    pendingTrackPosition = trackPosition;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // When the system asks for a rationale, a confirm dialog is shown first. OK requests the
      // permission using pendingRequestCode as read at click time, while Cancel or dismissing the
      // dialog drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio205767.this, new String[] {Manifest.permission.
                    WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
                break;
              case DialogInterface.BUTTON_NEUTRAL:
              default:
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), listener,
            cancelListener);
      } else {
        // No rationale is needed, so the permission is requested directly; the result comes back
        // to onRequestPermissionsResult under the same request code.
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.
            WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does nothing
      // here.
      switch (requestCode) {
        case 1:
          setAudioAs(trackPosition, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAudioAs(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAudioAs(trackPosition, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackPosition = -1;
    }
  }
  /**
   * The same listener serves the OK and Cancel buttons and tells them apart by the which argument;
   * the cancel listener covers back presses and taps outside the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
       DialogInterface.OnCancelListener onCancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
  }
  /**
   * From API 23 (M) changing system settings needs a grant the user gives in Settings, which
   * Settings.System.canWrite reports; on older versions the permission is granted at install, so
   * true is returned.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  /**
   * Explains why write-settings access is needed. OK opens the system screen for this app with
   * request code 50, which onActivityResult checks before continuing to the storage step with the
   * saved pending values. Cancel or dismissal clears them.
   */
  private void showWriteSettingsPermission(final int requestCode, final int trackPosition) {
    pendingRequestCode = requestCode;
    pendingTrackPosition = trackPosition;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI narrows the settings screen to this app's own entry.
            intent.setData(Uri.parse("package:com.dalteno.ringtoneislamicmp3offline"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
            break;
          case DialogInterface.BUTTON_NEUTRAL:
          default:
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
        cancelListener);
  }
  /**
   * Player service.
   */
  private AudioService audioService;
  /**
   * Once bound, the service object is taken from the binder's serviceRef and the seek bar and
   * indicators are refreshed. A service with no playlist receives the local one; a service already
   * holding the same playlist replaces the local reference, so the list shows the state of what is
   * actually playing.
   */
  private ServiceConnection playlistConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // Service is bound.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      bound = true;
      updateSeekBar();
      // A track paused before the activity came back starts the blinking time display at once.
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlink();
      }
      if ((playlist != null) && (audioService != null)) {
        Playlist newPlaylist = audioService.getPlaylist();
        // Besides giving the service the playlist, the error count is reset and autoplay is turned
        // off whenever the service's playlist is taken over.
        if ((newPlaylist == null) || (newPlaylist.size() == 0)) {
          // The service doesn't have a playlist yet.
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSameAs(newPlaylist)) {
          playlist = newPlaylist;
          audioService.errorCount = 0;
          audioService.setAutoPlay(false);
          // Update the adapter to show correct status of items.
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(newPlaylist);
          }
        }
        // A pending refresh starts playback from the first track once the service is available,
        // then is cleared so it runs only once.
        if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }
      updateIndicators();
    }
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Service is unbound.
      bound = false;
    }
  };
  /**
   * bindStarted is set as soon as bindService is called and bound only after onServiceConnected,
   * so onStart checks both to avoid binding twice and onStop unbinds when either is set.
   */
  private boolean bound = false;
  private boolean bindStarted = false;
  /**
   * Cache service.
   */
  private AudioCacheService cacheService;
  /**
   * On connection the cache service is asked for this screen's cache file; on disconnection the
   * bound flag and the cache loader are cleared.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // Service is bound.
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;
      cacheService.requestCache("Audio205767_cache.dat");
    }
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Service is unbound.
      cacheBound = false;
      cacheLoader = null;
    }
  };
  private boolean cacheBound;
  private CacheLoader cacheLoader;
  /**
   * Service receivers.
   */
  private AudioServiceReceiver audioReceiver;
  /**
   * A non-null receiver means it is registered: onStart creates and registers each only when null,
   * and onStop unregisters and nulls it, keeping every register paired with one unregister.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Stores the first fully visible row (0 when there is none, since the layout manager then
   * reports -1), plus the player state name and current index, in this activity's preferences.
   * setupAdapter scrolls back to listIndex. It is called from onPause and before a refresh.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          ed.putInt("listIndex", index);
          if (playlist != null) {
            ed.putString("playerState", playlist.playerState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are stored before the pause or refresh goes
          // on.
          ed.commit();
        }
      }
    }
  }
  /**
   * True only when the service exists and holds a playlist that isSameAs the local one. Seek bar
   * updates, broadcast handling, the pause button and the prev/next routing are all gated on it,
   * so playback from another playlist does not drive this screen.
   */
  private boolean isPlayingPlaylist() {
    return (audioService != null) && (playlist != null) &&
        playlist.isSameAs(audioService.getPlaylist());
  }
  private void updateIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }
  /**
   * A device whose phone type is PHONE_TYPE_NONE cannot use a ringtone, so the ringtone option is
   * hidden and setAudioAs refuses that type; a missing TelephonyManager counts as having a phone.
   */
  private boolean hasPhone() {
    TelephonyManager tm = (TelephonyManager)getSystemService(
        Context.TELEPHONY_SERVICE);
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  /**
   * Get the title for analytics.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio205767_activity_title);
  }
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  @Override
  protected boolean isParentReachable() {
    return activityHelper.isParentReachable(this, "material");
  }
  /**
   * Hands an empty playlist with the fixed id and the current modes to the playlist manager, then
   * starts the EXPAND action with the resource array ids, the file name and a save-after-expanding
   * flag. The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh indicator stays up
   * until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio205767_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    // The same id is used by the builder in onCreate, so both ways of creating the playlist give
    // it one id.
    builder.id = "Audio205767/playlist_681796_245788_205767";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerName = getClass().getName();
    // The manager reads the playlist from this static slot, so it has to be set before
    // startService.
    Audio205767_PlaylistManager.setPlaylist(builder.build());
    intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio205767_track_files);
    intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio205767_track_titles);
    intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio205767_track_descriptions);
    intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio205767_track_types);
    intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME",
        "Audio205767_playlist.json");
    intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshIndicator();
  }
  /**
   * Asks the playlist manager to load the saved JSON file, passing maxAgeMilliSecs as the allowed
   * age (one day from onCreate and onRestart, 0 when onCreate restored a track info dialog). The
   * answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMilliSecs) {
    Intent intent = new Intent("com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager.action.LOAD",
        null, this, Audio205767_PlaylistManager.class);
    intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME",
        "Audio205767_playlist.json");
    intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMilliSecs);
    startService(intent);
  }
  /**
   * Receive playback updates from the audio service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another screen's playback never changes these controls.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingPlaylist()) {
        if ("com.dalteno.ringtoneislamicmp3offline.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.extra.STATE");
          intent.getIntExtra("com.dalteno.ringtoneislamicmp3offline.extra.PLAYER_TYPE", 0);
          // The state extra must hold an exact PlaybackState name: Enum.valueOf throws
          // IllegalArgumentException for an unknown name and NullPointerException when the extra
          // is missing.
          switch (AudioService.PlaybackState.valueOf(state)) {
            // Preparing takes the title from the service, shows the pause button, stops blinking
            // and puts the seek bar and time back to zero.
            case Preparing:
              if (audioService != null) {
                setTitle(audioService.getTitle());
              }
              updatePlayPauseButtons(true);
              resetBlink();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              resetBlink();
              break;
            case Paused:
              updatePlayPauseButtons(false);
              startBlink();
              break;
            // Stopped clears the title, unless it already shows the no_track text.
            case Stopped:
              resetSeekBar();
              updatePlayPauseButtons(false);
              resetBlink();
              if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                setTitle("");
              }
              break;
            default:
              break;
          }
          // Update the adapter to show correct status of items.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.dalteno.ringtoneislamicmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int pos = intent.getIntExtra("com.dalteno.ringtoneislamicmp3offline.extra.SEEK_POSITION", 0);
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormat.format(pos));
          }
        } else if ("com.dalteno.ringtoneislamicmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.extra.NOW_PLAYING_TEXT");
          if ((text == null) || (text.length() == 0)) {
            text = getString(R.string.no_track);
          } else if ((audioService != null) &&
              (audioService.getState() == AudioService.PlaybackState.Stopped) &&
              ((statusText != null) && !statusText.equals(getString(R.string.no_track)))) {
            text = "";
          }
          setTitle(text);
        } else if ("com.dalteno.ringtoneislamicmp3offline.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.dalteno.ringtoneislamicmp3offline.broadcast.ERROR".equals(action)) {
          String error = intent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.extra.ERROR_MESSAGE");
          if (error != null) {
            setTitle(error);
          }
        }
      }
    }
  }
  /**
   * Receive playlist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Reacts to the playlist manager's outcomes: a loaded or expanded playlist replaces the local
     * one and is synced with the service, a failed load falls back to expanding, and an expanding
     * error only hides the refresh indicator.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Computed before the local playlist is replaced, so it compares the service against the
        // old playlist; a service with no playlist counts as the same, so it will take the new
        // one.
        boolean samePlaylist = (audioService != null) &&
            ((audioService.getPlaylist() == null) ||
            audioService.getPlaylist().isSameAs(playlist));
        // Apply the saved repeat and shuffle modes to the new playlist.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio205767_PlaylistManager.getPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Make sure the playlist is synced properly with the audio service.
          syncPlaylist(playlist);
          setupAdapter();
          updateIndicators();
          // Only a loaded playlist is written back to the file here; an expanded one is saved by
          // the manager because expandPlaylist sets SAVE_AFTER_EXPANDING.
          savePlaylistToFile();
          if (samePlaylist) {
            // Update the playlist in the audio service.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
          updateSeekBar();
          if ((audioService != null) && isPlayingPlaylist() &&
              (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlink();
          }
        }
      } else if ("com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // The saved playlist could not be loaded, expand it instead.
        expandPlaylist();
      } else if ("com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean samePlaylist = (audioService != null) &&
            ((audioService.getPlaylist() == null) ||
            audioService.getPlaylist().isSameAs(playlist));
        // Apply the saved repeat and shuffle modes to the new playlist.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio205767_PlaylistManager.getPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Make sure the playlist is synced properly with the audio service.
          syncPlaylist(playlist);
          setupAdapter();
          updateIndicators();
          if (samePlaylist) {
            // Update the playlist in the audio service.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
        }
        // The indicator is hidden after expansion even when no playlist came back.
        hideRefreshIndicator();
      } else if ("com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String status = intent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.STATUS");
        if (status != null) {
          // Only ERROR_EXPANDING hides the refresh indicator; every other status is ignored. An
          // unknown status name makes valueOf throw.
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_EXPANDING:
              hideRefreshIndicator();
              break;
            default:
              break;
          }
        }
      }
    }
  }
  /**
   * Receive cache service.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  /**
   * Receive set ringtone status.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
  /**
   * Maps a RingtoneManager type to its display label for toasts; any other value throws
   * IllegalArgumentException, so callers must pass one of the three types.
   */
  private String getTypeName(int type) {
    String typeName;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }
  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the position gives an
   * item, the item is not live, and the device has a phone when the type is ringtone. Only then
   * does it start SetRingtoneService with the item, the playlist folder and the type; each failed
   * check shows its own toast. For example, a position rejected by isValidIndex leaves item null
   * and shows error_could_not_get_selected_item.
   */
  private void setAudioAs(final int position, int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          // Live streams have no fixed file to save, so they cannot be set as any sound type.
          if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                Toast.LENGTH_LONG).show();
          } else {
            // Check if device can make phone call (for setting ringtone).
            if (hasPhone() || (type != RingtoneManager.TYPE_RINGTONE)) {
              // Start the service to save the audio file as ringtone, notification or alarm.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
              intent.putExtra("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              // Device cannot make phone calls, cannot set ringtone.
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).
                  show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
              show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }
  /**
   * Cache status sync.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Runs on a background thread and walks every playlist item. It clears the downloaded flag where
   * no cached file exists, starts queued auto-downloads, and sets playing, streaming, paused or
   * stopped status to match the player service. It returns whether anything changed, so
   * onPostExecute redraws the list only then. The audio field must be assigned before execute,
   * since doInBackground dereferences it.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio205767 audio;
    @Override
    protected Object doInBackground(Object[] params) {
      boolean changed;
      if ((audio.playlist != null) && (audio.cacheService != null)) {
        boolean cacheEnabled = CachePrefs.isEnabled();
        boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
        if (audio.audioService != null) {
          // Go through all the items in the cache list, setting their
          // status to stopped, paused, playing, or streaming.
          boolean samePlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());
          AudioItem currentItem = samePlaylist ? audio.audioService.getCurrentItem() :
              AudioItem.empty();
          int size = audio.playlist.size();
          changed = false;
          // isCancelled is checked on every iteration, so cancel(true) from onStop stops the walk
          // between items.
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = audio.playlist.getItem(i);
            if (item != null) {
              String trackKey = item.uri;
              boolean sameItem = item.isSameAs(currentItem);
              // Make sure track is no longer marked as downloaded if it is not cached.
              if (audio.cacheService.contains(trackKey)) {
                CacheItem cacheItem = audio.cacheService.getItem(trackKey);
                // A downloaded item loses the flag when caching is disabled or its file is no
                // longer on disk.
                if (cacheItem.downloaded && !(cacheEnabled && audio.isFileCached(trackKey))) {
                  audio.cacheService.setDownloaded(trackKey, false);
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // With auto-download on, queued items are fetched, but only when downloadable and
                // not live; this branch takes precedence over the playing/streaming reset below.
                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                  if (item.isDownloadable() && !item.type.isLive()) {
                    audio.cacheService.download(item.uri, false, false);
                  }
                } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) &&
                    (!samePlaylist || !sameItem)) {
                  audio.cacheService.setStatus(trackKey, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track takes its status from the service: streaming or playing while
              // playing, paused while paused; in any other service state the status set above
              // stays.
              if (samePlaylist && sameItem) {
                if (audio.audioService.isPlaying()) {
                  // The audio file is playing.
                  if (audio.audioService.isStreaming()) {
                    audio.cacheService.setStatus(trackKey, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    audio.cacheService.setStatus(trackKey, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (audio.audioService.isPaused()) {
                  audio.cacheService.setStatus(trackKey, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a player service only the downloaded flags are checked.
          int size = audio.playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = audio.playlist.getItem(i);
            if (item != null) {
              String trackKey = item.uri;
              // Make sure track is no longer marked as downloaded if it is not cached.
              if (audio.cacheService.contains(trackKey) && audio.cacheService.getItem(trackKey).downloaded &&
                  !(cacheEnabled && audio.isFileCached(trackKey))) {
                audio.cacheService.setDownloaded(trackKey, false);
                changed = true;
              }
            }
          }
        }
      } else {
        changed = false;
      }
      return new Boolean(changed);
    }
    @Override
    protected void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // A cancelled task, or one that changed nothing, leaves the list untouched.
      if (!isCancelled() && changed && (audio.recyclerView != null)) {
        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    @Override
    protected void onCancelled() {
    }
  }
  /**
   * Needs a bound cache service and a non-empty key, then checks that the file at the service's
   * path for that key exists.
   */
  private boolean isFileCached(String trackKey) {
    return (cacheService != null) && (trackKey != null) && (trackKey.length() > 0) &&
        new File(cacheService.getFilePath(trackKey)).exists();
  }
  /**
   * Aligns syncWith with the service. If the service playlist does not match the activity's
   * playlist field (the same object at both call sites), it must be the same playlist, else
   * nothing happens. The service's current track is then found in syncWith by the service index,
   * or failing that by item, or by URI. Player state is copied, and finally syncWith replaces the
   * service playlist. For example, service index 4 holding a different item than the current one,
   * found at 7 in syncWith, makes 7 current.
   */
  private void syncPlaylist(Playlist syncWith) {
    if ((audioService != null) && (syncWith != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkConsistency();
        // Sync the source playlist with the service playlist.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(syncWith)) {
            return;
          }
          // Get the track index of the audio service.
          int trackIndex = servicePlaylist.getCurrentIndex();
          // The service index is trusted only when it points at the service's current item;
          // otherwise a search is needed.
          if ((trackIndex == -1) ||
              !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              // Search by item.
              trackIndex = syncWith.indexOf(currentItem);
              if (trackIndex == -1) {
                // Search by URI.
                trackIndex = syncWith.indexOfUri(currentItem.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          // Set the current track of the source playlist.
          if (syncWith.isValidIndex(trackIndex)) {
            syncWith.setCurrentIndex(trackIndex);
          }
        }
        // Set the playback status of the source playlist.
        syncWith.playerState = audioService.getState();
      }
      // Set the service playlist (replacing it with the source playlist).
      audioService.setPlaylist(syncWith);
      audioService.errorCount = 0;
    }
  }
  /**
   * Views.
   */
  protected RecyclerView recyclerView;
  /**
   * Also used by savePosition and setupAdapter to save and restore the scroll position.
   */
  protected LinearLayoutManager layoutManager;
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  /**
   * Also used for the Stopped state; it finds the seek bar lazily because onStop clears the cached
   * reference.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  /**
   * Finds the seek bar again on each call and enables it only while this playlist is the
   * service's. It sets the maximum to the duration, shows current and total time (a -1 position or
   * duration shows 0:00), starts a one-second poll through seekRunnable while playing, and
   * installs a listener that seeks on user drags. Otherwise the bar is disabled.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only when the title view is not cached, which is
          // the case after onStop or playTrack cleared it.
          if (titleView == null) {
            setTitle(audioService.getTitle());
          }
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormat.format(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormat.format(duration));
          } else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            // seekRunnable reposts itself every second while playing, so polling stops by itself
            // once playback ends.
            seekBar.postDelayed(seekRunnable, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek the service; setProgress calls from updates arrive with
            // fromUser false, so they do not feed back into playback.
            if (fromUser && (audioService != null)) {
              if (isPlayingPlaylist()) {
                // Move the track to the position.
                audioService.seekTo(progress);
              }
              // Show the new time.
              setCurrentTime(TimeFormat.format(progress));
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
      } else {
        seekBar.setEnabled(false);
      }
    }
  }
  /**
   * One poll of the service position; when the position is unknown the time text shows 0:00.
   */
  private Runnable seekRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormat.format(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(seekRunnable, 1000L);
          }
        }
      }
    }
  };
  /**
   * Keeps statusText in step with the shown text, so it can be saved and compared with no_track.
   * As a String overload it is chosen over Activity's setTitle(CharSequence) for String arguments,
   * so these calls change the track title view, not the toolbar.
   */
  private void setTitle(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }
  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }
  /**
   * Compared by isNewBadHtml to decide whether a live item's metadata is fetched; saved and
   * restored across recreation.
   */
  private volatile String lastBadHtml;
  private String statusText;
  /**
   * Created with the activity on the main thread; task callbacks post dialog changes through it so
   * they run on that thread.
   */
  private final Handler handler = new Handler();
  /**
   * The playlist this screen shows. It may be replaced by the service's instance on connection or
   * by a playlist the manager loaded or expanded.
   */
  private Playlist playlist;
  /**
   * Progress (blinking).
   */
  private int rotation = -1;
  /**
   * Flips on each blink tick so the current time view alternates between visible and invisible
   * while paused.
   */
  private boolean blinkState = false;
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkState) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkState = !blinkState;
      }
    }
  });
  /**
   * Lifecycle events.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Start the player service and bind to it to get the playlist.
    if (!bound && !bindStarted) {
      bindStarted = true;
      Intent intent = new Intent("com.dalteno.ringtoneislamicmp3offline.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.PLAYER_TYPE", 0);
      bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
    }
    // Register to receive playback updates from the player service.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalteno.ringtoneislamicmp3offline.broadcast.STATE_CHANGED");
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
    // Register to receive updates from the ringtone setting service.
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    updateSeekBar();
  }
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio205767_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistToFile();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (bound || bindStarted) {
      unbindService(playlistConnection);
      bound = false;
      bindStarted = false;
    }
    // No need to continue receiving playback updates.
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
    titleView = null;
    seekBar = null;
    hideRefreshIndicator();
  }
  @Override
  protected void onDestroy() {
    super.onDestroy();
    blinkTimer.stop();
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
  }
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio205767_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        // The offset stored in scrollY is restored by onPrepareDialog through a posted scrollTo.
        scrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", scrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressOnReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
    outState.putInt("PendingRequestCode", pendingRequestCode);
    outState.putInt("PendingTrack", pendingTrackPosition);
  }
  private Toast toast = null;
  /**
   * Reuses one Toast so quick repeated toggles replace its text instead of queueing new toasts;
   * null or empty messages are ignored.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  @Override
  protected void onResume() {
    super.onResume();
  }
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  private boolean retained;
  /**
   * savePosition runs on every pause, so the list position is stored whenever the screen leaves
   * the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePosition();
    retained = false;
  }
  @Override
  protected void onUserLeaveHint() {
  }
  /**
   * Menu.
   */
  private boolean showShareMenu = true;
  /**
   * True when the track resources call for expansion by the playlist manager, which decides
   * between loading or expanding and building directly from resources.
   */
  private boolean playlistExpandable;
  private boolean refreshPending;
  private MenuItem refreshItem;
  private boolean progressOnReady;
  private boolean needRefresh;
  /**
   * With the refresh menu item present its action view becomes a progress spinner. Before the menu
   * exists, progressOnReady remembers the request and onCreateOptionsMenu shows the spinner once
   * refreshItem is found.
   */
  private void showRefreshIndicator() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      progressOnReady = false;
    } else {
      progressOnReady = true;
    }
  }
  private void hideRefreshIndicator() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    progressOnReady = false;
  }
  /**
   * Hands the current playlist over through the manager's static slot, then starts the SAVE action
   * for the JSON file.
   */
  private void savePlaylistToFile() {
    Intent intent = new Intent("com.dalteno.ringtoneislamicmp3offline.Audio205767.PlaylistManager.action.SAVE",
        null, this, Audio205767_PlaylistManager.class);
    intent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME",
        "Audio205767_playlist.json");
    Audio205767_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }
  /**
   * Reads PLAYLIST_MODE from the shared preferences file, defaulting to SEQUENTIAL. Enum.valueOf
   * never returns null (it throws on an unknown stored name), so the playlist, service and
   * SEQUENTIAL fallbacks apply only when no preferences object is returned.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    // Try to get the shuffle mode last saved in preferences.
    SharedPreferences prefs = getSharedPreferences("com.dalteno.ringtoneislamicmp3offline.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.
          getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    // If saved preferences could not be accessed, try the playlist or the player service.
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  /**
   * Applies the mode to the local playlist and to the service's playlist, shuffling both when the
   * mode is SHUFFLE. The service playlist is not shuffled again when hasSameOrder reports the
   * local order, as with one shared object just shuffled. The indicator is then updated, the mode
   * stored, and the message toasted.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist newPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (newPlaylist != null) {
      newPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if ((playlist == null) || !newPlaylist.hasSameOrder(playlist)) {
          newPlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getSharedPreferences("com.dalteno.ringtoneislamicmp3offline.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  /**
   * Reads REPEAT_MODE from the same preferences file, defaulting to OFF; as with the shuffle mode,
   * the fallbacks apply only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    // Try to get the repeat mode last saved in preferences.
    SharedPreferences prefs = getSharedPreferences(
        "com.dalteno.ringtoneislamicmp3offline.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
          "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    // If saved preferences could not be accessed, try the playlist or the player service.
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
  /**
   * The service is told through setRepeatMode while the local playlist's field is set directly;
   * both then match the value stored in preferences.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getSharedPreferences(
        "com.dalteno.ringtoneislamicmp3offline.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  /**
   * SEQUENTIAL shows the shuffle icon in the secondary tint; SHUFFLE tints the current drawable
   * with the primary color to mark it active.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (view != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          view.setColorFilter(colorTint, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          view.setColorFilter(colorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          view.setColorFilter(colorTint, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  /**
   * OFF shows the plain repeat icon in the secondary tint; ONE_TRACK switches to the repeat-one
   * icon and ALL_TRACKS to the plain icon, both in the primary color to mark them active.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      switch (repeatMode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(colorTint, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(colorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          view.setColorFilter(colorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(colorTint, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  /**
   * Playlist recycler.
   */
  private void setupAdapter() {
    // Creates the adapter once, passing this activity for the first three arguments and the row
    // layout, and afterwards only swaps its playlist. It then scrolls to the saved listIndex. A
    // pending refresh starts track 0 when the service is stopped, or paused on another playlist,
    // and is then cleared.
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
            R.layout.audio_list_row_audio205767));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      // Scroll the list to the saved position.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int index = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }
      if (refreshPending && (playlist != null) && (audioService != null)) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
        refreshPending = false;
      }
    }
  }
  /**
   * Negative positions such as -1 are ignored, so taps that resolve to no row do nothing.
   */
  @Override
  public final void onItemClick(int position) {
    if (position >= 0) {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Sets the current index on the local playlist and uses the adapter to check that the position
   * has an item. It then gives the service the playlist and starts the play action with
   * TRACK_INDEX. The cached title view is cleared so the next updateSeekBar sets the title.
   * Without a service only the index moves.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
    AudioItem item = null;
    if (recyclerAdapter != null) {
      item = ((PlaylistAdapter)recyclerAdapter).getItem(position);
    }
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.errorCount = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.TRACK_INDEX", position);
      startService(intent);
      titleView = null;
      if (!bound) {
        bindStarted = true;
        // Binding with the same play intent lets onServiceConnected finish the setup; an already
        // bound service only needs the seek bar refreshed.
        bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }
  /**
   * Only valid positions get a menu. A missing item skips the track info entry and uses the
   * generic title; each entry carries the position as its item id.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info.
        menu.add(GROUP_TRACK_INFO2, position, 0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (showRingtoneOption && hasPhone()) {
        menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationOption) {
        menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmOption) {
        menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareOption) {
        menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  /**
   * Item id -1 is passed to the superclass. For the sound options, write-settings access is sought
   * first when missing, otherwise the storage permission, both ending in setAudioAs with codes 1,
   * 2 and 3.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
        case GROUP_RINGTONE:
          if (showRingtoneOption) {
            if (canWriteSettings()) {
              requestStoragePermission(1, position);
            } else {
              showWriteSettingsPermission(1, position);
            }
          }
          break;
        case GROUP_NOTIFICATION_SOUND:
          if (showNotificationOption) {
            if (canWriteSettings()) {
              requestStoragePermission(2, position);
            } else {
              showWriteSettingsPermission(2, position);
            }
          }
          break;
        case GROUP_ALARM_SOUND:
          if (showAlarmOption) {
            if (canWriteSettings()) {
              requestStoragePermission(3, position);
            } else {
              showWriteSettingsPermission(3, position);
            }
          }
          break;
        case GROUP_SHARE:
          if (showShareOption) {
            // Create a text to share.
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                String trackText = formatTrackText(audioItem);
                // An empty track text falls back to listening_to with the app's display name.
                if (trackText.length() == 0) {
                  trackText = getString(R.string.listening_to, ThemeUtils.getDisplayName(this, fallbackTitleRes));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
                    show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        // The item is stored as pendingItem and progress dialog 3 is shown; onPrepareDialog for
        // that dialog starts the fetch of the track details.
        case GROUP_TRACK_INFO2: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioItem.type.isLive();
              pendingItem = audioItem;
              showDialog(3);
            }
          }
          break;
        }
        case GROUP_PLAY: {
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        }
        case GROUP_STREAM: {
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        }
        // Pause and stop act only when the chosen row is the current track of this playlist inside
        // the service.
        case GROUP_PAUSE: {
          if ((audioService != null) && (playlist != null) &&
              playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        case GROUP_STOP: {
          if ((audioService != null) && (playlist != null) &&
              playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
            // Make sure there is no procession to the next track.
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());
            startService(intent);
          }
          break;
        }
        // For the current track, the service seeks to 0 and the cached version is reset. For any
        // other track only the cached version is reset, which needs the cache service. The list is
        // redrawn when something was reset.
        case GROUP_RESET: {
          if ((audioService != null) && (playlist != null)) {
            boolean resetTrack;
            if (playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrent(position)) {
              // Make sure there is no procession to the next track.
              audioService.errorCount = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setVersion(playlist.getTrackUri(position), 0);
              }
              resetTrack = true;
            } else if (cacheService != null) {
              cacheService.setVersion(playlist.getTrackUri(position), 0);
              resetTrack = true;
            } else {
              resetTrack = false;
            }
            if (resetTrack) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        // With a bound cache service the file is deleted directly; otherwise a DELETE intent
        // starts the cache service with the item URI.
        case GROUP_DELETE: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.uri);
              } else {
                Intent intent = new Intent("com.dalteno.ringtoneislamicmp3offline.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        }
        // Only downloadable, non-live items qualify; the autoplay flag is true here, unlike plain
        // download.
        case GROUP_DOWNLOAD_AND_PLAY: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if ((audioItem != null) && audioItem.isDownloadable() &&
                !audioItem.type.isLive()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true);
              } else {
                Intent intent = new Intent("com.dalteno.ringtoneislamicmp3offline.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.AUTOPLAY", true);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        }
        case GROUP_DOWNLOAD: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if ((audioItem != null) && audioItem.isDownloadable() &&
                !audioItem.type.isLive()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, false);
              } else {
                Intent intent = new Intent("com.dalteno.ringtoneislamicmp3offline.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        }
        case GROUP_CANCEL_DOWNLOAD: {
          if ((playlist != null) && (cacheService != null)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        }
        default:
          handled = super.onContextItemSelected(item);
          break;
      }
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }
  /**
   * Play sends the playlist's current index (0 without a playlist). Prev and next go to the
   * service when it plays this playlist, otherwise they only move the local index and redraw.
   * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.TRACK_INDEX", (playlist != null) ? playlist.
              getCurrentIndex() : 0);
          intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        if (isPlayingPlaylist()) {
          // Request the previous track.
          Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          // Request the next track.
          Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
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
   * The share item is forced into the action bar or removed. The refresh item exists only when
   * needRefresh is set, and refreshItem is stored so a spinner requested earlier can be applied
   * now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareMenu) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressOnReady) {
        showRefreshIndicator();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  /**
   * Items left with handled false go on to the superclass. The shuffle entries set the mode and
   * still pass on; the repeat entries are handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    // Handle item selection.
    switch (item.getItemId()) {
      case R.id.share:
        // Create a text to share.
        String trackText = "";
        // With a service track the text uses the service title, skipping no_track, plus the URI of
        // a remote current item; otherwise it is formatted from the playlist's current item.
        if ((audioService != null) && audioService.hasTrack()) {
          String title = audioService.getTitle();
          if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
            trackText = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && currentItem.isRemote()) {
            if (trackText.length() > 0) {
              trackText += " ";
            }
            trackText += currentItem.uri;
          }
        } else {
          if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            AudioItem currentItem = playlist.getCurrentItem();
            trackText = formatTrackText(currentItem);
          }
        }
        if (trackText.length() == 0) {
          trackText = getString(R.string.listening_to, ThemeUtils.getDisplayName(this, fallbackTitleRes));
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackText);
        startActivity(intent);
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      // The scroll position is saved before expanding, so setupAdapter can scroll back once the
      // new playlist arrives.
      case R.id.refresh:
        savePosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }
  /**
   * Checks the submenu entry matching each persisted mode, so the menu always reflects the stored
   * shuffle and repeat settings.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Menu item for shuffle mode.
    SubMenu subMenu;
    MenuItem submenuItem;
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      subMenu = shuffleMenuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        submenuItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.
            shuffle_mode_off : R.id.shuffle_mode_on);
        if (submenuItem != null) {
          submenuItem.setChecked(true);
        }
      }
    }
    // Menu item for repeat mode.
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      subMenu = repeatMenuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemID;
        switch (repeatMode) {
          case ONE_TRACK:
            itemID = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemID = R.id.repeat_mode_all;
            break;
          default:
          case OFF:
            itemID = R.id.repeat_mode_off;
            break;
        }
        submenuItem = subMenu.findItem(itemID);
        if (submenuItem != null) {
          submenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  /**
   * Empty result arrays mean the request was cancelled. A grant for codes 1 to 3 calls setAudioAs
   * for the stored track, and the pending request is cleared whatever the result.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
      int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAudioAs(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAudioAs(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAudioAs(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingRequestCode = -1;
    pendingTrackPosition = -1;
  }
  /**
   * Code 50 is the return from the write-settings screen started by showWriteSettingsPermission.
   * If access is now granted and a request is pending, the storage step follows; otherwise the
   * pending request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingTrackPosition != -1)) {
          requestStoragePermission(pendingRequestCode, pendingTrackPosition);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  /**
   * True for a non-null URL that differs from lastBadHtml; onPrepareDialog fetches live stream
   * metadata only then.
   */
  private boolean isNewBadHtml(String url) {
    return (url != null) && !url.equals(lastBadHtml);
  }
  /**
   * Dialog 2 wraps an inflated info view kept in trackInfoView so onPrepareDialog can fill it; OK
   * and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
   * stops the task and removes the dialog so a fresh one is created next time.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).
            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }
  /**
   * Exactly one of play and pause is visible: pause only while playing and while the service plays
   * this playlist.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  /**
   * The time view is forced visible, since blinking may have left it hidden.
   */
  private void resetBlink() {
    // Stop blinking and show the current time.
    if ((blinkTimer != null) && (currentTimeView != null)) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  private void startBlink() {
    // Blink the current time while the track is paused.
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }
  /**
   * For dialog 2, fills the title (track_has_no_title when empty) and shows or hides each optional
   * section with its heading and divider. For dialog 3, starts the fetch: live items use
   * MetadataFetchTask when the URL is new, asset items use AssetInfoTask, and other files use
   * FileTrackInfoTask, each ending in showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
          if ((trackTitle != null) && (trackTitle.length() > 0)) {
            titleTextView.setText(trackTitle);
          } else {
            titleTextView.setText(getString(R.string.track_has_no_title));
          }
        }
        View headingView;
        View lineView;
        TextView textView;
        headingView = trackInfoView.findViewById(R.id.artist_heading);
        lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackArtist != null) && (trackArtist.length() > 0)) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackYear != null) && (trackYear.length() > 0)) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackDescription != null) && (trackDescription.length() > 0)) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackDescription);
            textView.setVisibility(View.VISIBLE);
            // Restoring the scroll offset is posted so it runs after the dialog has laid out its
            // content.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, scrollY);
                }
              });
            }
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLive()) {
          if (isNewBadHtml(item.uri)) {
            pendingItem = item;
            MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
              @Override
              public final void onResult(TrackMetadata metadata) {
                showTrackInfo(item, metadata);
              }
            };
            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
            metadataTask = fetchTask;
            fetchTask.execute(new String[] {item.uri});
          } else {
            showTrackInfo(item, TrackMetadata.empty());
          }
        } else {
          pendingItem = item;
          TrackInfoCallback listener = new TrackInfoCallback() {
            @Override
            public final void onTrackInfo(TrackInfo info) {
              // This callback shows the item with empty metadata, so file and asset tracks display
              // their title and description.
              showTrackInfo(item, TrackMetadata.empty());
            }
          };
          if (item.isAsset()) {
            // Display data from a file item in the assets folder.
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            metadataTask = assetTask;
            try {
              String uri = item.uri;
              String folder = (playlist != null) ? playlist.folder : null;
              // A folder "sounds" and URI "a.mp3" give "sounds/a.mp3"; a null or empty folder
              // leaves the URI alone.
              String path = (folder != null) && !"".equals(folder) ? (folder + "/" + uri) : uri;
              assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
            } catch (IOException e) {
              e.printStackTrace();
              metadataTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, TrackMetadata.empty());
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          } else {
            FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
            metadataTask = fileTask;
            fileTask.execute(new String[] {item.uri});
          }
        }
      } else {
        // With no item to fetch, the progress dialog is removed through a post.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(3);
            }
          });
        }
      }
    }
  }
  /**
   * The inflated view of dialog 2; onSaveInstanceState reads its scroll offset and onPrepareDialog
   * fills its fields.
   */
  private View trackInfoView;
  boolean showingTrackInfo;
  AudioItem pendingItem;
  TrackInfoTask metadataTask;
  /**
   * Real metadata (anything but the empty instance, compared by reference) adds the song title
   * after a blank line and builds the stream statistics text: online state, current and unique
   * listeners, peak, maximum and bitrate, one per line. Otherwise only the item title is used.
   * Artist, album and year are always emptied, so their sections stay hidden.
   */
  private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
      String newline = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        trackTitle = item.title + newline + newline + metadata.getSongTitle();
      } else {
        trackTitle = item.title;
      }
      trackShoutcast = new StringBuilder()
          .append(metadata.online != 0
          ? getString(R.string.metadata_status_online)
          : getString(R.string.metadata_status_offline))
          .append(newline)
          .append(getString(R.string.metadata_current_listeners,
          Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
          .append(getString(R.string.metadata_peak_listeners,
          Integer.valueOf(metadata.peakListeners))).append(newline)
          .append(getString(R.string.metadata_max_listeners,
          Integer.valueOf(metadata.maxListeners))).append(newline)
          .append(getString(R.string.metadata_bitrate,
          Integer.valueOf(metadata.bitrate))).toString();
    } else {
      trackTitle = item.title;
      trackShoutcast = "";
    }
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }
  /**
   * Clears the task and pending item at once, then on the main thread replaces the progress dialog
   * with the info dialog, scrolled to the top.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    metadataTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          setTrackInfo(item, metadata);
          scrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Scroll offset of the description, captured on save and reapplied when dialog 2 is prepared.
   */
  int scrollY;
  /**
   * Inflates the music controls, wires the buttons and sets up the list, then restores saved
   * state. If the manager is idle, an expandable playlist is loaded (at most a day old unless a
   * dialog was being restored) and any other playlist is built from resources. If the manager is
   * busy, the flags are recomputed only on a fresh start.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio205767_activity_title);
    // Lazy inflate and initialize the controls.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated view keeps the id from its own layout instead of taking a new one.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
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
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    // Use a linear layout manager.
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (fallbackTitleRes == -1) {
      fallbackTitleRes = ThemeUtils.getFallbackTitleRes(this);
    }
    boolean prefetched = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
      prefetched = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html", null);
      pendingItem =
          (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        prefetched = true;
      }
      trackTitle = savedInstanceState.getString("TrackInfoTitle", null);
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum", null);
      trackArtist = savedInstanceState.getString("TrackInfoArtist", null);
      trackYear = savedInstanceState.getString("TrackInfoYear", null);
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast", null);
      trackDescription = savedInstanceState.getString("TrackInfoDescription", null);
      scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText", null);
      if (statusText != null) {
        setTitle(statusText);
      }
      progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction", false);
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
      pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
      pendingTrackPosition = savedInstanceState.getInt("PendingTrack", -1);
    }
    refreshPending = false;
    if (!Audio205767_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio205767_track_types, R.array.Audio205767_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // A track info dialog being restored passes 0 instead of a day as the maximum age.
        loadPlaylist(!showingTrackInfo && !prefetched ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio205767/playlist_681796_245788_205767";
        builder = builder.fromResources(this, R.array.Audio205767_track_files,
            R.array.Audio205767_track_titles,
            R.array.Audio205767_track_descriptions,
            R.array.Audio205767_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        playlist = builder.build();
        setupAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio205767_track_types,
            R.array.Audio205767_track_files);
        needRefresh = playlistExpandable;
      }
      if (Audio205767_PlaylistManager.isExpanding(this)) {
        showRefreshIndicator();
      }
    }
    // Set the volume control to control the stream music.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Load and display ads.
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    applyColors(-1);
  }
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  /**
   * Placeholders until applyColors replaces them from the theme or the toolbar swatch.
   */
  private int colorPrimary = 0xdfffffff;
  private int colorTint = 0xdfffffff;
  /**
   * A background of -1 leaves the controls' background alone; the title color goes to applyColors,
   * where -1 means take the color from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(titleColor);
  }
  /**
   * The primary color comes from the argument or the toolbar theme's text color, and the tint from
   * the theme's secondary text color derived from it (equal to primary without a theme). Play,
   * pause, prev, next and the texts take the primary color; the mode indicators take the tint
   * until updateShuffleIndicator or updateRepeatIndicator marks an active mode.
   */
  private void applyColors(int color) {
    // Without a given color, take the text color of the toolbar theme.
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        colorPrimary = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
      }
    } else {
      colorPrimary = color;
    }
    colorTint = colorPrimary;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      colorTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), colorPrimary);
    }
    ImageView view;
    view = (ImageView)findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(colorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(colorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    TextView textView;
    textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(colorPrimary);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(colorPrimary);
    }
    view = (ImageView)findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(colorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(colorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(colorTint, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(colorTint, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(colorPrimary);
    }
  }
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
	
}
