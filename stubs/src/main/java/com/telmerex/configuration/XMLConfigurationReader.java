/* Stand-in for the maker's configuration library: reads an XML file into a Configuration tree. */
package com.telmerex.configuration;

import com.telmerex.util.xml.XMLUtils;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Objects;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLConfigurationReader {

    /**
     * Reads the file at that path or, when there is no such file, the classpath resource of that name.
     * No schema validation.
     */
    public Configuration readConfiguration(String xmlFileName) throws ConfigurationException {
        File file = new File(xmlFileName);
        String systemId = file.isFile() ? file.toURI().toString() : Objects.toString(getResource(xmlFileName), null);
        if (systemId == null) {
            throw new ConfigurationException("Configuration not found as file or classpath resource: " + xmlFileName);
        }
        return readConfiguration(new InputSource(systemId), null);
    }

    /**
     * Parses the source (external entities off), validates it against the XSD classpath
     * resource schemaName (skipped when null) and returns the root element.
     */
    public Configuration readConfiguration(InputSource source, String schemaName) throws ConfigurationException {
        try {
            DocumentBuilder builder = XMLUtils.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            Document document = builder.parse(source);
            if (schemaName != null) {
                validate(document, schemaName);
            }
            return toConfiguration(document.getDocumentElement());
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new ConfigurationException("Cannot read configuration: " + e.getMessage(), e);
        }
    }

    private void validate(Document document, String schemaName) throws ConfigurationException, SAXException,
            IOException {
        URL schemaUrl = getResource(schemaName);
        if (schemaUrl == null) {
            throw new ConfigurationException("Schema not found on the classpath: " + schemaName);
        }
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemaUrl).newValidator()
                .validate(new DOMSource(document));
    }

    private static URL getResource(String name) {
        String path = name.startsWith("/") ? name.substring(1) : name;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = loader == null ? null : loader.getResource(path);
        return url != null ? url : XMLConfigurationReader.class.getClassLoader().getResource(path);
    }

    private static Configuration toConfiguration(Element element) {
        Configuration configuration = new Configuration(nameOf(element));
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI())) {
                configuration.setAttribute(nameOf(attribute), attribute.getValue());
            }
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                configuration.addChild(toConfiguration((Element) child));
            }
        }
        return configuration;
    }

    private static String nameOf(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }
}
