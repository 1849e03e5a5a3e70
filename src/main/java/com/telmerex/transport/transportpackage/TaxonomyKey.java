package com.telmerex.transport.transportpackage;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The key of a taxonomy file, with the schemas its keywords' metadata use.
 */
public class TaxonomyKey extends MetaKey {

    @XmlAttribute(name = "UseForIdentification")
    private boolean useForIdentification;
    @XmlElement(name = "SchemaKey")
    private List<SchemaKey> schemas;

    public boolean isUseForIdentification() {
        return useForIdentification;
    }

    /**
     * @return the schemas, or null when none are listed
     */
    public List<SchemaKey> getSchemas() {
        return schemas;
    }
}
