/* Stand-in for the maker's utility library: a content-delivery item URI (publication, type, ids, variant). */
package com.telmerex.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class TCDURI implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int publicationId;
    private final long itemType;
    private final long[] itemIds;
    private final String variantId;

    public TCDURI(int publicationId, long itemType, long itemId) {
        this(publicationId, itemType, new long[]{itemId}, null);
    }

    public TCDURI(int publicationId, long itemType, long itemId, String variantId) {
        this(publicationId, itemType, new long[]{itemId}, variantId);
    }

    public TCDURI(int publicationId, long itemType, long[] itemIds) {
        this(publicationId, itemType, itemIds, null);
    }

    public TCDURI(TCMURI uri) {
        this(uri.getPublicationId(), uri.getItemType(), uri.getItemId());
    }

    private TCDURI(int publicationId, long itemType, long[] itemIds, String variantId) {
        this.publicationId = publicationId;
        this.itemType = itemType;
        this.itemIds = itemIds;
        this.variantId = variantId == null || variantId.isEmpty() ? null : variantId;
    }

    public int getPublicationId() {
        return publicationId;
    }

    public long getItemType() {
        return itemType;
    }

    public long getItemId() {
        return itemIds[0];
    }

    public long[] getItemIds() {
        return itemIds;
    }

    public String getVariantId() {
        return variantId;
    }

    /** For example {@code tcd:1-23-64}, {@code tcd:1-23-45-73014444080}, {@code tcd:1-5-481036337168;v1}. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("tcd:").append(publicationId);
        for (long id : itemIds) {
            sb.append('-').append(id);
        }
        sb.append('-').append(itemType);
        return variantId == null ? sb.toString() : sb.append(';').append(variantId).toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TCDURI)) {
            return false;
        }
        TCDURI other = (TCDURI) o;
        return publicationId == other.publicationId && itemType == other.itemType
                && Arrays.equals(itemIds, other.itemIds) && Objects.equals(variantId, other.variantId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(publicationId, itemType, Arrays.hashCode(itemIds), variantId);
    }
}
