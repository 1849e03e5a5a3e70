/* Stand-in for the host service's binary storage API: the storage a step gets, rooted at a base path. */
package com.jaldeza.delivery.deployer.api.binarystorage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public interface BinaryStorage extends BinaryStorageBase {

    /** The storage root (absolute). */
    String getBasePath();

    /** Names of the entries directly under the folder; empty when the folder does not exist. */
    List<String> listFolder(String folder) throws IOException;

    /** Deletes the folder with its content; the flag is accepted for the callers' signature. */
    void removeFolder(File folder, boolean flag) throws IOException;

    void delete(String path) throws IOException;

    void move(Path source, Path target) throws IOException;

    /** Extracts the archive's entries verbatim under targetDir. */
    void unzip(File zipFile, File targetDir) throws IOException;

    boolean renameTo(File source, File target);
}
