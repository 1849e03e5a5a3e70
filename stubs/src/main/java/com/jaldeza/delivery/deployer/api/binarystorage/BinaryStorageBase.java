/* Stand-in for the host service's binary storage API: basic file access used by the plug-in. */
package com.jaldeza.delivery.deployer.api.binarystorage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

public interface BinaryStorageBase {

    /** Works on absolute paths; relative ones resolve against the working directory. */
    BinaryStorageBase INSTANCE = new FileSystemBinaryStorage("");

    /** Reads a whole file. */
    Function<File, byte[]> fileReader();

    /** Writes or overwrites a whole file, creating missing parent folders. */
    BiConsumer<File, byte[]> fileWriter();

    /** Reads the named file inside the folder as UTF-8 text. */
    BiFunction<File, String, String> folderFileReader();

    /** The content of the file, empty when there is no such file. */
    Optional<InputStream> get(File file);

    /** True when the file or folder exists. */
    boolean contains(String path);

    /** Creates each folder with its parents; existing folders are fine. */
    void createDirectories(Path... paths) throws IOException;
}
