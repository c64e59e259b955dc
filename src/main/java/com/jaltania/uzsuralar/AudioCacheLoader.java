/*
 * Turns a saved audio cache file into a map on the IntentService worker thread, one request at a
 * time, and reports the outcome by local broadcast. The map is registered before the broadcast
 * goes out, and the broadcast carries the file name and the MERGE_AND_DELETE flag taken from the
 * request.
 */
package com.jaltania.uzsuralar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved audio cache file on its worker thread, registers the map under the file's name
 * with AudioCacheService.registerMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.jaltania.uzsuralar.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerMap(fileName, AudioCacheMap.load(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }

        Intent broadcastIntent = new Intent("com.jaltania.uzsuralar.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jaltania.uzsuralar.extra.FILENAME", fileName);
        broadcastIntent.putExtra("com.jaltania.uzsuralar.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.jaltania.uzsuralar.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
