/* Stand-in for the maker's content data store (here a small file-system store): the DAO kinds. */
package com.telmerex.storage;

/**
 * The kinds of DAO StorageManagerFactory.getDAO hands out.
 */
public enum StorageTypeMapping {
    /** Binaries without a URI, kept in the publication's binary folder. */
    BINARY_CONTENT,
    /** Binary metadata: the item store. */
    BINARY_META,
    /** Any other item: the item store. */
    ITEM_META
}
