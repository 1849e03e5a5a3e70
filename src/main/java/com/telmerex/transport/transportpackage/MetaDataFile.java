package com.telmerex.transport.transportpackage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;

/**
 * A metadata file of the package: a root element holding one entry per item. Each subclass is the root of
 * one type of file and knows its entry class.
 */
public class MetaDataFile {

    @XmlAnyElement(lax = true)
    private List<Object> entries = new ArrayList<>();

    public Iterator<Object> iterator() {
        return entries.iterator();
    }

    /**
     * @return the entry that describes the item of the key (same id; for binaries the same variant too; for
     * component presentations the same component and template), or null when there is none
     */
    public Object getMetaData(MetaKey key) {
        for (Object entry : entries) {
            if (entry instanceof Entry && ((Entry) entry).identity().equals(key.identity())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * An entry or key, identified by a string built from its ids.
     */
    public interface Entry {
        String identity();
    }
}
