package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import java.util.HashMap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import org.w3c.dom.Document;

/**
 * An item with a schema: besides its ids it carries the schema information the deployer looks up for it.
 */
public abstract class Item implements MetaDataFile.Entry {

    @XmlAttribute(name = "Id")
    private TCMURI id;
    @XmlAttribute(name = "SchemaId")
    private TCMURI schemaId;
    @XmlAttribute(name = "SchemaNamespace")
    private String schemaNamespace;
    @XmlTransient
    private Document schema;
    @XmlTransient
    private HashMap typeMap;

    public TCMURI getId() {
        return id;
    }

    public TCMURI getSchemaId() {
        return schemaId;
    }

    public String getSchemaNamespace() {
        return schemaNamespace;
    }

    public void setSchemaNamespace(String schemaNamespace) {
        this.schemaNamespace = schemaNamespace;
    }

    public void setSchema(Document schema) {
        this.schema = schema;
    }

    /**
     * @return the custom metadata field types of the schema, by field name
     */
    public HashMap getTypeMap() {
        return typeMap;
    }

    public void setTypeMap(HashMap typeMap) {
        this.typeMap = typeMap;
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
