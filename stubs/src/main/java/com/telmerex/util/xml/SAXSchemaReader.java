/* Stand-in for the maker's schema reader: collects the metadata field types of a flattened schema. */
package com.telmerex.util.xml;

import java.util.HashMap;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** Reads the output of xslt/FlattenCustomMetaMultipleValues.xslt: each Field element gives Name to Type. */
public class SAXSchemaReader extends DefaultHandler {

    private final HashMap<String, String> types = new HashMap<>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("Field".equals(qName)) {
            types.put(attributes.getValue("Name"), attributes.getValue("Type"));
        }
    }

    /** Field name to type name (e.g. text, number, date); empty when the schema has no fields. */
    public HashMap<String, String> getTypes() {
        return types;
    }
}
