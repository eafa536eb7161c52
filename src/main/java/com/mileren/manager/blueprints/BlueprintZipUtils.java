/*
 * Writes every file and sub-folder under a folder into one zip archive, walking the tree once and
 * streaming each file's bytes into its entry; the folder itself gets no entry.
 */
package com.mileren.manager.blueprints;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder: entry names are relative to the folder, with '/' as separator, and sub-folders
 * get entries of their own ending in '/'.
 */
public class BlueprintZipUtils {

    /**
     * Creates zipFile, or truncates and overwrites it if it exists.
     */
    public static void zip(File dir, File zipFile) throws IOException {
        Path root = dir.toPath();
        try (OutputStream out = Files.newOutputStream(zipFile.toPath());
             ZipOutputStream zip = new ZipOutputStream(out);
             Stream<Path> tree = Files.walk(root)) {
            // Sorting puts each folder before its contents, because a path sorts before any longer
            // path that starts with it: a, a/b.txt, c.
            tree.filter(p -> !p.equals(root)).sorted().forEach(p -> {
                try {
                    // On Windows, sub\x.txt under the root becomes sub/x.txt.
                    String name = root.relativize(p).toString().replace(File.separatorChar, '/');
                    if (Files.isDirectory(p)) {
                        // A name ending in '/' marks a directory entry in the zip format.
                        zip.putNextEntry(new ZipEntry(name + "/"));
                    } else {
                        zip.putNextEntry(new ZipEntry(name));
                        Files.copy(p, zip);
                    }
                    zip.closeEntry();
                } catch (IOException e) {
                    // forEach cannot throw a checked exception, so the IOException leaves the
                    // lambda wrapped.
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException e) {
            // Unwraps it, so callers get the original IOException.
            throw e.getCause();
        }
    }
}
