/*
 * Robolectric tests that drive the audio cache service through the Host helper with action strings
 * and check its broadcasts and saved files. CACHE prefixes an action name and X each extra,
 * written as name=value after it; saveFile prepares a saved cache with one downloaded entry of
 * size 5. Cases cover loading, saving only on change, binding, merging another file and eviction
 * past capacity.
 */
package com.jaltania.uzsuralar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    static final String CACHE = "AudioCacheService com.jaltania.uzsuralar.AudioCache.action.";
    static final String X = " com.jaltania.uzsuralar.extra.";
    static final String BROADCAST = "com.jaltania.uzsuralar.AudioCache.broadcast.";
    static final String KEY = "http://127.0.0.1/track.mp3";

    private final Context app = RuntimeEnvironment.getApplication();
    private final Host host = new Host(null);

    private void saveFile(String fileName, String key) throws Exception {
        // Capacity 8 holds the single entry, so nothing is evicted before the save.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setSizeAndStatus(key, 5, CacheItem.Status.DOWNLOADED);
        map.save(app, fileName);
    }

    @Test
    public void loadCacheMakesTheFileCurrent() throws Exception {
        saveFile("a.cache", KEY);
        AudioCacheService service = host.start(CACHE + "LOAD_CACHE" + X + "FILENAME=a.cache");
        assertEquals(BROADCAST + "LOADED", host.last().getAction());
        assertEquals("a.cache", service.currentFile);
        assertEquals(5, service.getItem(KEY).size);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(KEY).status);

        // A file that doesn't exist ends in the ERROR broadcast, and the current file stays
        // a.cache.
        host.start(CACHE + "LOAD_CACHE" + X + "FILENAME=missing.cache");
        assertEquals(BROADCAST + "ERROR", host.last().getAction());
        assertEquals("a.cache", service.currentFile);
    }

    @Test
    public void saveCacheWritesOnlyWhatChanged() throws Exception {
        AudioCacheService service = host.start(CACHE + "START");
        service.setStatus(KEY, CacheItem.Status.DOWNLOADED);
        host.start(CACHE + "SAVE_CACHE" + X + "FILENAME=b.cache");
        // The second save sees no change since the first, so SAVED is counted once.
        host.start(CACHE + "SAVE_CACHE" + X + "FILENAME=b.cache" + X + "ONLY_IF_CHANGED=true");
        assertEquals(1, Collections.frequency(host.actions(), BROADCAST + "SAVED"));

        // Puts at least two milliseconds between the last save and the next change.
        Thread.sleep(2);
        service.setSize(KEY, 9);
        service.setStatus(KEY, CacheItem.Status.DOWNLOADED);
        host.start(CACHE + "SAVE_CACHE" + X + "FILENAME=b.cache" + X + "ONLY_IF_CHANGED=true");
        assertEquals(2, Collections.frequency(host.actions(), BROADCAST + "SAVED"));

        // A separate Host loads b.cache to show that size 9 reached the file, not just memory.
        AudioCacheService loaded = new Host(null).start(CACHE + "LOAD_CACHE" + X + "FILENAME=b.cache");
        assertEquals(9, loaded.getItem(KEY).size);
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getItem(KEY).status);
    }

    @Test
    public void changeMadeAfterTheFileIsWrittenIsSavedNextTime() throws Exception {
        List<AudioCacheService> service = new ArrayList<>();
        IntentFilter written = new IntentFilter("com.jaltania.uzsuralar.AudioCacheSaver.broadcast.SAVED");
        written.addCategory(Intent.CATEGORY_DEFAULT);
        // registered first, so it runs before the service hears that the save is done
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This change lands after AudioCacheSaver has written b.cache, so only the later
                // ONLY_IF_CHANGED save can record it.
                service.get(0).setSizeAndStatus(KEY, 9, CacheItem.Status.DOWNLOADED);
            }
        }, written);
        service.add(host.start(CACHE + "START"));
        host.deliver(Host.intent(CACHE + "SAVE_CACHE" + X + "FILENAME=b.cache"));
        Thread.sleep(2);
        host.run();
        host.start(CACHE + "SAVE_CACHE" + X + "FILENAME=b.cache" + X + "ONLY_IF_CHANGED=true");
        // Reads the file directly, without the service, to check that size 9 was written.
        assertEquals(9, AudioCacheMap.load(app, "b.cache").getItem(KEY).size);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundCallerSetsItemsAndHearsTheirStatus() throws Exception {
        AudioCacheService service = host.start(CACHE + "START");
        AudioCacheControl control = ((ServiceBinder<AudioCacheControl>) service.onBind(new Intent())).getService();
        List<String> heard = new ArrayList<>();
        control.setStatusListener((fileName, status) -> heard.add(fileName + " " + status));

        // Only setStatus notifies, so setSizeAndStatus gives one QUEUED entry and setCacheFlag
        // none.
        control.setSizeAndStatus(KEY, 7, CacheItem.Status.QUEUED);
        control.setCacheFlag(KEY, true);
        host.run();
        assertEquals(List.of(KEY + " QUEUED"), heard);
        assertTrue(control.hasEntry(KEY));
        assertEquals(7, control.getItem(KEY).size);
        Intent change = host.last();
        // The last broadcast is STATUS_CHANGE with the key in FILE and the status name in STATUS.
        assertEquals(BROADCAST + "STATUS_CHANGE", change.getAction());
        assertEquals(KEY, change.getStringExtra("com.jaltania.uzsuralar.extra.FILE"));
        assertEquals("QUEUED", change.getStringExtra("com.jaltania.uzsuralar.extra.STATUS"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentOne() throws Exception {
        String other = "http://127.0.0.1/other.mp3";
        saveFile("a.cache", KEY);
        saveFile("b.cache", other);
        AudioCacheService service = host.start(CACHE + "LOAD_CACHE" + X + "FILENAME=a.cache");
        // Started directly with MERGE_AND_DELETE, so b.cache is loaded and folded into the current
        // a.cache instead of replacing it.
        host.start(new Intent(app, AudioCacheLoader.class)
                .putExtra("com.jaltania.uzsuralar.extra.FILENAME", "b.cache")
                .putExtra("com.jaltania.uzsuralar.extra.MERGE_AND_DELETE", true));

        assertEquals("a.cache", service.currentFile);
        assertTrue(service.isTracked(KEY));
        assertTrue(service.isTracked(other));
        assertFalse(app.getFileStreamPath("b.cache").exists());
        // The deleted file is remembered as notfound_b.cache in the AudioCacheService preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_b.cache", false));
    }

    @Test
    public void pastCapacityTheOldestFilesAreDeleted() throws Exception {
        AudioCacheService service = host.start(CACHE + "START");
        service.setCacheFlag("http://127.0.0.1/0.mp3", true);
        service.setCacheFlag("http://127.0.0.1/1.mp3", true);
        File deletable = new File(service.getFilePath("http://127.0.0.1/0.mp3"));
        File undeletable = new File(service.getFilePath("http://127.0.0.1/1.mp3"));
        // A child inside makes key 1's path a non-empty directory, which File.delete cannot
        // remove.
        new File(undeletable, "inside").mkdirs();
        assertTrue(deletable.createNewFile());

        // Keys 0 to capacity+1 make capacity+2 entries, so exactly two evictions happen: key 0
        // when key capacity is added, and key 1 with the last one.
        for (int i = 2; i <= AudioCacheService.getDefaultCapacity() + 1; i++) {
            service.setCacheFlag("http://127.0.0.1/" + i + ".mp3", true);
        }
        host.run();
        assertFalse(deletable.exists());
        assertFalse(service.isTracked("http://127.0.0.1/0.mp3"));
        assertFalse(service.isTracked("http://127.0.0.1/1.mp3"));
        // Key 0's file is deleted and reported with its path in TO_PATH; key 1's failed delete
        // gives ERROR with the unable_to_delete_file message.
        assertEquals(List.of(BROADCAST + "DELETED", BROADCAST + "ERROR"), host.actions());
        assertEquals(deletable.getPath(), host.broadcasts.get(0).getStringExtra("com.jaltania.uzsuralar.extra.TO_PATH"));
        assertEquals(app.getString(R.string.unable_to_delete_file, undeletable.getPath()),
                host.last().getStringExtra("com.jaltania.uzsuralar.extra.ERROR_MESSAGE"));
    }
}
