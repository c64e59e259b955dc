/*
 * Keeps an in-memory map of track cache entries keyed by download URI and drives separate worker
 * services for downloading, saving, loading and updating, reacting to the local broadcasts those
 * workers send back. Commands arrive through onStartCommand intents or the AudioCacheControl
 * methods of the bound service. Each started download raises activeDownloads and shows the shared
 * foreground notification. Its finish, cancel or error lowers the counter, and at zero the cache
 * is saved if changed and the notification is removed. Status changes stamp lastChangeTime, which
 * is compared with lastSaveTime to decide whether a save is needed. The static caches registry
 * maps cache file names to maps so a loaded map can be found and swapped in.
 */
package com.jaltania.uzsuralar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns track statuses and performs downloading into the player cache.
 * Persists the statuses and updates a foreground notification with the
 * progress of a download while it runs.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Name of the cache file the in-memory map belongs to; empty until switchToFile sets it. A
     * downloader broadcast whose owner extra equals this name is treated as this service's own
     * download.
     */
    String currentFile = "";

    /**
     * File name of a load to start once the running save ends; the saver receiver starts it, and
     * startLoader and the loader receiver clear it once that load starts or finishes.
     */
    private String queuedLoad = "";

    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and reused, so every progress update edits the same
     * builder and keeps its title, icon and ongoing flag.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * lastChangeTime is stamped by status changes and loads, and saveStartTime when a save starts.
     * lastSaveTime takes saveStartTime's value only when that save reports success, so
     * hasUnsavedChanges compares the last change with the start of the last good save.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;

    /**
     * Handles FileDownloader broadcasts. A key is handled when its owner file is the current one
     * or the current map already tracks it, so downloads for unrelated keys leave the map and
     * counters alone.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String owner = intent.getStringExtra("com.jaltania.uzsuralar.extra.AUDIO_CACHE_FILENAME");
            // A missing owner extra makes this false, so such a download counts only if the map
            // tracks its key.
            boolean onCurrent = (owner != null && owner.equals(currentFile));

            // The key is also added to pendingDownloads here, so a download the service did not
            // start itself still lowers activeDownloads when it ends; adding a key that is already
            // pending changes nothing because it is a set.
            if ("com.jaltania.uzsuralar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String downloadKey = intent.getStringExtra("com.jaltania.uzsuralar.extra.FROM_URI");

                if (downloadKey != null && downloadKey.length() > 0
                        && (onCurrent || cache.isTracked(downloadKey))) {
                    String localPath = intent.getStringExtra("com.jaltania.uzsuralar.extra.TO_PATH");
                    cache.setStatus(downloadKey, CacheItem.Status.DOWNLOADING);
                    markPending(downloadKey);

                    // Repeated under this service's own DOWNLOADING action so listeners need only
                    // one receiver.
                    broadcastDownloading(downloadKey, localPath);
                }
            }

            if ("com.jaltania.uzsuralar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String downloadKey = intent.getStringExtra("com.jaltania.uzsuralar.extra.FROM_URI");
                // An empty key stops both the in-memory update and the forwarding to the updater
                // below.
                if (downloadKey == null || downloadKey.length() <= 0) {
                    return;
                }

                // update the in-memory cache
                if (onCurrent || cache.isTracked(downloadKey)) {
                    String localPath = intent.getStringExtra("com.jaltania.uzsuralar.extra.TO_PATH");
                    // The cache flag is set before the status so a listener woken by the
                    // DOWNLOADED status already sees the entry as cached.
                    cache.setCacheFlag(downloadKey, true);
                    cache.setStatus(downloadKey, CacheItem.Status.DOWNLOADED);

                    // The autoplay PendingIntent is the one passed to enqueueDownload and carried
                    // through the downloader intent; an already cancelled one is ignored.
                    if (intent.getBooleanExtra("com.jaltania.uzsuralar.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.jaltania.uzsuralar.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {autoplay.send();}catch (PendingIntent.CanceledException ignored){}
                        }
                    }

                    // decide before the pending set is cleared below
                    boolean fromService = onCurrent || isPending(downloadKey);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(downloadKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(downloadKey, localPath);

                    if (fromService) {
                        // The counter is clamped at zero, so an extra end event cannot push it
                        // negative. At zero the cache is saved only if it changed, and
                        // stopForeground(true) removes the download notification.
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveActiveCache();
                            stopForeground(true);
                        }
                    }
                }

                // the download belongs to another cache file; the updater records it there
                if (!onCurrent) {
                    String localPath = intent.getStringExtra("com.jaltania.uzsuralar.extra.TO_PATH");
                    // All four values must be non-empty; the owner, key and path are also copied
                    // into dedicated extras after all the original extras.
                    if (owner != null && !owner.isEmpty() && downloadKey != null && !downloadKey.isEmpty() && localPath != null && !localPath.isEmpty()) {
                        Intent updaterIntent = new Intent("com.jaltania.uzsuralar.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.jaltania.uzsuralar.extra.AUDIO_CACHE_FILENAME", owner);
                        updaterIntent.putExtra("com.jaltania.uzsuralar.extra.KEY", downloadKey);
                        updaterIntent.putExtra("com.jaltania.uzsuralar.extra.PATH", localPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }

            } else if ("com.jaltania.uzsuralar.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String downloadKey = intent.getStringExtra("com.jaltania.uzsuralar.extra.FROM_URI");

                if (downloadKey != null && downloadKey.length() > 0
                        && (onCurrent || cache.isTracked(downloadKey))) {
                    long downloadedBytesCount = intent.getLongExtra("com.jaltania.uzsuralar.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.jaltania.uzsuralar.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.jaltania.uzsuralar.extra.TO_PATH");

                    // Example: path "/files/audio/track.mp3" shows "track.mp3" as the notification
                    // text.
                    String file = ((path != null) ? fileNameOf(path) : "");

                    // Both byte counts are cast to int for setProgress. For example, 1,250,000 of
                    // 5,000,000 bytes shows a bar one quarter full; counts above 2,147,483,647 do
                    // not fit the int range.
                    Notification notification = getNotificationBuilder().setContentText(file).setProgress((int)totalBytes, (int)downloadedBytesCount, false).build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("com.jaltania.uzsuralar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String downloadKey = intent.getStringExtra("com.jaltania.uzsuralar.extra.FROM_URI");

                if (downloadKey != null && downloadKey.length() > 0 && (onCurrent || cache.isTracked(downloadKey))) {
                    cache.setStatus(downloadKey, CacheItem.Status.CANCELLED);

                    // Only downloads that belong to the current file or are pending change the
                    // counter; the status change above applies to every tracked key.
                    if (onCurrent || isPending(downloadKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveActiveCache();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.jaltania.uzsuralar.FileDownloader.broadcast.ERROR".equals(action)) {
                String downloadKey = intent.getStringExtra("com.jaltania.uzsuralar.extra.FROM_URI");

                if (downloadKey != null && downloadKey.length() > 0 && (onCurrent || cache.isTracked(downloadKey))) {
                    cache.setStatus(downloadKey, CacheItem.Status.ERROR);

                    // A non-empty downloader message goes out in the FILE extra of the service's
                    // ERROR broadcast; without one, broadcastError sends an empty FILE.
                    String message = intent.getStringExtra("com.jaltania.uzsuralar.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.jaltania.uzsuralar.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.jaltania.uzsuralar.extra.FILE", message);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (onCurrent || isPending(downloadKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveActiveCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Clients bind to get this instance through ServiceBinder and call its AudioCacheControl
        // methods directly.
        return(new ServiceBinder<>(this));
    }

    /**
     * Set in onCreate. Every receiver and every outgoing broadcast goes through this app-local
     * manager.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Raised once for each download that enqueueDownload starts and lowered by every finish,
     * cancel or error handler for this service's own downloads. It drives both the final save and
     * stopForeground.
     */
    private int activeDownloads;

    /**
     * Reacts only to results for the file in savingFile, so a result from an earlier save that
     * startSaver has since replaced is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jaltania.uzsuralar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.jaltania.uzsuralar.extra.FILENAME");

                if (fileName != null) {
                    if (fileName.equals(savingFile)) {
                        // lastSaveTime is the time the save started, so a status change made while
                        // the save ran is still unsaved.
                        lastSaveTime = saveStartTime;

                        // The SAVED result is repeated under this service's own action, carrying
                        // the file name.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.jaltania.uzsuralar.AudioCache.broadcast.SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.jaltania.uzsuralar.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Clearing savingFile lets a later startSaver for the same name run,
                        // because startSaver skips a name equal to the one already saving.
                        savingFile = "";
                        if (queuedLoad != null && queuedLoad.length() > 0) {
                            startLoader(queuedLoad);
                            queuedLoad = "";
                        }
                    }
                }

            } else if ("com.jaltania.uzsuralar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.jaltania.uzsuralar.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFile)) {
                        // lastSaveTime is left unchanged on cancel, so the changes still count as
                        // unsaved and the next save with ONLY_IF_CHANGED writes them.
                        broadcastCancelled(fileName);

                        savingFile = "";
                        if (queuedLoad != null && queuedLoad.length() > 0) {
                            startLoader(queuedLoad);
                            queuedLoad = "";
                        }
                    }
                }

            } else if ("com.jaltania.uzsuralar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.jaltania.uzsuralar.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFile)) {
                        // As on cancel, lastSaveTime stays put on error, so the data is treated as
                        // unsaved.
                        broadcastError();

                        savingFile = "";
                        if (queuedLoad != null && queuedLoad.length() > 0) {
                            startLoader(queuedLoad);
                            queuedLoad = "";
                        }
                    }
                }
            }
        }
    };

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles loader results of two kinds. A MERGE_AND_DELETE load folds another file's map into
     * the current one and deletes that file. A plain load finishes switching to the current or
     * loading file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jaltania.uzsuralar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.jaltania.uzsuralar.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.jaltania.uzsuralar.extra.MERGE_AND_DELETE", false)) {
                        // A merge load of the current file is skipped, so the service never merges
                        // its own map into itself and then deletes its own file.
                        if (fileName.equals(currentFile)) {
                            return;
                        }

                        // The map must already be in the registry under fileName; if none is
                        // found, nothing is merged or deleted.
                        AudioCacheMap map = findMap(fileName);
                        if (map != null) {
                            // The loaded map takes over both listeners so its removals and status
                            // changes reach this service once it becomes the current map.
                            map.removalListener = mapListener;
                            map.statusListener = itemStatusListener;

                            if (map != cache && cache != null) {
                                // The loaded map absorbs the current entries and then replaces
                                // cache, and it is registered under currentFile. The old file's
                                // name is removed from the registry a few steps below.
                                map.mergeFrom(cache);
                            }
                            cache = map;
                            registerMap(currentFile, cache);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; deletion runs in the background and its result is not
                            // checked.
                            File f = getFileStreamPath(fileName);
                            String path = f.getAbsolutePath();
                            if (f.exists()) {
                                (new FileDeleter((boolean deleted) -> {})).execute(path);
                            }

                            // Writes the preference "notfound_" plus the file name so the
                            // merged-away file is recorded as gone.
                            markNotFound(AudioCacheService.this, fileName);
                            if (caches != null) {
                                caches.remove(fileName);
                            }

                            // Stamping the change time makes the next ONLY_IF_CHANGED save write
                            // the merged entries.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }

                    } else if (fileName.equals(currentFile) || fileName.equals(loadingFile)) {
                        // If no map is registered under the name, switchToFile makes an empty one
                        // and calls startLoader. That call does nothing while loadingFile still
                        // equals this name, which is why loadingFile is cleared only after the
                        // switch.
                        switchToFile(fileName, true);

                        if (fileName.equals(queuedLoad)) {
                            queuedLoad = "";
                        }
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }

            } else if ("com.jaltania.uzsuralar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.jaltania.uzsuralar.extra.FILENAME");
                // A cancel is reported only for the load in progress; results for a load that was
                // since replaced are dropped.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }

            } else if ("com.jaltania.uzsuralar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.jaltania.uzsuralar.extra.FILENAME");
                // For a merge load, a missing file is only recorded in preferences and no error is
                // broadcast; for a normal load it is reported as an error.
                if (intent.getBooleanExtra("com.jaltania.uzsuralar.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);

                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }

            } else if ("com.jaltania.uzsuralar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.jaltania.uzsuralar.extra.FILENAME");
                // Errors from merge loads are ignored; the current map stays as it is.
                if (!intent.getBooleanExtra("com.jaltania.uzsuralar.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles results from AudioCacheUpdater, which records downloads in cache files other than
     * the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jaltania.uzsuralar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.jaltania.uzsuralar.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.jaltania.uzsuralar.extra.PATH");

                    // The autoplay intent arrives among the extras copied from the downloader
                    // broadcast.
                    if (intent.getBooleanExtra("com.jaltania.uzsuralar.extra.AUTOPLAY", false)) {
                        PendingIntent forward = intent.getParcelableExtra("com.jaltania.uzsuralar.extra.AUTOPLAY_INTENT");
                        if (forward != null) {
                            try {
                                forward.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // A pending key is finished here, which lowers activeDownloads; otherwise the
                    // DOWNLOADED broadcast is still sent so listeners learn of the file.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveActiveCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("com.jaltania.uzsuralar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.jaltania.uzsuralar.extra.KEY");
                // Cancel and error results change only the pending set and counter; no broadcast
                // is sent for them.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveActiveCache();
                        stopForeground(true);
                    }
                }

            } else if ("com.jaltania.uzsuralar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.jaltania.uzsuralar.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveActiveCache();
                        stopForeground(true);
                    }
                }
            }
        }
    };

    /**
     * Static and created lazily by registerMap as a ConcurrentHashMap. It outlives any one service
     * instance and is not cleared in onDestroy.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Name of the SharedPreferences file that holds the notfound_ flags.
     */
    private static final String preferencesName = "AudioCacheService";

    /**
     * Name of the save in progress, or empty when none; AudioCacheSaverReceiver compares results
     * against it.
     */
    private String savingFile;
    /**
     * Name of the load in progress, or empty when none; startLoader and AudioCacheLoaderReceiver
     * compare against it.
     */
    private String loadingFile;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel id "audio_cache" must match the id given to the NotificationCompat.Builder.
            // On API 26 and up a notification posted to a missing channel is not shown.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map; a new one is made only when that reference is
        // null or the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), mapListener);
        }

        // The field initializer sets only the removal listener, so the status listener is attached
        // here.
        cache.statusListener = itemStatusListener;

        // Each receiver is registered only if not already set and is unregistered in onDestroy;
        // every filter also carries the default category that this service's broadcasts add.
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.jaltania.uzsuralar.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.jaltania.uzsuralar.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.jaltania.uzsuralar.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.jaltania.uzsuralar.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.jaltania.uzsuralar.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.jaltania.uzsuralar.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.jaltania.uzsuralar.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.jaltania.uzsuralar.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
            // savingFile and loadingFile start empty here, so startSaver and startLoader see an
            // idle state.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.jaltania.uzsuralar.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.jaltania.uzsuralar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.jaltania.uzsuralar.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.jaltania.uzsuralar.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.jaltania.uzsuralar.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.jaltania.uzsuralar.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.jaltania.uzsuralar.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY below means the system does not recreate the service after killing it,
        // so no null restart intent reaches this call.
        String action = intent.getAction();

        if ("com.jaltania.uzsuralar.AudioCache.action.START".equals(action)) {
            // nothing to do

        } else if ("com.jaltania.uzsuralar.AudioCache.action.SAVE_CACHE".equals(action)) {
            String fileName = intent.getStringExtra("com.jaltania.uzsuralar.extra.FILENAME");
            // With no name given, the current file is used; if that is empty too, startSaver
            // ignores the empty name.
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.jaltania.uzsuralar.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save is skipped unless a change came after the start of the
            // last good save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }

        } else if ("com.jaltania.uzsuralar.AudioCache.action.LOAD_CACHE".equals(action)) {
            String fileName = intent.getStringExtra("com.jaltania.uzsuralar.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            // Same fallback to currentFile as SAVE_CACHE; an empty name is ignored by startLoader.
            startLoader(fileName);

        } else if ("com.jaltania.uzsuralar.AudioCache.action.SET_ITEM".equals(action)) {
            // nothing to do

        } else if ("com.jaltania.uzsuralar.AudioCache.action.DOWNLOAD".equals(action)) {
            String downloadKey = intent.getStringExtra("com.jaltania.uzsuralar.extra.FROM_URI");
            boolean deleteFirst = intent.getBooleanExtra("com.jaltania.uzsuralar.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.jaltania.uzsuralar.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.jaltania.uzsuralar.extra.AUTOPLAY_INTENT");
            // OVERWRITE here means deleteFirst: skip the already-cached check and download again.
            enqueueDownload(downloadKey, deleteFirst, autoplay, autoplayIntent);

        } else if ("com.jaltania.uzsuralar.AudioCache.action.DELETE".equals(action)) {
            // Deleting takes the download key (FROM_URI), not a file path.
            deleteCachedFile(intent.getStringExtra("com.jaltania.uzsuralar.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * The builder is shared and changed in place, so the empty text set by enqueueDownload and the
     * progress text set by the receiver replace each other on the same notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return(notificationBuilder);
    }

    /** The notification stays until the last active download finishes. */
    private void showForegroundNotification(Notification notification) {
        // Counted before startForeground so each started download has a matching decrement in the
        // end handlers.
        activeDownloads++;

        // Later calls reuse the same id, so starting a second download replaces the existing
        // notification instead of adding one.
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveActiveCache();
        if (cache != null) {
            cache.statusListener = null;
            cache.removalListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return(true);
    }

    /**
     * Capacity given to every new AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return(1024);
    }

    /** Returns the part of the path after the last separator. */
    private static String fileNameOf(String path) {
        // The backslash is searched only when there is no forward slash; a path with neither comes
        // back whole, e.g. "a.mp3" stays "a.mp3".
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            return path.substring(index + 1);
        }
        return path;
    }

    /**
     * The fileName parameter carries the download key and goes out as FROM_URI.
     */
    void broadcastDownloading(String fileName, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.jaltania.uzsuralar.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jaltania.uzsuralar.extra.FROM_URI", fileName);
        broadcastIntent.putExtra("com.jaltania.uzsuralar.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fileName, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.jaltania.uzsuralar.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jaltania.uzsuralar.extra.FROM_URI", fileName);
        broadcastIntent.putExtra("com.jaltania.uzsuralar.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent by enqueueDownload when the entry's file already exists, in place of starting a
     * download.
     */
    private void broadcastAlreadyCached(String fileName, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.jaltania.uzsuralar.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jaltania.uzsuralar.extra.FROM_URI", fileName);
        broadcastIntent.putExtra("com.jaltania.uzsuralar.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.jaltania.uzsuralar.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jaltania.uzsuralar.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.jaltania.uzsuralar.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jaltania.uzsuralar.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fileName, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.jaltania.uzsuralar.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jaltania.uzsuralar.extra.FROM_URI", fileName);
        broadcastIntent.putExtra("com.jaltania.uzsuralar.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with an empty FILE extra, used when no file name or message applies.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.jaltania.uzsuralar.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jaltania.uzsuralar.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error with both a message and the key; used for failed deletions.
     */
    final void broadcastErrorFor(String fileName, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.jaltania.uzsuralar.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jaltania.uzsuralar.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.jaltania.uzsuralar.extra.FILE", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Does nothing for an empty name, a null map or a name already being saved. A different name
     * replaces savingFile, so the earlier save's result is then ignored. The map is put in the
     * static registry under the name before the saver starts.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (map != null) {
                if (!fileName.equals(savingFile)) {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    registerMap(fileName, map);
                    saverIntent.putExtra("com.jaltania.uzsuralar.extra.FILENAME", fileName);
                    savingFile = fileName;
                    saveStartTime = System.currentTimeMillis();
                    // The saver is started as a foreground service so the start is allowed while
                    // the app is in the background on API 26 and up.
                    ContextCompat.startForegroundService(this, saverIntent);
                }
            }
        }
    }

    final void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Used when downloads reach zero and in onDestroy; saves the current file only when there are
     * unsaved changes.
     */
    private void saveActiveCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * A null map removes the name; an empty name is ignored. Example: registerMap("a.cache", null)
     * drops any map kept for "a.cache".
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (map != null) {
                caches.put(fileName, map);
            } else {
                caches.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, an unset registry or an unknown name.
     */
    public static AudioCacheMap findMap(String fileName) {
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0) {
            if (caches != null) {
                map = caches.get(fileName);
            }
        }
        return(map);
    }

    /**
     * Skips the name already loading; a different name replaces loadingFile, so the loader
     * receiver then ignores the earlier load's result unless it is for currentFile. A matching
     * queuedLoad is cleared because it is now running.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.jaltania.uzsuralar.extra.FILENAME", fileName);
                loadingFile = fileName;
                startService(loaderIntent);
                if (fileName.equals(queuedLoad)) {
                    queuedLoad = "";
                }
            }
        }
    }

    /**
     * With no registered map, a fresh empty map is registered and a loader is started for the
     * name. Otherwise the registered map takes both listeners and, if asked, absorbs the old map's
     * entries first. In both cases currentFile becomes the name.
     */
    final void switchToFile(String fileName, boolean mergeOldCaches) {
        AudioCacheMap map = findMap(fileName);

        if (map == null) {
            cache = new AudioCacheMap(getDefaultCapacity(), mapListener);
            cache.statusListener = itemStatusListener;
            registerMap(fileName, cache);
            startLoader(fileName);
        } else {
            map.removalListener = mapListener;
            map.statusListener = itemStatusListener;

            if (mergeOldCaches && cache != null && map != cache) {
                map.mergeFrom(cache);
            }

            cache = map;
        }

        currentFile = fileName;
    }

    /**
     * At startup both times are 0, so nothing counts as unsaved until a status change or load
     * stamps lastChangeTime.
     */
    private boolean hasUnsavedChanges() {
        // Both times come from System.currentTimeMillis. A change made in the same millisecond as
        // a save starts counts as saved.
        return(lastChangeTime > lastSaveTime);
    }

    /** Keys of downloads started by this service that have not finished yet. */
    private Set<String> pendingDownloads;

    /**
     * The set is created on first use and reset to null by the end handlers once it empties, so
     * null means nothing is pending.
     */
    private void markPending(String downloadKey) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(downloadKey);
    }

    /**
     * Also false for a null key, so callers need not check the key first.
     */
    final boolean isPending(String downloadKey) {
        return(pendingDownloads != null && downloadKey != null && pendingDownloads.contains(downloadKey));
    }

    /**
     * Reports each entry the map removes: DELETED when its file was deleted, otherwise an error
     * naming the path that could not be removed.
     */
    private AudioCacheMap.EntryRemovalListener mapListener = new AudioCacheMap.EntryRemovalListener() {

        @Override
        public void onRemoved(String fileName, String path, boolean fileDeleted) {
            if (fileDeleted) {
                AudioCacheService.this.broadcastDeleted(fileName, path);
            } else {
                AudioCacheService.this.broadcastErrorFor(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // declared after mapListener so the listener is set when this initializer runs
    AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), mapListener);

    public final boolean download(String downloadKey) {
        // Plain download: keep an existing cached file, no autoplay.
        return(enqueueDownload(downloadKey, false, false, null));
    }

    public final boolean enqueueDownload(String downloadKey, boolean deleteFirst, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the null and empty checks, so a key already downloading returns true
        // without a second download or another notification count.
        if (isPending(downloadKey)) {
            // a download is already working on this key
            return(true);
        }

        if (cache == null || downloadKey == null || downloadKey.length() <= 0) {
            return(false);
        }

        // Unless deleteFirst is set, an entry whose file exists is only marked READY and announced
        // as already cached, with no download started.
        if (!deleteFirst && cache.hasEntry(downloadKey)) {
            String existing = cache.getFilePath(downloadKey);
            if (new File(existing).exists()) {
                cache.setStatus(downloadKey, CacheItem.Status.READY);
                broadcastAlreadyCached(downloadKey, existing);
                return(true);
            }
        }

        // Offline, the method returns false and leaves the status as it was.
        if (ConnectivityChecker.isConnected()) {
            // shown only for a download that is started, whose finish, cancel or error removes it
            showForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
            return(downloadNowOrLater(downloadKey, deleteFirst, autoplay, autoplayIntent));
        }

        return(false);
    }

    private boolean downloadNowOrLater(String downloadKey, boolean deleteFirst, boolean autoplay, PendingIntent autoplayIntent) {
        // QUEUED is set first, and the status listener stamps lastChangeTime for it.
        cache.setStatus(downloadKey, CacheItem.Status.QUEUED);

        // The current file name goes with the download as its owner, so the receiver can tell
        // later whether the result belongs to this map.
        String fileName = currentFile;

        File dir = new File(cache.getCacheDirectory());
        // The cache directory is created if missing before the downloader writes into it.
        dir.mkdirs();

        String tempPath = cache.createTempPath(downloadKey);
        cache.setTempPath(downloadKey, tempPath);

        Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra("com.jaltania.uzsuralar.extra.FROM_URI", downloadKey);
        // TO_PATH is the entry's final file path; the temp path is only stored on the entry.
        downloaderIntent.putExtra("com.jaltania.uzsuralar.extra.TO_PATH", cache.getFilePath(downloadKey));
        downloaderIntent.putExtra("com.jaltania.uzsuralar.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.jaltania.uzsuralar.extra.AUTOPLAY", autoplay);
        downloaderIntent.putExtra("com.jaltania.uzsuralar.extra.AUDIO_CACHE_FILENAME", fileName);
        downloaderIntent.putExtra("com.jaltania.uzsuralar.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloaderIntent.putExtra("com.jaltania.uzsuralar.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloaderIntent.putExtra("com.jaltania.uzsuralar.extra.OVERWRITE", false);
        // The Accept header asks for audio, and text/html is passed as an unacceptable MIME type.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.jaltania.uzsuralar.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(downloaderIntent);

        // Marked pending only after the downloader start, so this call's own earlier isPending
        // check cannot see the key yet.
        markPending(downloadKey);

        return(true);
    }

    /**
     * Returns true whenever the entry exists and the device is connected, even when the path is
     * empty or the background delete later fails. It returns false while offline or for an unknown
     * key.
     */
    public final boolean deleteCachedFile(String fileName) {
        if (cache != null) {
            if (fileName != null && fileName.length() > 0) {
                if (ConnectivityChecker.isConnected()) {
                    if (cache.hasEntry(fileName)) {
                        String path = cache.getFilePath(fileName);
                        if (path != null && path.length() > 0) {
                            File f = new File(path);
                            if (f.exists()) {
                                // The delete runs in the background; the entry is marked uncached
                                // and READY only once the file is gone.
                                FileDeleter deleter = new FileDeleter((boolean deleted) -> {
                                        if (deleted) {
                                            cache.setCacheFlag(fileName, false);
                                            cache.setStatus(fileName, CacheItem.Status.READY);

                                            broadcastDeleted(fileName, path);
                                        } else {
                                            broadcastErrorFor(fileName, getString(R.string.unable_to_delete_file, path));
                                        }
                                });
                                deleter.execute(path);
                            } else {
                                // A file already missing is treated as deleted, but no DELETED
                                // broadcast is sent.
                                cache.setCacheFlag(fileName, false);
                                cache.setStatus(fileName, CacheItem.Status.READY);
                            }
                        }

                        return(true);
                    }
                }
            }
        }
        return(false);
    }

    /**
     * These accessors fall back to empty values once onDestroy has nulled the cache.
     */
    public final String getCacheDirectory() {
        return((cache != null) ? cache.getCacheDirectory() : "");
    }

    public final CacheItem getItem(String key) {
        return((cache != null) ? cache.getItem(key) : CacheItem.empty());
    }

    public final boolean isTracked(String key) {
        return((cache != null) ? cache.isTracked(key) : false);
    }

    public final boolean hasEntry(String key) {
        return((cache != null) ? cache.hasEntry(key) : false);
    }

    public final void setCacheFlag(String key, boolean value) {
        if (cache != null) {
            cache.setCacheFlag(key, value);
        }
    }

    public final void setSize(String key, int value) {
        if (cache != null) {
            cache.setSize(key, value);
        }
    }

    public final void setStatus(String key, CacheItem.Status value) {
        if (cache != null) {
            cache.setStatus(key, value);
        }
    }

    public final void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        if (cache != null) {
            cache.setSizeAndStatus(key, size, status);
        }
    }

    public final String getFilePath(String key) {
        return((cache != null) ? cache.getFilePath(key) : "");
    }

    public final String getTempPath(String key) {
        return((cache != null) ? cache.getTempPath(key) : "");
    }

    /**
     * Stores "notfound_" plus the file name as true; apply writes it to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each status change stamps lastChangeTime, is broadcast with the enum's name as
     * STATUS_CHANGE, and is then passed to any listener set through setStatusListener.
     */
    private AudioCacheControl.StatusListener itemStatusListener = new AudioCacheControl.StatusListener() {

        @Override
        public void onStatusChanged(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.jaltania.uzsuralar.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.jaltania.uzsuralar.extra.STATUS", status.name());
            statusIntent.putExtra("com.jaltania.uzsuralar.extra.FILE", fileName);
            broadcastManager.sendBroadcast(statusIntent);

            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * At most one external listener; it is called after the broadcast is sent.
     */
    private AudioCacheControl.StatusListener statusListener;

    /**
     * Replaces any earlier listener; passing null stops the forwarding.
     */
    public final void setStatusListener(AudioCacheControl.StatusListener listener) {
        statusListener = listener;
    }

}
