package com.quadedor;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.Stream;

import standin.AppBackend;
import standin.StandInServer;

import static org.junit.Assert.assertFalse;

/**
 * Each test is a new install in a new process ({@link StartApp#freshInstall}), against the app
 * backend stand-in answering from a copy of its data that the test may {@link #edit}; after the
 * test the stand-in answers from its own data again (and runs, should the test have stopped it),
 * and the default locale is the one before.
 */
public class FreshInstall extends ExternalResource {

    private File data;
    private Locale locale;

    @Override
    protected void before() throws Throwable {
        // Clears the app's singletons before anything reads the old install's state.
        StartApp.freshInstall();
        // Tests may force another language through the default locale; kept to restore it after.
        locale = Locale.getDefault();
        data = Files.createTempDirectory("app-data").toFile();
        // Walk visits a directory before its contents, so each subdirectory is created before its
        // files.
        try (Stream<Path> files = Files.walk(StandInServer.DATA.toPath())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = data.toPath().resolve(StandInServer.DATA.toPath().relativize(file).toString());
                // The root maps to the temporary directory itself, which already exists, so it is
                // skipped. A subdirectory not yet present is "copied", which creates it empty.
                if (!Files.isDirectory(target)) {
                    Files.copy(file, target);
                }
            }
        }
        System.setProperty(AppBackend.DATA_PROPERTY, data.getPath());
    }

    @Override
    protected void after() {
        System.clearProperty(AppBackend.DATA_PROPERTY);
        Locale.setDefault(locale);
        try {
            // A test may have stopped the server; the next test expects it running.
            StandInServer.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Replaces the first match in one of the backend's data files. */
    public void edit(String file, String regex, String replacement) throws IOException {
        Path path = new File(data, file).toPath();
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        // The replacement follows Matcher rules: "$1" inserts a group, and backslashes must be
        // doubled.
        String edited = text.replaceFirst(regex, replacement);
        // A regex that no longer matches fails here, instead of letting the test run on unedited
        // data.
        assertFalse("nothing to edit in " + file, edited.equals(text));
        Files.write(path, edited.getBytes(StandardCharsets.UTF_8));
    }
}
