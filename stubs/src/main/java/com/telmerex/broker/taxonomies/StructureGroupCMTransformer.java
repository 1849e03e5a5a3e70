/* Stand-in for the maker's structure-group transformer: reads the package's structure-group XML into keywords. */
package com.telmerex.broker.taxonomies;

import com.telmerex.taxonomies.Keyword;
import com.telmerex.util.xml.XMLUtils;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads nested {@code <StructureGroup Id="tcm:.." Title=".." Path=".."/>} elements, the document element
 * being the root group. Keywords come in document order, so the first is the root group.
 */
public class StructureGroupCMTransformer {

    private static final String STRUCTURE_GROUP = "StructureGroup";

    public List<Keyword> transformStructureGroup(File structureGroupFile) {
        NodeList groups = parse(structureGroupFile).getElementsByTagName(STRUCTURE_GROUP);
        List<Keyword> keywords = new ArrayList<>();
        for (int i = 0; i < groups.getLength(); i++) {
            Element group = (Element) groups.item(i);
            Node parent = group.getParentNode();
            String parentURI = STRUCTURE_GROUP.equals(parent.getNodeName())
                    ? ((Element) parent).getAttribute("Id") : null;
            keywords.add(new Keyword(group.getAttribute("Id"), group.getAttribute("Title"),
                    group.getAttribute("Path"), parentURI, false));
        }
        return keywords;
    }

    /** Parses with {@link XMLUtils#newDocumentBuilder()}; a bad or missing file is unchecked. */
    static Document parse(File file) {
        try {
            return XMLUtils.newDocumentBuilder().parse(file);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalArgumentException("Cannot read " + file, e);
        }
    }
}
