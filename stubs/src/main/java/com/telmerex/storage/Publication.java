/* Stand-in for the maker's content data store (here a small file-system store): a stored publication. */
package com.telmerex.storage;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A publication as it is stored.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Publication implements Serializable {

    private int id;
    private String key;
    private String multimediaPath;
    private String multimediaUrl;
    private String publicationPath;
    private String publicationUrl;
    private String title;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMultimediaPath(String multimediaPath) {
        this.multimediaPath = multimediaPath;
    }

    public void setMultimediaUrl(String multimediaUrl) {
        this.multimediaUrl = multimediaUrl;
    }

    public void setPublicationPath(String publicationPath) {
        this.publicationPath = publicationPath;
    }

    public void setPublicationUrl(String publicationUrl) {
        this.publicationUrl = publicationUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
