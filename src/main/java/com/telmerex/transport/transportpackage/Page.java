/*
 * JAXB-bound metadata of one page, read from the page metadata file. It exposes the character set
 * plus iterators over the binary and component-presentation keys the page references.
 */
package com.telmerex.transport.transportpackage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The metadata of a page: its character set and the binaries and component presentations it uses.
 */
@XmlRootElement(name = "Page")
public class Page extends Item {

    @XmlAttribute(name = "CharsetName")
    private String charsetName;
    /**
     * The lists start out empty, so a page without such elements gives empty iterators instead of
     * null.
     */
    @XmlElement(name = "BinaryKey")
    private List<BinaryKey> binaryKeys = new ArrayList<>();
    @XmlElement(name = "ComponentPresentationKey")
    private List<ComponentPresentationKey> componentPresentationKeys = new ArrayList<>();

    public String getCharsetName() {
        return charsetName;
    }

    /**
     * The iterator runs over the live list, so removing through it changes the page.
     */
    public Iterator<BinaryKey> getBinaryKeys() {
        return binaryKeys.iterator();
    }

    public Iterator<ComponentPresentationKey> getComponentPresentationKeys() {
        return componentPresentationKeys.iterator();
    }
}
