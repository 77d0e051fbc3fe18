/*
 * Android service that holds a map of audio cache entries keyed by source URI, drives their
 * download, deletion and load/save, and reports each outcome as a broadcast. Requests arrive
 * through onStartCommand actions or through the public methods reached via the binder from onBind.
 * Work is handed to FileDownloader, AudioCacheLoader and AudioCacheSaver with startService. Their
 * result broadcasts come back to three inner receivers registered in onCreate, which update entry
 * state and send this service's own broadcasts. Loading and saving share loadingFile, savingFile
 * and pendingFile: switching to a different cache file first saves the loaded one, and the pending
 * file loads only after the saver reports back.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheLoader by forwarding to the cache field, so callers can treat the service itself
 * as the cache while it adds broadcasting and background work around the map.
 */
public class AudioCacheService extends Service implements CacheLoader {
    public static final String ACTION_DOWNLOAD = "com.dalteno.ringtoneislamicmp3offline.AudioCache.action.DOWNLOAD";
    public static final String ACTION_SET_ITEM = "com.dalteno.ringtoneislamicmp3offline.AudioCache.action.SET_ITEM";
    public static final String ACTION_START = "com.dalteno.ringtoneislamicmp3offline.AudioCache.action.START";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.dalteno.ringtoneislamicmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "com.dalteno.ringtoneislamicmp3offline.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.dalteno.ringtoneislamicmp3offline.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.dalteno.ringtoneislamicmp3offline.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.dalteno.ringtoneislamicmp3offline.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED = "com.dalteno.ringtoneislamicmp3offline.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.dalteno.ringtoneislamicmp3offline.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_STATUS_CHANGE = "com.dalteno.ringtoneislamicmp3offline.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_ACCEPT_HEADER = "com.dalteno.ringtoneislamicmp3offline.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = "com.dalteno.ringtoneislamicmp3offline.extra.AUTOPLAY";
    public static final String EXTRA_AUDIO_CACHE = "com.dalteno.ringtoneislamicmp3offline.extra.AUDIO_CACHE";
    public static final String EXTRA_ERROR_MESSAGE = "com.dalteno.ringtoneislamicmp3offline.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.dalteno.ringtoneislamicmp3offline.extra.FILE";
    public static final String EXTRA_FILENAME = "com.dalteno.ringtoneislamicmp3offline.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.dalteno.ringtoneislamicmp3offline.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.dalteno.ringtoneislamicmp3offline.extra.OVERWRITE";
    public static final String EXTRA_STATUS = "com.dalteno.ringtoneislamicmp3offline.extra.STATUS";
    public static final String EXTRA_TO_PATH = "com.dalteno.ringtoneislamicmp3offline.extra.TO_PATH";
    public static final String ACTION_DELETE = "com.dalteno.ringtoneislamicmp3offline.AudioCache.action.DELETE";
    public static final String ACTION_LOAD_CACHE = "com.dalteno.ringtoneislamicmp3offline.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.dalteno.ringtoneislamicmp3offline.AudioCache.action.SAVE_CACHE";
    public static final String BROADCAST_DELETED = "com.dalteno.ringtoneislamicmp3offline.AudioCache.broadcast.DELETED";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalteno.ringtoneislamicmp3offline.extra.UNACCEPTABLE_MIME_TYPES";
    // Default cache file used when no filename is supplied
    private static final String CACHE_FILE_NAME = "com.dalteno.ringtoneislamicmp3offline_cache.dat";
    /**
     * Map this service delegates to; the loader receiver replaces it with a freshly loaded map and
     * onDestroy sets it to null, which is why every forwarding method checks for null first.
     */
    private CacheLoader cache;
    /**
     * Optional extra listener from setListener, called after each status broadcast by the listener
     * attached to the map.
     */
    private CacheLoader.StatusListener listener;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Filename of the load in flight, or empty when idle; loader broadcasts for any other filename
     * are ignored, and loadCache drops a repeat request for this same file.
     */
    private String loadingFile;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * Filename of the save in flight, or empty when idle; used the same way as loadingFile but for
     * AudioCacheSaver broadcasts.
     */
    private String savingFile;
    /**
     * File whose contents currently back cache; empty until the first LOADED broadcast, and
     * requestCache uses it to choose between loading directly and saving first.
     */
    private String loadedFile = "";
    /**
     * File to load once the save of loadedFile finishes; the saver receiver consumes it whether
     * the save succeeds, is cancelled or fails.
     */
    private String pendingFile = "";
    private final Handler handler;

