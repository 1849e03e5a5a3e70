package com.telmerex.transport.transportpackage;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Element;

/**
 * The metadata of a binary variant: the structure group and URL it is published to, and the path a binary
 * without a URI is copied to, relative to the publication's binary folder.
 */
@XmlRootElement(name = "Binary")
public class Binary extends BinaryKey {

    @XmlAttribute(name = "StructureGroupId")
    private String structureGroupId;
    @XmlAttribute(name = "URLPath")
    private String urlPath;
    @XmlAttribute(name = "Path")
    private String path;
    @XmlAnyElement
    private Element customMeta;

    public String getStructureGroupId() {
        return structureGroupId;
    }

    public String getURLPath() {
        return urlPath;
    }

    public String getPath() {
        return path;
    }

    public void setCustomMeta(Element customMeta) {
        this.customMeta = customMeta;
    }
}
