/* Stand-in for the maker's content data store (here a small file-system store): binary content access. */
package com.telmerex.storage.dao;

/**
 * Access to the content of binaries.
 */
public interface BinaryContentDAO {
}
