/* Stand-in for the maker's utility library: a TCM URI value (tcm:publication-item-type). */
package com.telmerex.util;

import java.io.Serializable;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TCMURI implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Pattern FORMAT = Pattern.compile("tcm:(\\d+)-(\\d+)-(\\d+)");

    public static final TCMURI NULL_URI = new TCMURI(0, 0, 0);

    private final int publicationId;
    private final int itemId;
    private final int itemType;

    public TCMURI(String uri) throws ParseException {
        Matcher m = uri == null ? null : FORMAT.matcher(uri.trim());
        if (m == null || !m.matches()) {
            throw new ParseException("Invalid TCM URI: " + uri, 0);
        }
        try {
            publicationId = Integer.parseInt(m.group(1));
            itemId = Integer.parseInt(m.group(2));
            itemType = Integer.parseInt(m.group(3));
        } catch (NumberFormatException e) {
            throw new ParseException("Invalid TCM URI: " + uri, 0);
        }
    }

    private TCMURI(int publicationId, int itemId, int itemType) {
        this.publicationId = publicationId;
        this.itemId = itemId;
        this.itemType = itemType;
    }

    public int getPublicationId() {
        return publicationId;
    }

    public int getItemId() {
        return itemId;
    }

    public int getItemType() {
        return itemType;
    }

    @Override
    public String toString() {
        return "tcm:" + publicationId + "-" + itemId + "-" + itemType;
    }

    /** Equal to another TCMURI with the same values. */
    @Override
    public boolean equals(Object o) {
        if (o instanceof TCMURI) {
            TCMURI other = (TCMURI) o;
            return publicationId == other.publicationId && itemId == other.itemId && itemType == other.itemType;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
