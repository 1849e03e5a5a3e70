/* Stand-in for the maker's content data store (here a small file-system store): binary content on disk. */
package com.telmerex.storage.filesystem;

import com.telmerex.storage.dao.BinaryContentDAO;

import java.io.File;

/**
 * Binary content kept as files under {@code <storage root>/<publication id>/binaries}.
 */
public class FSBinaryContentDAO implements BinaryContentDAO {

    private final File root;

    public FSBinaryContentDAO(File root) {
        this.root = root;
    }

    /** @return the publication's binary folder */
    public File getStorageLocation(int publicationId) {
        return new File(new File(root, String.valueOf(publicationId)), "binaries");
    }
}
