package com.jaltania.uzsuralar;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * Does Android's part for the app's services: builds each started service once and keeps it while
 * it runs, delivers intents with onStartCommand, runs the main looper, the services' worker threads
 * and AsyncTasks until nothing is left to do, and records (or prints) every local broadcast.
 */
class Host {
    final List<Intent> broadcasts = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    Host(PrintStream out) {
        // a new process: the static registries start empty
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // A broadcast matches only if the filter lists each of its categories, so DEFAULT is
        // listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these actions are recorded; a new broadcast action must be added here to be seen.
        String[][] actions = {
                {"com.jaltania.uzsuralar.AudioCache.broadcast.", "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE LOADED CANCELLED DELETED ERROR SAVED STATUS_CHANGE"},
                {"com.jaltania.uzsuralar.FileDownloader.broadcast.", "DOWNLOADING PROGRESS DOWNLOADED ERROR"},
                {"com.jaltania.uzsuralar.AudioCacheLoader.broadcast.", "LOADED FILE_NOT_FOUND ERROR"},
                {"com.jaltania.uzsuralar.AudioCacheSaver.broadcast.", "SAVED ERROR"},
                {"com.jaltania.uzsuralar.AudioCacheUpdater.broadcast.", "SAVED ERROR"},
                {PlaylistManager.getActionPrefix() + "broadcast.", "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED ERROR"}};
        for (String[] group : actions) {
            for (String name : group[1].split(" ")) {
                filter.addAction(group[0] + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (out != null) {
                    out.println(intent.getAction() + " " + intent.getExtras());
                }
            }
        }, filter);
    }

    Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    /** The actions of the recorded broadcasts, in the order they were received. */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * An intent from a line: the service's class name, the action, then extras as name=value; a
     * value true or false is a boolean, digits ending in L a long, @array/NAME the id of that
     * array, anything else a string.
     */
    static Intent intent(String line) {
        Context app = RuntimeEnvironment.getApplication();
        // Words are split on whitespace, so no value can hold a space.
        String[] words = line.trim().split("\\s+");
        Intent intent = new Intent(words[1]).setClassName(app, "com.jaltania.uzsuralar." + words[0]);
        for (int i = 2; i < words.length; i++) {
            // The name ends at the first '=', so a value such as a URI may hold more.
            String name = words[i].substring(0, words[i].indexOf('=')), value = words[i].substring(name.length() + 1);
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(name, Boolean.parseBoolean(value));
            } else if (value.matches("\\d+L")) {
                intent.putExtra(name, Long.parseLong(value.substring(0, value.length() - 1)));
            } else if (value.startsWith("@array/")) {
                // Cuts off "@array/"; an unknown name gives the id 0.
                intent.putExtra(name, app.getResources().getIdentifier(value.substring(7), "array", app.getPackageName()));
            } else {
                intent.putExtra(name, value);
            }
        }
        return intent;
    }

    <T extends Service> T start(String line) throws Exception {
        return start(intent(line));
    }

    /** Delivers the intent and runs until nothing is left to do. */
    <T extends Service> T start(Intent intent) throws Exception {
        T service = deliver(intent);
        run();
        return service;
    }

    /** Hands the intent to its service's onStartCommand; the work it queues waits for run(). */
    @SuppressWarnings("unchecked")
    <T extends Service> T deliver(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            // Created once per class; later intents for it reach the same instance.
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            if (controller.get() instanceof IntentService) {
                // Paused so queued intents wait for run() instead of being handled at once.
                shadowOf(workerLooper(controller.get())).pause();
            }
            services.put(name, controller);
        }
        // Each delivery gets a new start id, as Android gives.
        controller.withIntent(intent).startCommand(0, ++startId);
        return (T) controller.get();
    }

    private static Looper workerLooper(Service service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    void run() throws Exception {
        // Each step can post more work or start services, so it repeats until all are quiet.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Services started with startService during the run are delivered here.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                deliver(next);
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    shadowOf(workerLooper(controller.get())).idle();
                }
            }
            // The serial executor runs tasks in order, so waiting for this empty one waits for
            // every AsyncTask queued before it.
            FutureTask<Object> asyncTasks = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(asyncTasks);
            asyncTasks.get();
        } while (!shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

        // as Android does, a service that has stopped itself is destroyed
        services.values().removeIf(controller -> shadowOf(controller.get()).isStoppedBySelf() && controller.destroy() != null);
    }
}
