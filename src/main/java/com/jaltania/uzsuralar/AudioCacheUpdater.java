package com.jaltania.uzsuralar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in the cache of the file that owns it, which need not be the
 * current one: the registered map, else the saved file. Saves it and broadcasts SAVED, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored without a broadcast.
        if (!"com.jaltania.uzsuralar.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String owner = intent.getStringExtra("com.jaltania.uzsuralar.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.jaltania.uzsuralar.extra.KEY");
        String result = "ERROR";
        try {
            // The registered map is changed first so that whoever uses it sees the download;
            // otherwise the saved file is loaded, changed and saved without being registered.
            AudioCacheMap map = AudioCacheService.findMap(owner);
            if (map == null) {
                // A missing file throws FileNotFoundException, an IOException, so the result is
                // ERROR.
                map = AudioCacheMap.load(this, owner);
            }
            // PATH replaces the path derived from the key, so later getFilePath calls return it.
            map.setFilePath(key, intent.getStringExtra("com.jaltania.uzsuralar.extra.PATH"));
            map.setCacheFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Saved only after all three changes, so the file holds DOWNLOADED together with the
            // path.
            map.save(this, owner);
            result = "SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        // carries KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT as they were given
        Intent broadcastIntent = new Intent("com.jaltania.uzsuralar.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
