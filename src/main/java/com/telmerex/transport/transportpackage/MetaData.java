package com.telmerex.transport.transportpackage;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Names the metadata file of one type, e.g. {@code <MetaData Type="Pages" Name="pages.xml"/>}.
 */
public class MetaData {

    @XmlAttribute(name = "Type")
    private String type;
    @XmlAttribute(name = "Name")
    private String name;

    public String getType() {
        return type;
    }

    /**
     * @return the file name relative to the package folder
     */
    public String getName() {
        return name;
    }
}
