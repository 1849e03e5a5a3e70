/* Stand-in for the maker's taxonomy model: a keyword (or structure group) with its typed metadata. */
package com.telmerex.taxonomies;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Keyword")
@XmlAccessorType(XmlAccessType.FIELD)
public class Keyword implements Serializable {

    private String keywordURI;
    private String title;
    private String key;
    private String parentKeywordURI;
    private boolean useForIdentification;
    /** One entry per value: a multi-valued field gives several entries with the same name. */
    @XmlElement(name = "Meta")
    private List<Meta> metadata = new ArrayList<>();

    public Keyword() {
    }

    public Keyword(String keywordURI, String title, String key, String parentKeywordURI,
            boolean useForIdentification) {
        this.keywordURI = keywordURI;
        this.title = title;
        this.key = key;
        this.parentKeywordURI = parentKeywordURI;
        this.useForIdentification = useForIdentification;
    }

    public String getKeywordURI() {
        return keywordURI;
    }

    /** Adds a metadata value, typed by the caller (String, Double or Date). */
    public void addMetadata(String name, Serializable value) {
        metadata.add(new Meta(name, value));
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Meta implements Serializable {
        private String name;
        private Object value;

        public Meta() {
        }

        Meta(String name, Object value) {
            this.name = name;
            this.value = value;
        }
    }
}
