/*
 * Models one folder of a transport package as JAXB reads it: its name, its path from the package
 * root, the keys of its files and its nested sections, which repeat the same shape to any depth.
 */
package com.telmerex.transport.transportpackage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * A folder of package files: the keys of its files and its sub-sections. The relative path is the folder
 * from the package root, ending in a separator, e.g. {@code pages/}.
 */
public class Section {

    @XmlAttribute(name = "Name")
    private String name;
    @XmlAttribute(name = "RelativePath")
    private String relativePath;
    /**
     * The child element name picks the MetaKey subclass to create, so keys of every kind share one
     * list in document order.
     */
    @XmlElements({
            @XmlElement(name = "PageKey", type = PageKey.class),
            @XmlElement(name = "ComponentKey", type = ComponentKey.class),
            @XmlElement(name = "ComponentPresentationKey", type = ComponentPresentationKey.class),
            @XmlElement(name = "BinaryKey", type = BinaryKey.class),
            @XmlElement(name = "SchemaKey", type = SchemaKey.class),
            @XmlElement(name = "TemplateKey", type = TemplateKey.class),
            @XmlElement(name = "StructureGroupKey", type = StructureGroupKey.class),
            @XmlElement(name = "TaxonomyKey", type = TaxonomyKey.class)})
    private List<MetaKey> fileItems = new ArrayList<>();
    /**
     * Starts empty, so a section without nested Section elements gives an empty list rather than
     * null.
     */
    @XmlElement(name = "Section")
    private List<Section> subSections = new ArrayList<>();

    public String getName() {
        return name;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public Iterator<MetaKey> getFileItems() {
        return fileItems.iterator();
    }

    /**
     * Returns the backing list itself, so changes by the caller alter this section.
     */
    public List<Section> getSubSections() {
        return subSections;
    }
}
