package com.telmerex.transport.transportpackage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The metadata of a component presentation: whether it was rendered, its content type and character set,
 * and the binaries it uses.
 */
@XmlRootElement(name = "ComponentPresentation")
public class ComponentPresentation extends ComponentPresentationKey {

    @XmlAttribute(name = "Rendered")
    private Boolean rendered;
    @XmlAttribute(name = "ContentType")
    private String contentType;
    @XmlAttribute(name = "CharsetName")
    private String charsetName;
    @XmlElement(name = "BinaryKey")
    private List<BinaryKey> binaryKeys = new ArrayList<>();

    /**
     * @return false when not rendered; null counts as rendered
     */
    public Boolean isRendered() {
        return rendered;
    }

    public Iterator<BinaryKey> getBinaryKeys() {
        return binaryKeys.iterator();
    }

    public ComponentPresentationMetaFacade getComponentPresentationMetaFacade() {
        return new ComponentPresentationMetaFacade();
    }

    /**
     * The presentation's content type (e.g. {@code ASP VBScript}) and character set.
     */
    public class ComponentPresentationMetaFacade {

        public String getContentType() {
            return contentType;
        }

        public String getCharsetName() {
            return charsetName;
        }
    }
}