    /**
     * Handles AudioCacheLoader results, acting only when the broadcast filename equals
     * loadingFile, so a result from a superseded load leaves the current state untouched.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent broadcast) {
            String action = broadcast.getAction();
            if ("com.dalteno.ringtoneislamicmp3offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = broadcast.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.loadedFile = filename;
                    // The loaded map replaces the whole cache, so the listener attached to the old
                    // map no longer fires; that is why a new listener is attached below, mirroring
                    // the one in onCreate.
                    AudioCacheService.this.cache = (AudioCacheMap) broadcast.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
                    if (filename.equals(AudioCacheService.this.pendingFile)) {
                        AudioCacheService.this.pendingFile = "";
                    }
                    AudioCacheService.this.cache.setListener(new CacheLoader.StatusListener() {
                        @Override
                        public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                            AudioCacheService.this.broadcastStatus(fromUri, status);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    Intent intent = new Intent();
                    intent.setAction(AudioCacheService.BROADCAST_LOADED);
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    AudioCacheService.this.sendBroadcast(intent);
                    // Load state is cleared only after BROADCAST_LOADED is sent, so loadingFile
                    // still names this file while receivers of that broadcast run in the same
                    // thread.
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.dalteno.ringtoneislamicmp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = broadcast.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    // On cancel the previous map and loadedFile stay as they were; only the load
                    // state is reset.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.dalteno.ringtoneislamicmp3offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = broadcast.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    // Loader errors are reported through the generic error broadcast, whose empty
                    // EXTRA_FILE names no item.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file named by savingFile; each of the three outcomes
     * ends the save and then starts any pending load, so a requested switch of cache file goes
     * ahead even if the save failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent broadcast) {
            String action = broadcast.getAction();
            if ("com.dalteno.ringtoneislamicmp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = broadcast.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    Intent intent = new Intent();
                    intent.setAction(AudioCacheService.BROADCAST_SAVED);
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    AudioCacheService.this.sendBroadcast(intent);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    // Example: loadedFile is "a.dat" and requestCache("b.dat") set pendingFile to
                    // "b.dat" and saved "a.dat"; when SAVED arrives for "a.dat",
                    // loadCache("b.dat") starts and pendingFile is cleared.
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.dalteno.ringtoneislamicmp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = broadcast.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.dalteno.ringtoneislamicmp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = broadcast.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into entry state changes and re-broadcasts; every branch
     * ignores URIs that are null, empty or absent from the current map, such as those queued
     * before a different cache file was loaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent broadcast) {
            String action = broadcast.getAction();
            if ("com.dalteno.ringtoneislamicmp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = broadcast.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                    String toPath = broadcast.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // DOWNLOADING only updates the status and forwards the target path; the
                    // downloaded flag is left as it is until DOWNLOADED arrives.
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    Intent intent = new Intent();
                    intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                    intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                    AudioCacheService.this.sendBroadcast(intent);
                }
            }
            if ("com.dalteno.ringtoneislamicmp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = broadcast.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                    String toPath = broadcast.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // Both the downloaded flag and the status are set, so isCached-style checks
                    // and status checks agree afterwards.
                    AudioCacheService.this.cache.setDownloaded(fromUri, true);
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // Autoplay travels from download() through FileDownloader and back here, so
                    // the receiver of BROADCAST_DOWNLOADED can decide whether to start playback.
                    boolean autoplay = broadcast.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    Intent intent = new Intent();
                    intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                    intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                    intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                    AudioCacheService.this.sendBroadcast(intent);
                }
            } else if ("com.dalteno.ringtoneislamicmp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = broadcast.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.dalteno.ringtoneislamicmp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = broadcast.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    // A downloader message is forwarded with the item's URI in EXTRA_FILE; without
                    // a message the generic error with an empty EXTRA_FILE is sent instead.
                    String message = broadcast.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        Intent intent = new Intent();
                        intent.setAction(AudioCacheService.BROADCAST_ERROR);
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
                        intent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
                        AudioCacheService.this.sendBroadcast(intent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Starts with an empty map so the forwarding methods work even before any cache file is
     * loaded.
     */
    public AudioCacheService() {
        this.cache = new AudioCacheMap();
        this.handler = new Handler();
    }

