/* Stand-in for the maker's taxonomy transformer: reads a taxonomy RDF/XML file into keywords. */
package com.telmerex.broker.taxonomies;

import com.telmerex.taxonomies.Keyword;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads {@code tax:Keyword} nodes ({@code rdf:about} = keyword URI; {@code tax:title}, {@code tax:key},
 * {@code tax:parent rdf:resource}, {@code tax:metadata}). The element inside {@code tax:metadata} is in the
 * namespace of the keyword's metadata schema; its child elements are the values, typed by that schema's
 * type map: number gives a Double, date a Date, anything else (or no schema) the text.
 */
public class TaxonomyCMTransformer {

    static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    static final String TAX_NS = "urn:taxonomy#";

    private final Map<?, ?> schemaTypeMaps;
    private final boolean useForIdentification;

    /** @param schemaTypeMaps schema namespace to type map (field name to type name) */
    public TaxonomyCMTransformer(Map<?, ?> schemaTypeMaps, boolean useForIdentification) {
        this.schemaTypeMaps = schemaTypeMaps;
        this.useForIdentification = useForIdentification;
    }

    public List<Keyword> transformTaxonomy(File rdfFile) {
        NodeList nodes = StructureGroupCMTransformer.parse(rdfFile).getElementsByTagNameNS(TAX_NS, "Keyword");
        List<Keyword> keywords = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            Element parent = child(node, "parent");
            Keyword keyword = new Keyword(node.getAttributeNS(RDF_NS, "about"), text(child(node, "title")),
                    text(child(node, "key")), parent == null ? null : parent.getAttributeNS(RDF_NS, "resource"),
                    useForIdentification);
            Element metadata = child(node, "metadata");
            Element fields = metadata == null ? null : firstElement(metadata.getFirstChild());
            if (fields != null) {
                Map<?, ?> types = (Map<?, ?>) schemaTypeMaps.get(fields.getNamespaceURI());
                for (Element field = firstElement(fields.getFirstChild()); field != null;
                        field = firstElement(field.getNextSibling())) {
                    Object type = types == null ? null : types.get(field.getLocalName());
                    keyword.addMetadata(field.getLocalName(), typed(String.valueOf(type), field.getTextContent()));
                }
            }
            keywords.add(keyword);
        }
        return keywords;
    }

    private static Serializable typed(String type, String value) {
        switch (type) {
            case "number":
                return Double.valueOf(value.trim());
            case "date":
                try {
                    return DatatypeFactory.newInstance().newXMLGregorianCalendar(value.trim())
                            .toGregorianCalendar().getTime();
                } catch (DatatypeConfigurationException e) {
                    throw new IllegalStateException(e);
                }
            default:
                return value;
        }
    }

    private static Element child(Element parent, String localName) {
        NodeList children = parent.getElementsByTagNameNS(TAX_NS, localName);
        return children.getLength() == 0 ? null : (Element) children.item(0);
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent();
    }

    /** The node itself or its first following sibling that is an element, else null. */
    private static Element firstElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }
}
