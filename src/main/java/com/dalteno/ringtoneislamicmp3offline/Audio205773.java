/*
 * Plays a list of audio tracks through a bound AudioService and offers per-track actions: setting
 * a ringtone, notification or alarm sound, sharing, showing track details and managing cached
 * downloads. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio205773_PlaylistManager, which answers with broadcasts that PlaylistManagerReceiver adopts
 * and syncs into the service. onStart binds the service and registers three receivers, and onStop
 * undoes both, so service-driven UI updates only run between the two. The playlist and
 * audioService fields are the state the handlers share, and stored shuffle and repeat preferences
 * override the playlist's own modes.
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

public class Audio205773 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by all instances; its only use is isParentReachable, which passes it this activity
     * and a style name.
     */
    private final static AndromoActivity.AndromoActivityHelper activityHelper = new AndromoActivity.AndromoActivityHelper();

    /**
     * Created in onCreate. The layout manager also supplies the first fully visible row, which
     * savePlaybackState stores under listIndex and refreshTrackList scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	/**
	 * Background colour from onToolbarSwatchReady, applied to the music controls bar; it stays
	 * unset when the swatch reports -1.
	 */
	private int toolbarColor;

	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
	 * an unbind; callers null-check it rather than relying on serviceBound.
	 */
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt binds only
	 * while it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks a bindService call already issued, so onStart does not bind twice and onStop unbinds
	 * even when the connection callback has not arrived yet.
	 */
	private boolean serviceBindRequested = false;
	private PlaylistManagerReceiver playlistReceiver;
    /**
     * The playlist this screen shows. It can be swapped for the service's own instance when
     * isSameAs holds, or for one delivered by the playlist manager, so code must not keep an older
     * reference across those events.
     */
    private Playlist playlist;
	/**
	 * Last text given to setTrackTitle. It is saved under StatusText so the title reappears after
	 * recreation, and it is compared with the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Track info strings filled by showTrackInfo and rendered by onPrepareDialog for dialog 2; a
	 * null or empty value hides that section. All of them are saved and restored with the instance
	 * state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Whether the track resources need expanding through the playlist manager; it picks the load
     * path in onCreate and enables the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshTrackList or service connection starts track 0 and resets the
     * flag; onCreate starts it false.
     */
    private boolean pendingRefresh;


    /**
     * Refresh item from the options menu, null before the menu is built or when the item was
     * removed; the spinner is shown as its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshSpinner runs before the menu exists; onCreateOptionsMenu then shows the
     * spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the menu; onCreate sets it from playlistExpandable and it survives
     * recreation in saved state.
     */
    private boolean needRefreshAction;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * fetch callbacks run where views may be touched.
	 */
	private final Handler handler = new Handler();
    /**
     * On connect it stores the service, syncs the seek bar, starts the blinker if paused, then
     * reconciles playlists. A service with no or an empty playlist receives this one; a service
     * holding the same list becomes the shared instance, so index and state stay in step and the
     * adapter is repointed; a different list is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder must be a ServiceBinder whose serviceRef yields an AudioService; any
			// other binder throws ClassCastException here.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (headerBlinker != null) {
					headerBlinker.start();
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
					}
					else {
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);
							final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					// A pending refresh starts the first track once a service exists;
					// refreshTrackList handles the same flag when the playlist arrives after the
					// service.
					if (pendingRefresh) {
						playTrackAt(0);
						pendingRefresh = false;
					}
				}
			}
			// Indicators follow the stored preferences, which getShufflePref and getRepeatModePref
			// read first, rather than the service's modes.
			updateShuffleIndicator(getShufflePref());
			updateRepeatIndicator(getRepeatModePref());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	private AudioServiceReceiver audioServiceReceiver;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * On connect the cache service is asked for this activity's cache file by name; on disconnect
	 * the bound flag and cacheLoader are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.requestCache("Audio205773_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};
	/**
	 * Background reconciliation of cache states with playback; onStop cancels it and drops the
	 * reference.
	 */
	private MetadataCacheTask metadataTask;
	/**
	 * Each tick toggles the current-time text between visible and invisible and then flips
	 * headerVisible, so the time blinks while playback is paused. Starting with headerVisible
	 * false, the first tick hides the text and the second shows it.
	 */
	private BlinkTimer headerBlinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (headerVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				headerVisible = !headerVisible;
			}
		}
	});
	/**
	 * Polls the service position into the seek bar and time text, and reposts itself after 1000 ms
	 * only while the service is playing, so the loop ends by itself at pause or stop;
	 * updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// A position of -1 means the service has none to report, so the text reads
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeUtils, and share messages use it for
	 * the app's display name when no track text exists.
	 */
	int fallbackTitleRes = -1;

	/**
	 * True while dialog 2 is meant to be up; cleared by its OK button or by cancel, saved across
	 * recreation, and it makes onCreate load the playlist with maximum age 0.
	 */
	boolean showingTrackInfo;
	private CacheLoader cacheLoader;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Vertical scroll of the track info scroll view, captured in onSaveInstanceState and reapplied
	 * after dialog 2 is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * Root view inflated for dialog 2; onPrepareDialog and onSaveInstanceState look up its
	 * children.
	 */
	private View trackInfoView;
	/**
	 * The running track info fetch, or null; cancelled by the progress dialog's cancel and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info dialog 3 fetches. The context menu sets it, it is parcelled into saved
	 * state, and it is cleared when info arrives or the fetch fails.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Request code 1, 2 or 3 (ringtone, notification, alarm) and the track it targets, held across
	 * the permission dialogs and the system write-settings screen; -1 in both means nothing is
	 * pending. Both are saved with the instance state.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackPosition = -1;
	/**
	 * Player type preference, read again in each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Last uri compared by isNewBadHtml; a live item whose uri equals it skips the metadata fetch.
	 * Volatile so a write on one thread is seen by reads on another; saved under LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * One Toast reused for shuffle and repeat messages, so a new message replaces the shown text
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * normalColor tints transport controls, texts and enabled indicators; accentColor tints
	 * disabled shuffle and repeat indicators. applyToolbarColors replaces both.
	 */
	private int normalColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Each flag decides whether its context menu entry appears and whether its handler acts;
	 * showShareAction decides whether share stays in the toolbar.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Blink phase read and flipped by headerBlinker on each tick.
     */
    private boolean headerVisible = false;

    private static boolean firstRun = true;

	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

	// Called from the track info callbacks.
	static void showTrackInfo(final Audio205773 audio, final AudioItem trackItem, final TrackMetadata trackMetadata) {
		audio.showTrackInfo(trackItem, trackMetadata);
	}
	/**
	 * Static helpers let callback classes reset this activity's track info state: the task
	 * reference, the saved scroll offset and the item being fetched.
	 */
	static void clearTrackInfoTask(final Audio205773 audio) {
		audio.trackInfoTask = null;
	}
	static void resetTrackInfoScroll(final Audio205773 audio) {
		audio.trackInfoScrollY = 0;
	}
	static void clearPendingTrackInfoItem(final Audio205773 audio) {
		audio.gettingTrackItem = null;
	}

	/**
	 * Maps a RingtoneManager type to the localised name used in the storage and live-stream
	 * toasts; any other value throws IllegalArgumentException, so callers pass only the three
	 * constants.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		String ringtoneName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneName = getString(com.dalteno.ringtoneislamicmp3offline.R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneName = getString(com.dalteno.ringtoneislamicmp3offline.R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneName = getString(com.dalteno.ringtoneislamicmp3offline.R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneName;
	}

	/**
	 * Builds share text as the title followed by the non-empty artist, album and year in
	 * parentheses, adds the uri for remote items, and falls back to the bare uri when there is no
	 * title. For title T, no artist, album L and year Y the text is T (L, Y). The result always
	 * passes through the listening_to string, even when it is empty.
	 */
	private String describeItem(final AudioItem item) {
		String description;

		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					description = title + " (";
					if (haveArtist) {
						description += artist;
						if (haveAlbum) {
							description += (", " + album);
						}
						if (haveYear) {
							description += (", " + year);
						}
					}
					else if (haveAlbum) {
						description += album;
						if (haveYear) {
							description += (", " + year);
						}
					}
					else if (haveYear) {
						description += year;
					}
					description += ")";
				}
				else {
					description = title;
				}
				// Remote items also carry their uri so the shared message points at the stream; a
				// space separates it from the description.
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			}
			else {
				// Without a title the uri itself becomes the description, and no second uri is
				// appended afterwards.
				String fileName = item.uri;
				if ((fileName != null) && (fileName.length() > 0)) {
					description = item.uri;
				}
				else {
					description = "";
				}
			}
		}
		else {
			description = "";
		}
		description = getString(com.dalteno.ringtoneislamicmp3offline.R.string.listening_to, description);
		return description;
	}

	/**
	 * Before Android 6.0 there is no runtime write-settings grant, so it is treated as held.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having a phone, so only a device reporting
	 * PHONE_TYPE_NONE loses the ringtone option.
	 */
	private boolean hasCellularPhone() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri is never new.
	 */
	private boolean isNewBadHtml(final String htmlUrl) {
		return (htmlUrl != null) && (!htmlUrl.equals(lastBadHtml));
	}

	/**
	 * True only when the service's playlist is the same list as this screen's. The seek bar,
	 * buttons and broadcast handling check it so that playback of some other list does not drive
	 * these controls.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

    /**
     * Stores the first fully visible row, 0 when none, plus the playlist's player state and
     * current index in this activity's private preferences. commit writes synchronously, so the
     * values are stored before onPause returns or expandPlaylist starts. Does nothing until the
     * layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * Storage step of setting a sound: remembers the code and track, then asks for
     * WRITE_EXTERNAL_STORAGE if missing, first showing a rationale dialog when the system wants
     * one. When the grant is already held the action runs at once; otherwise
     * onRequestPermissionsResult finishes it with the stored track.
     */
    private void requestRingtoneWritePermission(final int requestCode, final int trackPosition) {
        pendingPermissionRequest = requestCode;
        pendingTrackPosition = trackPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(com.dalteno.ringtoneislamicmp3offline.R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Requests with the stored code, which equals requestCode because
                                // both were set on entry.
                                ActivityCompat.requestPermissions(Audio205773.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;
                            // Cancel and any other button clear the pending pair, so a later grant
                            // does nothing.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                final String[] permissions = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this,
                        permissions, requestCode);
            }
        }
        else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm, matching the context menu
            // groups and onRequestPermissionsResult; the pending pair is cleared afterwards.
            switch (requestCode) {
                case 1:
                    setRingtoneFromTrack(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackPosition = -1;
        }
    }

	/**
	 * First step when the app cannot write system settings: after confirmation it opens the system
	 * write-settings screen with request code 50. onActivityResult checks the grant again and, if
	 * held, continues with requestRingtoneWritePermission using the stored pair.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackPosition) {
		pendingPermissionRequest = requestCode;
		pendingTrackPosition = trackPosition;
        final String message = getString(com.dalteno.ringtoneislamicmp3offline.R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent manageWriteSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: uri opens the settings screen on this app's own entry.
						manageWriteSettingsIntent.setData(Uri.parse("package:" + "com.dalteno.ringtoneislamicmp3offline"));
						startActivityForResult(manageWriteSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Both buttons share one listener that branches on which; dismissing by back or outside touch
	 * goes to the cancel listener instead.
	 */
	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Null or empty messages are ignored; the Toast is created once with empty text and its text
	 * is replaced on every later call.
	 */
	private void showToast(final String message) {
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

	/**
	 * Hands the track to SetRingtoneService with the item, the playlist folder and the type, after
	 * checking that external storage is mounted, the index is valid, the item is not a live stream
	 * and, for ringtones, that the device has a phone. Each refusal shows a long toast instead.
	 */
	private void setRingtoneFromTrack(final int trackPosition, final int ringtoneType) {
		final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Reads the field once so the item lookup and the folder extra come from the same
            // playlist.
            final Playlist playlist = this.playlist;
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackPosition)) {
                    audioItem = playlist.getItem(trackPosition);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(com.dalteno.ringtoneislamicmp3offline.R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, com.dalteno.ringtoneislamicmp3offline.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                }
                else {
                    Toast.makeText(this,
                            com.dalteno.ringtoneislamicmp3offline.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, com.dalteno.ringtoneislamicmp3offline.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
		else {
			Toast.makeText(this, getString(com.dalteno.ringtoneislamicmp3offline.R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * statusText is updated even when the view is missing, so saved state keeps it. The view is
     * looked up once and cached; playTrackAt and onStop drop the cache, which also makes
     * updateSeekBar reload the title from the service.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Looked up lazily and cached, like the title view.
	 */
	private void setTotalTimeText(final String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	private void setCurrentTimeText(final String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

    /**
     * Pause shows only when playing and the service's list is this one; otherwise play shows. One
     * of the two is visible at a time, and each button is looked up lazily.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * -1 derives the normal colour from the toolbar theme's text colour; any other value is used
	 * as given. The accent is the theme's secondary text colour, defaulting to normal. Normal
	 * tints transport buttons and texts, accent tints shuffle and repeat until the indicator
	 * methods switch an enabled mode to normal.
	 */
	private void applyToolbarColors(final int titleTextColor) {
		if (titleTextColor == -1) {
			final int themeResId = ThemeUtils.resolveResourceId(this, com.dalteno.ringtoneislamicmp3offline.R.attr.toolbar_theme);
			if (themeResId != 0) {
				normalColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
			}
		}
		else {
            normalColor = titleTextColor;
        }
        accentColor = normalColor;
        final int themeResId = ThemeUtils.resolveResourceId(this, com.dalteno.ringtoneislamicmp3offline.R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), normalColor);
        }

		final ImageView playView = (ImageView) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.play);
		if (playView != null) {
            playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.pause);
		if (pauseButton != null) {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleView = (TextView) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.track_title);
		if (trackTitleView != null) {
            trackTitleView.setTextColor(normalColor);
		}
		final TextView currentTimeView = (TextView) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.time_current);
		if (currentTimeView != null) {
            currentTimeView.setTextColor(normalColor);
		}
		final ImageView prevButton = (ImageView) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.prev);
		if (prevButton != null) {
            prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextButton = (ImageView) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.next);
		if (nextButton != null) {
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleButton = (ImageView) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.indicator_shuffle);
		if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatButton = (ImageView) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.indicator_repeat);
		if (repeatButton != null) {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeView = (TextView) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.time_total);
		if (totalTimeView != null) {
            totalTimeView.setTextColor(normalColor);
		}
	}

    /**
     * Called from fetch callbacks, so it clears the task references at once and posts the view
     * work to the handler. The posted code closes progress dialog 3, fills the track info strings
     * and opens dialog 2, whose views onPrepareDialog then fills.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    final String newLine = System.getProperty("line.separator");
                    // Metadata counts only when non-null and not the object TrackMetadata.empty()
                    // returns, compared by identity. With a song title, the heading becomes the
                    // track title, two line breaks, then the song title.
                    if ((trackMetadata != null) && (trackMetadata != TrackMetadata.empty())) {
                        if (trackMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + newLine + newLine + trackMetadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = trackItem.title;
                        }
                        // A non-zero online value picks the online label; the listener, peak,
                        // maximum and bitrate lines follow, each on its own line.
                        String statusText = trackMetadata.online != 0 ? getString(com.dalteno.ringtoneislamicmp3offline.R.string.metadata_status_online)
                                : getString(com.dalteno.ringtoneislamicmp3offline.R.string.metadata_status_offline);
                        String currentListenersText = getString(com.dalteno.ringtoneislamicmp3offline.R.string.metadata_current_listeners,
                                trackMetadata.currentListeners, trackMetadata.uniqueListeners);
                        String peakListenersText = getString(com.dalteno.ringtoneislamicmp3offline.R.string.metadata_peak_listeners, trackMetadata.peakListeners);
                        String maxListenersText = getString(com.dalteno.ringtoneislamicmp3offline.R.string.metadata_max_listeners, trackMetadata.maxListeners);
                        String bitrateText = getString(com.dalteno.ringtoneislamicmp3offline.R.string.metadata_bitrate, trackMetadata.bitrate);
                        trackInfoShoutcast = statusText + newLine + currentListenersText + newLine +
                                peakListenersText + newLine + maxListenersText + newLine + bitrateText;
                    }
                    else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so those sections stay
                    // hidden in dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

	/**
	 * Sets the playlist's current index even without a service. When the adapter has an item there
	 * and a service exists, gives the service this playlist and sends a play intent carrying the
	 * index. Nulling trackTitleView makes the next updateSeekBar reload the title; the service is
	 * bound here if not bound yet.
	 */
	private void playTrackAt(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setAutoPlay(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, Audio205773.this, audioService.getClass());
				intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.TRACK_INDEX", position);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * The stored PLAYLIST_MODE wins, with SEQUENTIAL as the default; valueOf throws
	 * IllegalArgumentException on an unknown stored name. The playlist, the service and finally
	 * SEQUENTIAL are consulted only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShufflePref() {
		Playlist.ShuffleMode playlistMode = null;
		final SharedPreferences preferences = getSharedPreferences("com.dalteno.ringtoneislamicmp3offline.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			final String playlistModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(playlistModeName);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			}
			else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Applies the mode to this playlist and to the service's, persists it and shows the message.
	 * When shuffling, the service list is reshuffled only if this playlist is null or hasSameOrder
	 * reports a different order.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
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
				if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		final SharedPreferences preferences = getSharedPreferences("com.dalteno.ringtoneislamicmp3offline.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE tints the icon with the normal colour to show it on; SEQUENTIAL and anything else
	 * restore the shuffle icon in the accent colour to show it off.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton indicator = (ImageButton) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(com.dalteno.ringtoneislamicmp3offline.R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(com.dalteno.ringtoneislamicmp3offline.R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	/**
	 * Same lookup order as getShufflePref, for REPEAT_MODE with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatModePref() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences preferences = getSharedPreferences("com.dalteno.ringtoneislamicmp3offline.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			final String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Sets the service through setRepeatMode but the playlist field directly, then persists the
	 * mode and shows the message.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		final SharedPreferences preferences = getSharedPreferences("com.dalteno.ringtoneislamicmp3offline.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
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
     * OFF shows the repeat icon in accent, ONE_TRACK the repeat-one icon in normal, and ALL_TRACKS
     * the repeat icon in normal.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView indicator = (ImageView) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(com.dalteno.ringtoneislamicmp3offline.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(com.dalteno.ringtoneislamicmp3offline.R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(com.dalteno.ringtoneislamicmp3offline.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, com.dalteno.ringtoneislamicmp3offline.R.attr.colorPrimary));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(com.dalteno.ringtoneislamicmp3offline.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	/**
	 * Parks an empty playlist carrying the fixed id and the stored modes in the manager, then asks
	 * the manager to expand the track resource arrays into Audio205773_playlist.json and save it.
	 * The answer arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh spinner stays
	 * until then.
	 */
	private void expandPlaylist() {
		final Intent serviceIntent = new Intent("com.dalteno.ringtoneislamicmp3offline.Audio205773.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio205773_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio205773/playlist_681796_245788_205773";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShufflePref();
		builder.repeatMode = getRepeatModePref();
		builder.ownerName = getClass().getName();
		final Playlist defaultPlaylist = builder.build();
		Audio205773_PlaylistManager.setCurrentPlaylist(defaultPlaylist);
		serviceIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILES_RES_ID", com.dalteno.ringtoneislamicmp3offline.R.array.Audio205773_track_files);
		serviceIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.TITLES_RES_ID", com.dalteno.ringtoneislamicmp3offline.R.array.Audio205773_track_titles);
		serviceIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.dalteno.ringtoneislamicmp3offline.R.array.Audio205773_track_descriptions);
		serviceIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.dalteno.ringtoneislamicmp3offline.R.array.Audio205773_track_types);
		serviceIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME", "Audio205773_playlist.json");
		serviceIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

        showRefreshSpinner();
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
	 * PLAYLIST_LOADED installs the result and PLAYLIST_NOT_LOADED triggers expandPlaylist.
	 */
	private void startPlaylistLoad(final long maxAgeMilliSecs) {
		final Intent loadServiceIntent = new Intent("com.dalteno.ringtoneislamicmp3offline.Audio205773.PlaylistManager.action.LOAD", null, this, Audio205773_PlaylistManager.class);
		loadServiceIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME", "Audio205773_playlist.json");
		loadServiceIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(loadServiceIntent);
	}

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, then
     * scrolls to the saved listIndex. A pending refresh starts track 0 only if the service is
     * stopped, or paused on a different list, so a paused track of this list is not replaced.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this,
                        this, playlist, com.dalteno.ringtoneislamicmp3offline.R.layout.audio_list_row_audio205773);
                recyclerView.setAdapter(adapter);
            }
            else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

	/**
	 * Removes the spinner and also cancels a spinner requested before the menu existed.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Like expandPlaylist, hands the playlist over through setCurrentPlaylist before sending SAVE
	 * with the same file name.
	 */
	private void savePlaylist() {
		final Intent serviceIntent = new Intent("com.dalteno.ringtoneislamicmp3offline.Audio205773.PlaylistManager.action.SAVE", null, this, Audio205773_PlaylistManager.class);
		serviceIntent.putExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.FILENAME", "Audio205773_playlist.json");
		Audio205773_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Without a menu item yet, the request is remembered and onCreateOptionsMenu shows the spinner
	 * later.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, com.dalteno.ringtoneislamicmp3offline.R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

    /**
     * Evaluates to audio_event.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Title and type reported to the base activity for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.dalteno.ringtoneislamicmp3offline.R.string.Audio205773_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Walks the playlist in the background, reconciling cache entries with the files on disk and
	 * with playback, and returns true when any entry changed so onPostExecute redraws the list.
	 * The loop checks isCancelled on each step and stops early. Without a service only the on-disk
	 * check runs.
	 */
	final class MetadataCacheTask extends AsyncTask {

	    @Override
		protected final Object doInBackground(final Object... params) {
			boolean needUpdate = false;
			if ((playlist != null) && (cacheService != null)) {
				final boolean cacheEnabled = CachePrefs.isEnabled();
				final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (audioService != null) {
					// Playback states are assigned only when the service plays this list;
					// otherwise the current item is AudioItem.empty() instead of the service's
					// item.
					final boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentTrackItem = null;
					if (isPlayingCurrentPlaylist) {
						currentTrackItem = audioService.getCurrentItem();
					}
					else {
						currentTrackItem = AudioItem.empty();
					}
					for (int i = 0, n = playlist.size(); (i < n) && (!isCancelled()); ++i) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String fileName = item.uri;
							final boolean isCurrentTrack = item.isSameAs(currentTrackItem);
							if (cacheService.contains(fileName)) {
								final CacheItem cacheItem = cacheService.getItem(fileName);
								if (cacheItem.downloaded) {
									boolean cacheFileExists = false;
									// When caching is disabled or the name is empty,
									// cacheFileExists stays false, so every entry marked
									// downloaded is reset to not downloaded.
									if (cacheEnabled && (cacheService != null) && (fileName != null) && (fileName.length() > 0)) {
										final String cacheName = cacheService.getFilePath(fileName);
										cacheFileExists = new File(cacheName).exists();
									}
									if (!cacheFileExists) {
										cacheService.setDownloaded(fileName, false);
										needUpdate = true;
									}
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Auto-download starts queued items that are downloadable and not
								// live, with both download flags false.
								if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable()) {
										if (!item.type.isLive()) {
											cacheService.download(item.uri, false, false);
										}
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									// A PLAYING or STREAMING mark on any track other than the
									// service's current one is stale and becomes STOPPED. For
									// example, with the service on item 1, an item 0 still marked
									// PLAYING is reset.
									if (!isPlayingCurrentPlaylist || !isCurrentTrack) {
										cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
										needUpdate = true;
									}
								}
							}
							// The current track's state is written on every pass while playing or
							// paused, so needUpdate is true then even if nothing changed.
							if (isPlayingCurrentPlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
										needUpdate = true;
									}
									else {
										cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
										needUpdate = true;
									}
								}
								else if (audioService.isPaused()) {
									cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
									needUpdate = true;
								}
							}
						}
					}
				}
				else {
					for (int i = 0, n = playlist.size(); (i < n) && (!isCancelled()); ++i) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String fileName = item.uri;
							if (cacheService.contains(fileName)) {
								final CacheItem cacheItem = cacheService.getItem(fileName);
								if (cacheItem.downloaded) {
									boolean cacheFileExists = false;
									if (cacheEnabled && (cacheService != null) && (fileName != null) && (fileName.length() > 0)) {
										final String cacheName = cacheService.getFilePath(fileName);
										cacheFileExists = new File(cacheName).exists();
									}
									if (!cacheFileExists) {
										cacheService.setDownloaded(fileName, false);
										needUpdate = true;
									}
								}
							}
						}
					}
				}
			}
			return needUpdate;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// A cancelled task or a false result leaves the list as it is.
			final Boolean updated = (Boolean) result;
			if (!isCancelled() && updated) {
				if (recyclerView != null) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Looks the seek bar up again on each call, since onStop drops it. It is enabled only while
	 * the service plays this list; it then gets the duration as maximum, the position and both
	 * time texts, starts the one-second progress loop when playing, and gets a listener that seeks
	 * the service.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTitle());
					}
					final int position = audioService.getPosition();
					// -1 from getPosition or getDuration means unknown, and both show 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// setProgress from the updater also calls this listener, so only user
						// changes seek; the time text follows the thumb even when another list is
						// playing.
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {}
				});
                updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

    /**
     * Play hands this playlist to the service and starts it at the current index; pause and stop
     * forward the service's own actions. Previous and next go to the service when it plays this
     * list, otherwise they move the local index and redraw the rows. Shuffle toggles SEQUENTIAL
     * and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == com.dalteno.ringtoneislamicmp3offline.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the index is 0; a current index of -1 is passed on
                    // unchanged.
                    final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == com.dalteno.ringtoneislamicmp3offline.R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == com.dalteno.ringtoneislamicmp3offline.R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == com.dalteno.ringtoneislamicmp3offline.R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, com.dalteno.ringtoneislamicmp3offline.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.dalteno.ringtoneislamicmp3offline.R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, com.dalteno.ringtoneislamicmp3offline.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.dalteno.ringtoneislamicmp3offline.R.id.indicator_shuffle) {
                if (getShufflePref() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.dalteno.ringtoneislamicmp3offline.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.dalteno.ringtoneislamicmp3offline.R.string.audio_shuffle_is_off));
                }
            }
            else if (id == com.dalteno.ringtoneislamicmp3offline.R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatModePref();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.dalteno.ringtoneislamicmp3offline.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.dalteno.ringtoneislamicmp3offline.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.dalteno.ringtoneislamicmp3offline.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

	/**
	 * Parent activity class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.dalteno.ringtoneislamicmp3offline.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared helper with the material style name.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Request 50 returns from the write-settings screen. The result code is not consulted;
	 * canWriteSettings is checked again, and if granted the stored code and track continue to the
	 * storage step, otherwise the pending pair is cleared. Every result still reaches super.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) && (pendingTrackPosition != -1)) {
					requestRingtoneWritePermission(pendingPermissionRequest, pendingTrackPosition);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Saves dialog and track info state, the refresh and spinner flags, the status text and the
	 * pending permission pair; onCreate reads them back under the same keys, including the
	 * LastBad7Html spelling. The scroll offset is read live from the dialog's scroll view only
	 * while dialog 2 is showing.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedState) {
		super.onSaveInstanceState(savedState);
		if (gettingTrackItem != null) {
			savedState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
		savedState.putInt("PendingRequestCode", pendingPermissionRequest);
		savedState.putInt("PendingTrack", pendingTrackPosition);
	}

	/**
	 * Marks that the activity is being kept across a configuration change, until the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * Inflates the controls, wires the buttons to onClick, restores saved state, sets up the list,
	 * then chooses how the playlist arrives. If the manager is idle, an expandable list is loaded
	 * asynchronously while a fixed list is built from resources and shown at once. If the manager
	 * is busy, only the flags are recomputed on a fresh start and the spinner shows while it
	 * expands.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(com.dalteno.ringtoneislamicmp3offline.R.string.Audio205773_activity_title);

        ViewStub stub = (ViewStub)findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(com.dalteno.ringtoneislamicmp3offline.R.layout.music_controls);
            // NO_ID keeps the id the inflated root has in its layout instead of overwriting it
            // with the stub's inflated id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) { //Layout N/A
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        boolean isShowingTrackInfo = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Sets the field and the local together; the local also decides the load age further
            // down.
            isShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restored title text is written to the view straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		    pendingPermissionRequest = savedInstanceState.getInt("PendingRequestCode", -1);
		    pendingTrackPosition = savedInstanceState.getInt("PendingTrack", -1);
        }

        recyclerView = (RecyclerView) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.recycler);
        // The list's own size does not depend on item content, which lets RecyclerView skip
        // relayout of itself when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitleRes == -1) {
            fallbackTitleRes = ThemeUtils.getFallbackTitleRes(this);
        }

        pendingRefresh = false;
        // A load or expansion already running, for example one started before recreation, is left
        // to finish; its broadcast installs the playlist.
        if (!Audio205773_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.dalteno.ringtoneislamicmp3offline.R.array.Audio205773_track_types, com.dalteno.ringtoneislamicmp3offline.R.array.Audio205773_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day, 86,400,000 ms, lets a recently saved playlist be reused; a visible or
                // pending track info dialog forces 0 instead.
                long maxAgeMilliSecs = DateUtils.DAY_IN_MILLIS;
                if (isShowingTrackInfo || gettingTrackInfo) {
                    maxAgeMilliSecs = 0;
                }
                startPlaylistLoad(maxAgeMilliSecs);
            }
            else {
                // Fixed lists are built synchronously from the four resource arrays, with the same
                // id the expanded list uses.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.id = "Audio205773/playlist_681796_245788_205773";
                builder = builder.fromResources(this,
                        com.dalteno.ringtoneislamicmp3offline.R.array.Audio205773_track_files,
                        com.dalteno.ringtoneislamicmp3offline.R.array.Audio205773_track_titles,
                        com.dalteno.ringtoneislamicmp3offline.R.array.Audio205773_track_descriptions,
                        com.dalteno.ringtoneislamicmp3offline.R.array.Audio205773_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShufflePref();
                builder.repeatMode = getRepeatModePref();
                builder.ownerName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.dalteno.ringtoneislamicmp3offline.R.array.Audio205773_track_types, com.dalteno.ringtoneislamicmp3offline.R.array.Audio205773_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio205773_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 derives colours from the toolbar theme until onToolbarSwatchReady supplies a title
        // colour.
        applyToolbarColors(-1);
    }

	/**
	 * Stops the blinker, cancels a running track info fetch with interruption, and drops the item
	 * and service references; unbinding has already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		headerBlinker.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
	}

	/**
	 * Reads the player type, binds the playback service once with a START intent, and registers
	 * the service, ringtone and playlist receivers, each only if not already registered.
	 * updateSeekBar runs with whatever service reference survives from before; the connection
	 * callback runs it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && (!serviceBindRequested)) {
			serviceBindRequested = true;
			// BIND_AUTO_CREATE creates the service if it is not running; binding alone does not
			// deliver the intent to onStartCommand.
			Intent intent = new Intent("com.dalteno.ringtoneislamicmp3offline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dalteno.ringtoneislamicmp3offline.broadcast.STATE_CHANGED");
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
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dalteno.ringtoneislamicmp3offline.Audio205773.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalteno.ringtoneislamicmp3offline.Audio205773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalteno.ringtoneislamicmp3offline.Audio205773.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalteno.ringtoneislamicmp3offline.Audio205773.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalteno.ringtoneislamicmp3offline.Audio205773.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the scroll position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

	/**
	 * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
	 * metadata task, unbinds, unregisters the three receivers and drops cached views so they are
	 * looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio205773_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		// Also unbinds when a bind was only requested, so a connection still pending from onStart
		// is released.
		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

	/**
	 * For expandable lists only: refreshes the ad and, depending on the manager's last status,
	 * expands again after EXPANDED or reloads with a one-day maximum age after SAVED; other
	 * statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus playlistStatus = Audio205773_PlaylistManager.getStatus(Audio205773.this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * -1 means no background colour; the title colour, possibly -1, goes to applyToolbarColors
	 * either way.
	 */
	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int titleTextColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			final LinearLayout controls = (LinearLayout) findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies the layout resource for this screen.
	 */
	@Override
	protected void setContentView() {
		setContentView(com.dalteno.ringtoneislamicmp3offline.R.layout.audio_main);
	}

	/**
	 * Share is kept as an always-visible action with its icon, or removed; refresh is kept only
	 * when needRefreshAction is set, and a spinner requested earlier is shown once the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.dalteno.ringtoneislamicmp3offline.R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(com.dalteno.ringtoneislamicmp3offline.R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(com.dalteno.ringtoneislamicmp3offline.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(com.dalteno.ringtoneislamicmp3offline.R.id.share);
		}
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.dalteno.ringtoneislamicmp3offline.R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.dalteno.ringtoneislamicmp3offline.R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu radio items matching the stored shuffle and repeat preferences; any mode
	 * other than SEQUENTIAL counts as shuffle on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleSubMenu = menu.findItem(com.dalteno.ringtoneislamicmp3offline.R.id.shuffle_mode);
		if (shuffleSubMenu != null) {
			SubMenu subMenu = shuffleSubMenu.getSubMenu();
			if (subMenu != null) {
				int shuffleModeOn = Audio205773.this.getShufflePref() != Playlist.ShuffleMode.SEQUENTIAL ? 1 : 0;
				MenuItem shuffleModeItem = subMenu.findItem(shuffleModeOn != 0 ? com.dalteno.ringtoneislamicmp3offline.R.id.shuffle_mode_on
						: com.dalteno.ringtoneislamicmp3offline.R.id.shuffle_mode_off);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatSubMenu = menu.findItem(com.dalteno.ringtoneislamicmp3offline.R.id.repeat_mode);
		if (repeatSubMenu != null) {
			final SubMenu subMenu = repeatSubMenu.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatModePref();
				int repeatModeId;
				switch (repeatMode) {
					case OFF:
						repeatModeId = com.dalteno.ringtoneislamicmp3offline.R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeId = com.dalteno.ringtoneislamicmp3offline.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = com.dalteno.ringtoneislamicmp3offline.R.id.repeat_mode_all;
						break;
					default:
						repeatModeId = com.dalteno.ringtoneislamicmp3offline.R.id.repeat_mode_off;
						break;
				}
				final MenuItem repeatModeItem = subMenu.findItem(repeatModeId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stop forwards the service's stop action; refresh saves scroll state and expands the playlist
	 * again; share builds text from the playing track or the local current item;
	 * goto_current_track only shows the no-current-track toast. Shuffle items return false so
	 * super also sees them; repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
            case com.dalteno.ringtoneislamicmp3offline.R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case com.dalteno.ringtoneislamicmp3offline.R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

			    handled = true;
				break;
			case com.dalteno.ringtoneislamicmp3offline.R.id.share:
				String message = "";
				// With a track in the service, the text is its title, unless that equals the
				// no_track string, plus the uri for remote items. Otherwise the local current item
				// is described, and empty text falls back to the app's display name.
				if ((audioService != null) && audioService.hasTrack()) {
					final String titleText = audioService.getTitle();
					if ((titleText != null) && (titleText.length() > 0)
							&& !titleText.equals(getString(com.dalteno.ringtoneislamicmp3offline.R.string.no_track))) {
						message = getString(com.dalteno.ringtoneislamicmp3offline.R.string.listening_to, titleText);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					final AudioItem currentItem = playlist.getCurrentItem();
					message = describeItem(currentItem);
				}
				if (message.length() == 0) {
					message = getString(com.dalteno.ringtoneislamicmp3offline.R.string.listening_to,
							ThemeUtils.getDisplayName(Audio205773.this, fallbackTitleRes));
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);

				handled = true;
				break;
            case com.dalteno.ringtoneislamicmp3offline.R.id.goto_current_track:
                Toast.makeText(this, com.dalteno.ringtoneislamicmp3offline.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
			case com.dalteno.ringtoneislamicmp3offline.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case com.dalteno.ringtoneislamicmp3offline.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case com.dalteno.ringtoneislamicmp3offline.R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case com.dalteno.ringtoneislamicmp3offline.R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case com.dalteno.ringtoneislamicmp3offline.R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Managed dialogs: 2 shows the track info layout and clears showingTrackInfo on OK or cancel;
	 * 3 is an indeterminate progress dialog whose cancel aborts the fetch. removeDialog(3)
	 * discards it so the next showDialog builds a fresh one. Other ids go to super.
	 */
	@Override
    protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
                final View layout = inflater.inflate(com.dalteno.ringtoneislamicmp3offline.R.layout.audio_track_info, null);
                trackInfoView = layout;
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.dalteno.ringtoneislamicmp3offline.R.string.audio_context_menu_track_info).setView(layout);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.dalteno.ringtoneislamicmp3offline.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancel acts only while a task is running; with none, the dialog is just
                        // dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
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
	 * Runs on every showDialog. For 2 it fills each section, hiding heading, divider and text when
	 * the string is empty. For 3 it starts the fetch for gettingTrackItem: live items fetch stream
	 * metadata unless the uri equals lastBadHtml, other items go to AssetInfoTask or
	 * FileTrackInfoTask. Results return through the listeners to showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				final TextView titleText = (TextView) trackInfoView.findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(com.dalteno.ringtoneislamicmp3offline.R.string.track_has_no_title));
					}
				}
				final View artistHeading = trackInfoView.findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
				}
				else {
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
				final View albumHeading = trackInfoView.findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = trackInfoView.findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
				}
				else {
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
				final View shoutcastHeading = trackInfoView.findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
				}
				else {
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
				final View descriptionHeading = trackInfoView.findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.dalteno.ringtoneislamicmp3offline.R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll applies after the description has been
							// laid out.
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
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
		}
		else if (id == 3) {
			final AudioItem track = gettingTrackItem;
			if (track != null) {
				if (track.type.isLive()) {
					if (isNewBadHtml(track.uri)) {
						gettingTrackItem = track;
						final Audio205773MetadataListener metadataListener = new Audio205773MetadataListener(this, track);
						trackInfoTask = new MetadataFetchTask(metadataListener);
						((MetadataFetchTask) trackInfoTask).execute(new String[] { track.uri });
					}
					else {
						// A uri equal to lastBadHtml skips the fetch and shows the item with empty
						// metadata.
						showTrackInfo(track, TrackMetadata.empty());
					}
				}
				else {
					gettingTrackItem = track;
					final Audio205773TrackInfoListener trackInfoListener = new Audio205773TrackInfoListener(this, track);
					if (track.isAsset()) {
						trackInfoTask = new AssetInfoTask(trackInfoListener);
						try {
							// Assets are opened relative to the playlist folder when one is set;
							// for folder f and uri a.mp3 the name becomes f/a.mp3.
							final String assetFolder = (playlist != null) ? playlist.folder : null;
							String fileName = track.uri;
							if ((assetFolder != null) && (!"".equals(assetFolder))) {
								fileName = assetFolder + "/" + fileName;
							}
							// openFd throws for compressed assets as well as missing ones; the
							// catch then posts basic track info instead.
							final AssetFileDescriptor fd = getAssets().openFd(fileName);
							((AssetInfoTask) trackInfoTask).execute(new AssetFileDescriptor[] { fd });
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio205773BasicTrackInfo(this, track));
							}
						}
					}
					else {
						trackInfoTask = new FileTrackInfoTask(trackInfoListener);
						((FileTrackInfoTask) trackInfoTask).execute(new String[] { track.uri });
					}
				}
			}
			else if (handler != null) {
				handler.post(new Audio205773TrackInfoUnavailable(this));
			}
		}
	}

    /**
     * Menu item ids carry the list position and group ids select the action that
     * onContextItemSelected decodes: 6 track info, 1 ringtone (only on devices with a phone), 2
     * notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, com.dalteno.ringtoneislamicmp3offline.R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(com.dalteno.ringtoneislamicmp3offline.R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasCellularPhone()) {
                menu.add(1, position, 0, com.dalteno.ringtoneislamicmp3offline.R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, com.dalteno.ringtoneislamicmp3offline.R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, com.dalteno.ringtoneislamicmp3offline.R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, com.dalteno.ringtoneislamicmp3offline.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the list position and the group id the action. Groups 1 to 3 start the sound
     * permission chain, 4 shares, 6 opens track info, 11 and 12 download with and without
     * autoplay, 13 cancels a download, 14 and 15 play, 16 to 18 pause, stop or restart the current
     * track, and 19 deletes the cached file. Unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;
        final int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    // Without write-settings access the system screen comes first; either way the
                    // storage step follows. The group counts as handled even when the option is
                    // off.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestRingtoneWritePermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestRingtoneWritePermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestRingtoneWritePermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (showShareOption) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareMessage = describeItem(audioItem);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(com.dalteno.ringtoneislamicmp3offline.R.string.listening_to, ThemeUtils.getDisplayName(this,
                                            fallbackTitleRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            }
                            else {
                                Toast.makeText(this, com.dalteno.ringtoneislamicmp3offline.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, com.dalteno.ringtoneislamicmp3offline.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            gettingTrackItem = audioItem;
                            // onPrepareDialog for dialog 3 starts the fetch for this item.
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLive()) {
                                    if (cacheService != null) {
                                        // The third argument matches the AUTOPLAY extra of the
                                        // intent used when the cache service is not bound: true
                                        // here, false for group 12.
                                        cacheService.download(audioItem.uri, false, true);
                                    }
                                    else {
                                        final String fromFileName = audioItem.uri;
                                        final Intent intent = new Intent("com.dalteno.ringtoneislamicmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.FROM_URI", fromFileName);
                                        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (track.isDownloadable()) {
                                if (!track.type.isLive()) {
                                    if (cacheService != null) {
                                        cacheService.download(track.uri, false, false);
                                    }
                                    else {
                                        final String fromFileName = track.uri;
                                        final Intent intent = new Intent("com.dalteno.ringtoneislamicmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.FROM_URI", fromFileName);
                                        intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        final AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    playTrackAt(position);
                    handled = true;
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentItem = false;
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        // Only the track currently playing from this list is paused; other rows do
                        // nothing.
                        if (playlist.isSameAs(servicePlaylist) && playlist.isCurrent(position)) {
                            isCurrentItem = true;
                        }
                        if (isCurrentItem) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            final Intent playIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentItem = false;
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist) && playlist.isCurrent(position)) {
                            isCurrentItem = true;
                        }
                        if (isCurrentItem) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            final Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentItem = false;
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        boolean needRefresh = false;
                        if (playlist.isSameAs(servicePlaylist) && playlist.isCurrent(position)) {
                            isCurrentItem = true;
                        }
                        if (isCurrentItem) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            // The current track restarts from 0; for any track, a bound cache
                            // service has its version reset to 0 and the rows are redrawn.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                final String fileName = playlist.getTrackUri(position);
                                cacheService.setVersion(fileName, 0);
                            }
                            needRefresh = true;
                        }
                        else if (cacheService != null) {
                            final String fileName = playlist.getTrackUri(position);
                            cacheService.setVersion(fileName, 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                final String itemUri = audioItem.uri;
                                final Intent intent = new Intent("com.dalteno.ringtoneislamicmp3offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalteno.ringtoneislamicmp3offline.extra.FROM_URI", itemUri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

	/**
	 * Codes 1 to 3 continue with the stored track when the first result is granted; empty results
	 * do nothing. Other codes go to super. The pending pair is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackPosition = -1;
	}

    /**
     * Installs playlists the manager broadcasts. LOADED and EXPANDED both adopt the manager's
     * current playlist, apply the stored modes, sync it with the service and rebuild the list;
     * LOADED also saves it and refreshes the seek bar and blinker, EXPANDED hides the spinner.
     * NOT_LOADED falls back to expanding, and an ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent broadcastIntent) {
			final String action = broadcastIntent.getAction();
			if ("com.dalteno.ringtoneislamicmp3offline.Audio205773.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the field is replaced: the service counts as using this screen's
				// list when it has none or holds the same list as the old field.
				boolean isActivePlaylist = false;
				if (audioService != null) {
					final Playlist activeServicePlaylist = audioService.getPlaylist();
					if (activeServicePlaylist == null) {
						isActivePlaylist = true;
					}
					else {
						if (activeServicePlaylist.isSameAs(playlist)) {
							isActivePlaylist = true;
						}
					}
				}

				// Stored preferences override whatever modes the loaded file carried.
				final Playlist.RepeatMode repeatMode = getRepeatModePref();
				final Playlist.ShuffleMode playlistMode = getShufflePref();
				final Playlist loadedPlaylist = Audio205773_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncLoadedPlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShufflePref());
					updateRepeatIndicator(getRepeatModePref());
					savePlaylist();
					// Handed over again after syncLoadedPlaylist, with the error count reset.
					if (isActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateSeekBar();
					if (audioService != null) {
						if ((audioService != null)
								&& isPlayingCurrentPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (headerBlinker != null) {
									headerBlinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.dalteno.ringtoneislamicmp3offline.Audio205773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.dalteno.ringtoneislamicmp3offline.Audio205773.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isActivePlaylist = false;
				if (audioService != null) {
					final Playlist activeServicePlaylist = audioService.getPlaylist();
					if (activeServicePlaylist == null) {
						isActivePlaylist = true;
					}
					else {
						if (activeServicePlaylist.isSameAs(playlist)) {
							isActivePlaylist = true;
						}
					}
				}
				final Playlist.RepeatMode repeatMode = getRepeatModePref();
				final Playlist.ShuffleMode playlistMode = getShufflePref();
				final Playlist loadedPlaylist = Audio205773_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncLoadedPlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShufflePref());
					updateRepeatIndicator(getRepeatModePref());
					if (isActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				hideRefreshSpinner();
			}
			else if ("com.dalteno.ringtoneislamicmp3offline.Audio205773.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dalteno.ringtoneislamicmp3offline.Audio205773.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = broadcastIntent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException on an unknown status name.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Makes the service adopt the loaded playlist without losing its place. If the service
         * holds a list that neither matches nor is the same list, nothing changes. Otherwise the
         * current index is kept when it still points at the service's current item, else that item
         * is searched in the loaded list by item, then by uri; the service's state is copied and
         * the list handed over.
         */
        private void syncLoadedPlaylist(final Playlist loadedPlaylist) {
            if ((audioService != null) && (loadedPlaylist != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.checkConsistency();
                    if (!servicePlaylist.matches(playlist)) {
                        if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                            return;
                        }
                        int currentTrack = -1;
                        currentTrack = servicePlaylist.getCurrentIndex();
                        // Example: the service list is at index 4 but the item there is not the
                        // one playing; if the playing item is found at 2 in the loaded list, 2
                        // becomes current. An index is set only if isValidIndex accepts it, so a
                        // failed search leaves the loaded index as it was.
                        if ((currentTrack == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (serviceItem != null) {
                                currentTrack = loadedPlaylist.indexOf(serviceItem);
                                if (currentTrack == -1) {
                                    currentTrack = loadedPlaylist.indexOfUri(serviceItem.uri);
                                }
                            }
                            else {
                                currentTrack = -1;
                            }
                        }
                        if (loadedPlaylist.isValidIndex(currentTrack)) {
                            loadedPlaylist.setCurrentIndex(currentTrack);
                        }
                    }
                    loadedPlaylist.playerState = audioService.getState();
                }
                // A service without a playlist receives the loaded list unchanged, with no index
                // or state copied.
                audioService.setPlaylist(loadedPlaylist);
                audioService.errorCount = 0;
            }
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		 @Override
         public void onReceive(final Context context, final Intent intent) {
		 }
	}

	/**
	 * Applies service broadcasts to the controls, but only while the service plays this screen's
	 * list. STATE_CHANGED updates title, buttons, seek bar and blinker for the new state and
	 * redraws the rows; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the
	 * title; ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.dalteno.ringtoneislamicmp3offline.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.extra.STATE");
					intent.getIntExtra("com.dalteno.ringtoneislamicmp3offline.extra.PLAYER_TYPE", 0);
					// valueOf throws IllegalArgumentException on an unknown name and
					// NullPointerException when the extra is missing.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
                        // Preparing shows the service title and the pause button, resets the time
                        // to 0:00 and stops blinking with the time visible.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (headerBlinker != null) {
                                if (currentTimeView != null) {
                                    headerBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (headerBlinker != null) {
                                if (currentTimeView != null) {
                                    headerBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused keeps the position on screen and starts blinking the time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (headerBlinker != null) {
                                headerBlinker.start();
                            }
                            break;
                        // Stopped rewinds the display, shows play and clears the title unless it
                        // already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(
                                        com.dalteno.ringtoneislamicmp3offline.R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (headerBlinker != null) {
                                if (currentTimeView != null) {
                                    headerBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(com.dalteno.ringtoneislamicmp3offline.R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.dalteno.ringtoneislamicmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0.
                        final int position = intent.getIntExtra("com.dalteno.ringtoneislamicmp3offline.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                }
                else if ("com.dalteno.ringtoneislamicmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent
                            .getStringExtra("com.dalteno.ringtoneislamicmp3offline.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no_track string. Text arriving while the
                    // service is stopped is blanked, unless the title currently reads no_track or
                    // was never set, in which case the new text is shown.
                    if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(com.dalteno.ringtoneislamicmp3offline.R.string.no_track))) {
                                        nowPlayingText = "";
                                    }
                                }
                            }
                        }
                    }
                    else {
                        nowPlayingText = getString(com.dalteno.ringtoneislamicmp3offline.R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.dalteno.ringtoneislamicmp3offline.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.dalteno.ringtoneislamicmp3offline.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent
                            .getStringExtra("com.dalteno.ringtoneislamicmp3offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