    /**
     * Returns true once the preconditions pass (map present, non-empty URI, caching enabled, entry
     * cached), even when the path is empty or the later deletion fails; the real outcome arrives
     * asynchronously as BROADCAST_DELETED or BROADCAST_ERROR. Returns false otherwise and changes
     * nothing.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0 && CachePrefs.isEnabled() && this.cache.isCached(fromUri)) {
            final String filePath = this.cache.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    // Deletion runs in FileDeleteTask with the path as its argument; the callback
                    // either resets the entry to not downloaded and READY and broadcasts DELETED
                    // with the path, or broadcasts an error naming the URI.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean deleted) {
                            if (deleted) {
                                AudioCacheService.this.cache.setDownloaded(fromUri, false);
                                AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                Intent intent = new Intent();
                                intent.setAction(BROADCAST_DELETED);
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.putExtra(EXTRA_FROM_URI, fromUri);
                                intent.putExtra(EXTRA_TO_PATH, filePath);
                                AudioCacheService.this.sendBroadcast(intent);
                                return;
                            }
                            // The error text comes from the unable_to_delete_file string resource
                            // with the file path filled in.
                            String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath);
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_ERROR);
                            intent.addCategory("android.intent.category.DEFAULT");
                            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
                            intent.putExtra(EXTRA_FILE, fromUri);
                            AudioCacheService.this.sendBroadcast(intent);
                        }
                    }).execute(filePath);
                } else {
                    // When the file is already gone the entry is reset at once and no broadcast is
                    // sent.
                    this.cache.setDownloaded(fromUri, false);
                    this.cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns false for a null or empty URI, a missing map, or caching disabled; true when the
     * file is already present or a download was started. The cached check comes before the enabled
     * check, so an existing cached file is reported even while caching is disabled.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        if (this.cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // With overwrite false, a cached entry whose file still exists is marked READY and
        // announced as ALREADY_IN_CACHE; if the file has vanished, the code falls through and
        // downloads again to a newly created path.
        if (!overwrite && this.cache.isCached(fromUri)) {
            String toPath = this.cache.getFilePath(fromUri);
            if (new File(toPath).exists()) {
                this.cache.setStatus(fromUri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, toPath);
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        if (!CachePrefs.isEnabled()) {
            return false;
        }
        // Order matters: the entry is QUEUED and given a fresh path from createFilePath before the
        // downloader starts, so the path put in EXTRA_TO_PATH is the one stored in the map.
        this.cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        new File(this.cache.getCacheDirPath()).mkdirs();
        this.cache.setFilePath(fromUri, this.cache.createFilePath(fromUri));
        Intent intentDownload = new Intent(this, FileDownloader.class);
        intentDownload.putExtra(EXTRA_FROM_URI, fromUri);
        intentDownload.putExtra(EXTRA_TO_PATH, this.cache.getFilePath(fromUri));
        intentDownload.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intentDownload.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The overwrite argument only affects the cache check above; FileDownloader always
        // receives false here.
        intentDownload.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptable_mime_types = new ArrayList<>();
        unacceptable_mime_types.add("text/html");
        intentDownload.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable_mime_types);
        startService(intentDownload);
        return true;
    }

    /**
     * Generic failure broadcast; the empty EXTRA_FILE means no specific item is named.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * Sent by the listener attached to the map; the status travels as the enum constant name, so
     * receivers must map it back with valueOf.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(intent);
    }

    /**
     * Ignores a null or empty filename, a missing map, or a file that is already being saved.
     * Otherwise the whole map goes to AudioCacheSaver as a parcelable extra and the save state is
     * set before the service starts, so the saver receiver can match its result.
     */
    private void saveCache(String filename) {
        if (filename != null) {
            if (filename.length() > 0 && this.cache != null) {
                if (filename.equals(this.savingFile)) {
                    return;
                }
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The cast requires cache to be an AudioCacheMap, which holds for both the
                // constructor's map and the loader's map.
                intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) this.cache);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.saving = true;
                this.savingFile = filename;
                startService(intent);
            }
        }
    }

    @Override
    public final void setFilePath(String fromUri, String filename) {
        if (this.cache != null) {
            this.cache.setFilePath(fromUri, filename);
        }
    }

    @Override
    public final void setListener(CacheLoader.StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setVersion(String fromUri, int date) {
        if (this.cache != null) {
            this.cache.setVersion(fromUri, date);
        }
    }

    @Override
    public final void setItem(String fromUri, int date, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setItem(fromUri, date, status);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean isDownloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(fromUri, isDownloaded);
        }
    }

    /**
     * Ignores null or empty names and a repeat of the load already in flight; it does not check
     * whether a save is running, so switching files should go through requestCache, which saves
     * first.
     */
    final void loadCache(String filename) {
        if (filename != null) {
            if (filename.length() > 0 && this.cache != null) {
                if (filename.equals(this.loadingFile)) {
                    return;
                }
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.loading = true;
                this.loadingFile = filename;
                startService(intent);
                // Clears pendingFile when it names the file now loading, so the saver receiver
                // won't start the same load a second time.
                if (filename.equals(this.pendingFile)) {
                    this.pendingFile = "";
                }
            }
        }
    }

    /**
     * The filename must not be null, since its length is read first; an empty name is ignored.
     * With nothing loaded it loads directly; with another file loaded it records this one as
     * pending and saves the loaded one; with the same file loaded it just clears any pending
     * request.
     */
    public final void requestCache(String filename) {
        if (filename.length() > 0) {
            if (this.loadedFile == null || this.loadedFile.length() == 0) {
                loadCache(filename);
            } else if (!filename.equals(this.loadedFile)) {
                this.pendingFile = filename;
                saveCache(this.loadedFile);
            } else {
                this.pendingFile = "";
            }
        }
    }

    /**
     * Used by both the loader and saver receivers, so EXTRA_FILENAME tells listeners which cache
     * file was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String key) {
        boolean contains = false;
        if (this.cache != null) {
            contains = this.cache.contains(key);
        }
        return contains;
    }

    @Override
    public final boolean isCached(String key) {
        boolean isCached = false;
        if (this.cache != null) {
            isCached = this.cache.isCached(key);
        }
        return isCached;
    }

    /**
     * Sends CANCEL to FileDownloader only while the entry is QUEUED or DOWNLOADING; the entry's
     * state changes later, when the downloader's CANCELLED broadcast reaches
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = this.cache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.dalteno.ringtoneislamicmp3offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                startService(intent);
            }
        }
    }

    @Override
    public final CacheItem.CacheState getStatus(String key) {
        if (this.cache != null) {
            return this.cache.getStatus(key);
        }
        return CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (this.cache != null) {
            return this.cache.getFilePath(fromUri);
        }
        return "";
    }

    @Override
    public final String getTempPath(String fromUri) {
        if (this.cache != null) {
            return this.cache.getTempPath(fromUri);
        }
        return "";
    }

    @Override
    public final String createFilePath(String fromUri) {
        if (this.cache != null) {
            return this.cache.createFilePath(fromUri);
        }
        return "";
    }

    @Override
    public final CacheItem getItem(String key) {
        if (this.cache != null) {
            return this.cache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        if (this.cache != null) {
            return this.cache.getCacheDirPath();
        }
        return "";
    }

    /**
     * From Android 13 the registration takes an export flag; RECEIVER_NOT_EXPORTED keeps other
     * apps from delivering these broadcast actions to the receiver, while older versions use the
     * two-argument form.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // A null or EMPTY map is replaced so that later setListener and setStatus calls act on a
        // map that can hold entries.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        this.cache.setListener(new CacheLoader.StatusListener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                AudioCacheService.this.broadcastStatus(fromUri, status);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(fromUri, status);
                }
            }
        });
        if (this.downloaderReceiver == null) {
            // Every filter also requires the DEFAULT category, matching the category each sender
            // in this class adds to its intents.
            IntentFilter intentFilter = new IntentFilter("com.dalteno.ringtoneislamicmp3offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalteno.ringtoneislamicmp3offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dalteno.ringtoneislamicmp3offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalteno.ringtoneislamicmp3offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerLocalReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalteno.ringtoneislamicmp3offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dalteno.ringtoneislamicmp3offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dalteno.ringtoneislamicmp3offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerLocalReceiver(this.saverReceiver, intentFilter);
                this.saving = false;
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalteno.ringtoneislamicmp3offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dalteno.ringtoneislamicmp3offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalteno.ringtoneislamicmp3offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerLocalReceiver(this.loaderReceiver, intentFilter);
                this.loading = false;
                this.loadingFile = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFile = "";
        }
        // The map is saved before it is detached and set to null below, since saveCache needs it;
        // if nothing was ever loaded, loadedFile is empty and no save starts.
        saveCache(this.loadedFile);
        if (this.cache != null) {
            this.cache.setListener(null);
        }
        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM only keep the service in the started state and do nothing else.
        if (action.equals(ACTION_START)) {
            return START_NOT_STICKY;
        }
        if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to CACHE_FILE_NAME, for saving here and for
            // loading below.
            if (filename == null || filename.length() == 0) {
                filename = CACHE_FILE_NAME;
            }
            saveCache(filename);
            return START_NOT_STICKY;
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = CACHE_FILE_NAME;
            }
            loadCache(filename);
            return START_NOT_STICKY;
        } else if (!action.equals(ACTION_SET_ITEM)) {
            if (action.equals(ACTION_DOWNLOAD)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                download(fromUri, overwrite, autoplay);
                return START_NOT_STICKY;
            } else if (!action.equals(ACTION_DELETE)) {
                return START_NOT_STICKY;
            } else {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                deleteCachedFile(fromUri);
                return START_NOT_STICKY;
            }
        } else {
            return START_NOT_STICKY;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means the system calls onRebind, not onBind, when a client binds again
        // after all clients have unbound.
        return true;
    }
}
