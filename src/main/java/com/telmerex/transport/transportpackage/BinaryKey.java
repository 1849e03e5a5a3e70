package com.telmerex.transport.transportpackage;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * The key of a binary variant. Variants of one binary share its id; no variant id and an empty one are the
 * same variant.
 */
public class BinaryKey extends MetaKey {

    @XmlAttribute(name = "VariantId")
    private String variantId;

    public String getVariantId() {
        return variantId;
    }

    @Override
    public String identity() {
        return getId() + "#" + (variantId == null ? "" : variantId);
    }
}
