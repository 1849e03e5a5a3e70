/*
 * Holds one publication's attributes from the processor instructions; package-level field access
 * lets JAXB fill each private field straight from its XML attribute, so the class needs only
 * getters.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A publication to deploy, given as an argument of the processor instructions.
 */
public class Publication {

    /**
     * Converted from its string form, e.g. tcm:0-1-1, by the package-wide TCMURI adapter.
     */
    @XmlAttribute(name = "PublicationId")
    private TCMURI publicationId;
    @XmlAttribute(name = "Key")
    private String key;
    @XmlAttribute(name = "Title")
    private String title;
    @XmlAttribute(name = "PublicationPath")
    private String publicationPath;
    @XmlAttribute(name = "PublicationUrl")
    private String publicationUrl;
    @XmlAttribute(name = "MultimediaPath")
    private String multimediaPath;
    @XmlAttribute(name = "MultimediaUrl")
    private String multimediaUrl;

    public TCMURI getPublicationId() {
        return publicationId;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getPublicationPath() {
        return publicationPath;
    }

    public String getPublicationUrl() {
        return publicationUrl;
    }

    public String getMultimediaPath() {
        return multimediaPath;
    }

    public String getMultimediaUrl() {
        return multimediaUrl;
    }
}
