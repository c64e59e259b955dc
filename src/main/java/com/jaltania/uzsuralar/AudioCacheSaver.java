/*
 * Persists a registered cache map on the IntentService worker thread while running as a foreground
 * service with a notification, and answers each request with a local broadcast carrying the file
 * name. Nothing is written when no map is registered under that name.
 */
package com.jaltania.uzsuralar;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.findMap gives for FILENAME into that file, in the
 * foreground, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so the service shows a notification while it works. */
    static void showForegroundNotification(Service service) {
        // The notification uses the audio_cache channel and the id R.id.audio_cache_notification,
        // and AudioCacheUpdater calls this too.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.jaltania.uzsuralar.extra.FILENAME");
        // Stays ERROR when no map is found or save throws, so each request gets exactly one
        // broadcast.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent("com.jaltania.uzsuralar.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jaltania.uzsuralar.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
