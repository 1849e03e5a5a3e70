package com.telmerex.transport.transportpackage;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * The key of a template: its output type (e.g. {@code XmlDocument}, {@code ASCX}) and whether it renders
 * dynamic component presentations.
 */
public class TemplateKey extends MetaKey {

    @XmlAttribute(name = "Type")
    private String type;
    @XmlAttribute(name = "Dynamic")
    private boolean dynamic;

    public TemplateKey() {
    }

    /**
     * Takes the id and type from the template's metadata, and the file name and dynamic flag as given.
     */
    public TemplateKey(Template template, String name, boolean dynamic) {
        setId(template.getId());
        setName(name);
        this.type = template.getType();
        this.dynamic = dynamic;
    }

    public String getType() {
        return type;
    }

    public boolean isDynamic() {
        return dynamic;
    }
}
