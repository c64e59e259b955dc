package com.jaltania.uzsuralar;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app's services under Robolectric with the intents of a file, one a line (see
 * Host.intent), and prints what they broadcast:
 * mvn -q test -Dtest=Start -Dintents=FILE [-Dfiles=DIR]
 * With DIR, the app's private files start as a copy of DIR and are copied back at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String files = System.getProperty("files");
        // Copied in before any intent runs, so that the services see these files.
        if (files != null) {
            copy(new File(files), app.getFilesDir());
        }
        Host host = new Host(System.out);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("intents")))) {
            // Blank lines are skipped.
            if (!line.isBlank()) {
                host.start(line);
            }
        }
        if (files != null) {
            // Copied back only after every intent has run, so that later runs start from the
            // result.
            copy(app.getFilesDir(), new File(files));
        }
    }

    private static void copy(File from, File to) throws IOException {
        to.mkdirs();
        // from must be an existing directory, since listFiles gives null otherwise; subdirectories
        // are not copied.
        for (File file : from.listFiles(File::isFile)) {
            // Files already in the target are overwritten; files not in the source stay.
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
