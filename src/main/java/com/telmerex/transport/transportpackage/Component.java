package com.telmerex.transport.transportpackage;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Element;

/**
 * The metadata of a component. Its custom metadata is the child element of the Component element.
 */
@XmlRootElement(name = "Component")
public class Component extends Item {

    @XmlAttribute(name = "Multimedia")
    private boolean multimedia;
    @XmlAnyElement
    private Element customMeta;

    public Element getCustomMeta() {
        return customMeta;
    }

    public void setMultimedia(boolean multimedia) {
        this.multimedia = multimedia;
    }

    public ComponentMetaFacade getComponentMetaFacade() {
        return new ComponentMetaFacade();
    }

    /**
     * The component's custom metadata as the storage reads it.
     */
    public class ComponentMetaFacade {

        public Element getCustomMeta() {
            return customMeta;
        }
    }
}
