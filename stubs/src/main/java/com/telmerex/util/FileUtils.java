/* Stand-in for the maker's utility library: whole-file reads/writes, copies and folder removal. */
package com.telmerex.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class FileUtils {

    public static final String PATH_SEPARATOR = File.separator;

    private FileUtils() {
    }

    /** Reads the whole file in the platform default charset. */
    public static String readFile(File file) throws IOException {
        return Files.readString(file.toPath(), Charset.defaultCharset());
    }

    public static String readEncodedFile(File file, String charsetName) throws IOException {
        return Files.readString(file.toPath(), Charset.forName(charsetName));
    }

    /** Writes (overwrites) the file in the platform default charset. */
    public static void writeFile(File file, String content) throws IOException {
        Files.writeString(file.toPath(), content, Charset.defaultCharset());
    }

    public static void writeEncodedFile(File file, String content, String charsetName) throws IOException {
        Files.writeString(file.toPath(), content, Charset.forName(charsetName));
    }

    public static void writeUTF8File(File file, String content) throws IOException {
        Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
    }

    /** Copies a file, creating missing parent folders; an existing target is replaced only when overwrite is set. */
    public static void copy(File source, File destination, boolean overwrite) throws IOException {
        Path target = destination.toPath();
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        if (overwrite) {
            Files.copy(source.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.copy(source.toPath(), target);
        }
    }

    public static void removeFolder(File folder) throws IOException {
        removeFolder(folder, false);
    }

    /**
     * Deletes the folder with all its content; a missing folder is a no-op. The flag is accepted for the
     * callers' signature; both values remove the folder itself too.
     */
    public static void removeFolder(File folder, boolean flag) throws IOException {
        if (!folder.exists()) {
            return;
        }
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path path : paths) {
            Files.deleteIfExists(path);
        }
    }

    /** Deletes a file; returns false when it could not be deleted. */
    public static boolean removeFile(File file) {
        return file.delete();
    }
}
