package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Names one item of the package: its id and, for items with a file, the file name in its section.
 */
public abstract class MetaKey implements MetaDataFile.Entry {

    @XmlAttribute(name = "Id")
    private TCMURI id;
    @XmlAttribute(name = "Name")
    private String name;

    public TCMURI getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    protected void setId(TCMURI id) {
        this.id = id;
    }

    protected void setName(String name) {
        this.name = name;
    }

    @Override
    public String identity() {
        return String.valueOf(id);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + identity();
    }
}
