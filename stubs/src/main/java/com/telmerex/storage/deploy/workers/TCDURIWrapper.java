/* Stand-in for the maker's content data store (here a small file-system store): an item identity for matching. */
package com.telmerex.storage.deploy.workers;

import com.telmerex.util.TCDURI;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies an item by publication, item type and first item id only, so that a stored
 * component presentation ({component, template}) matches the package's one-id form.
 */
public class TCDURIWrapper implements Serializable {

    private final TCDURI uri;

    public TCDURIWrapper(TCDURI uri) {
        this.uri = uri;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TCDURIWrapper)) {
            return false;
        }
        TCDURI otherUri = ((TCDURIWrapper) other).uri;
        return uri.getPublicationId() == otherUri.getPublicationId() && uri.getItemType() == otherUri.getItemType()
                && uri.getItemId() == otherUri.getItemId();
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri.getPublicationId(), uri.getItemType(), uri.getItemId());
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
