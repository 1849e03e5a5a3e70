/*
 * Attaches schema data to items deployed from a transport package. setSchemaInformationOnItem
 * finds the schema file in the package's Schemas section and derives three things from it. The
 * first is a custom-meta schema Document from one XSLT, optionally enhanced by a ComponentDeploy.
 * The second is a type map that SAXSchemaReader reads from a second XSLT's output. The third is
 * the NamespaceURI text, read by XPath. Documents and type maps are cached per File for the life
 * of the instance, while the namespace is re-read on every call.
 */
package com.telmerex.deployer.modules;

import com.telmerex.deployer.ProcessingException;
import com.telmerex.transport.transportpackage.Item;
import com.telmerex.transport.transportpackage.Section;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.TCMURI;
import com.telmerex.util.URIUtils;
import com.telmerex.util.xml.SAXSchemaReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Helper component that can be used by an ItemDeploy component to manage the
 * schemas for that item type. Provide it with a TransportPackage and when
 * setSchemaInformationOnItem is called, it will retrieve schema information and
 * set the schema information on the item.
 */
public class ItemDeploySchemaManager {
	/**
	 * Shared by every instance; transformResult compiles a new Transformer from it on each call.
	 */
	private static TransformerFactory transformerFactory = TransformerFactory
			.newInstance();
	/**
	 * Shared by every instance and reconfigured at each getSchemaNamespace call before a builder
	 * is created.
	 */
	private static DocumentBuilderFactory documentFactory = DocumentBuilderFactory
			.newInstance();
	/**
	 * Classpath resource paths, loaded through this class's class loader in transformResult.
	 */
	private final static String SCHEMA_CONVERTOR = "xslt/ConvertComponentSchema2ComponentMetaSchema.xslt";
	private static final String SCHEMA_CUSTOM_META_VALUES_FLATENER = "xslt/FlattenCustomMetaMultipleValues.xslt";

	/**
	 * Keyed by the resolved schema File, so a schema used by several items is converted only once
	 * per manager.
	 */
	private HashMap cachedSchemas;
	private HashMap cachedTypeMaps;
	private TransportPackage data;
	/**
	 * Looked up once here; setSchemaInformationOnItem calls getRelativePath on it, so a package
	 * whose items carry schema ids needs a Schemas section.
	 */
	private Section schemaSection;
	/**
	 * Optional; while it is null, converted schemas are cached exactly as the XSLT produced them.
	 */
	private ComponentDeploy componentDeployer;

	private static XPathFactory XPATH_FACTORY = XPathFactory.newInstance();

	public ItemDeploySchemaManager(TransportPackage transportPackage) {
		data = transportPackage;
		schemaSection = data.getProcessorInstructions().getSection("Schemas");
		cachedSchemas = new HashMap();
		cachedTypeMaps = new HashMap();
		componentDeployer = null;
	}

	public void setComponentDeployer(ComponentDeploy componentDeployer) {
		this.componentDeployer = componentDeployer;
	}

	/**
	 * A null schemaId leaves the item untouched. The path is location path, then section relative
	 * path, then file-safe name, joined with no separator added.
	 */
	public void setSchemaInformationOnItem(Item item, TCMURI schemaId)
			throws ProcessingException {
		// if the item has a schema uri, grab the file and parse it
		if (schemaId != null) {
			// prep the item with schema data
			String filename = URIUtils.createFileSafeName(schemaId);
			File schemaFile = new File(data.getLocationPath()
					+ schemaSection.getRelativePath() + filename);

			// Find the schema file, also handle having .xml appended
			if (!schemaFile.exists()) {
				schemaFile = new File(data.getLocationPath()
						+ schemaSection.getRelativePath() + filename + ".xml");
			}

			// Both caches key on whichever File was finally chosen, with or without the ".xml"
			// suffix.
			Document schema = getCustomMetaSchema(schemaFile, cachedSchemas);
			HashMap typeMap = getTypes(schemaFile, cachedTypeMaps);
			item.setSchema(schema);
			item.setTypeMap(typeMap);

			String schemaNamespace = getSchemaNamespace(schemaFile);
			item.setSchemaNamespace(schemaNamespace);
		}
	}

	/**
	 * Parses the schema file and retrieves the value of the NamespaceURI
	 * property.
	 * 
	 * @param schemaFile
	 *            The File that holds the schema definition.
	 * @return The value of the NamespaceURI property in the Schema XML File.
	 */
	private String getSchemaNamespace(File schemaFile)
			throws ProcessingException {
		try {
			// With namespace awareness off, the unprefixed XPath below matches
			// Schema/Data/NamespaceURI even if the file declares a default namespace.
			documentFactory.setNamespaceAware(false);
			// do not resolve external entities from the schema file
			documentFactory.setFeature(
					"http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder = documentFactory
					.newDocumentBuilder();

			Document originalSchema = documentBuilder.parse(schemaFile);

			XPath xPath = XPATH_FACTORY.newXPath();
			NodeList nodeList = (NodeList) xPath.evaluate(
					"/Schema/Data/NamespaceURI", originalSchema,
					XPathConstants.NODESET);
			// Only the first matching element is read, and only the value of its first child node
			// is returned.
			Node namespaceURINode = nodeList.item(0);
			if (namespaceURINode == null || namespaceURINode.getFirstChild() == null) {
				throw new ProcessingException(
						"The Schema has no NamespaceURI Element or it is empty");
			}

			return namespaceURINode.getFirstChild().getNodeValue();
		} catch (XPathExpressionException e) {
			throw new ProcessingException(
					"Unable to retrieve the NamespaceURI Element from the Schema",
					e);
		} catch (ParserConfigurationException e) {
			throw new ProcessingException(
					"Unable to configure with a XML Parser for reading the Schema",
					e);
		} catch (SAXException e) {
			throw new ProcessingException("Unable to parse the Schema file", e);
		} catch (IOException e) {
			throw new ProcessingException("Unable to read the Schema file", e);
		}
	}

	private Document getCustomMetaSchema(File schemaFile, HashMap cachedSchemas)
			throws ProcessingException {
		if (schemaFile == null || !schemaFile.exists()) {
			return null;
		} else {
			// File equality compares abstract paths, so the same path built again by a later item
			// hits the cache.
			if (cachedSchemas.containsKey(schemaFile)) {
				return (Document) cachedSchemas.get(schemaFile);
			} else {
				try {
					// Do the transform on the CustomMeta of the schema
					DOMResult result = new DOMResult();
					transformResult(SCHEMA_CONVERTOR, schemaFile, result);

					Document schemaDocument = (Document) result.getNode();

					// Enhancement runs before caching, so the cached and returned document is the
					// enhanced one. A deployer set after a schema is cached does not affect that
					// schema.
					if (componentDeployer != null) {
						schemaDocument = componentDeployer
								.enhanceSchema(schemaDocument);
					}

					cachedSchemas.put(schemaFile, schemaDocument);
					return schemaDocument;

				} catch (TransformerException e) {
					throw new ProcessingException(
							"Error performing custom meta transformation", e);
				}
			}
		}
	}

	private HashMap getTypes(File schemaFile, HashMap cachedTypeMaps)
			throws ProcessingException {
		if (schemaFile == null || !schemaFile.exists()) {
			return null;
		} else {
			if (cachedTypeMaps.containsKey(schemaFile)) {
				return (HashMap) cachedTypeMaps.get(schemaFile);
			} else {
				try {
					SAXParser parser = null;
					SAXParserFactory parserFactory = null;
					parserFactory = SAXParserFactory.newInstance();
					disableExternalEntities(parserFactory);
					parser = parserFactory.newSAXParser();
					SAXSchemaReader schemaReader = new SAXSchemaReader();
					// flatenning does the loading of both
					StreamResult result = new StreamResult(
							new ByteArrayOutputStream());
					transformResult(SCHEMA_CUSTOM_META_VALUES_FLATENER,
							schemaFile, result);
					parser.parse(
							new ByteArrayInputStream(
									((ByteArrayOutputStream) result
											.getOutputStream()).toByteArray()),
							schemaReader);

					// The same map instance is cached and handed to every item that uses this
					// schema.
					final HashMap typeMap = schemaReader.getTypes();
					cachedTypeMaps.put(schemaFile, typeMap);
					return typeMap;
				} catch (SAXException e) {
					throw new ProcessingException(
							"Error creating parser or parsing schema file "
									+ schemaFile.getAbsolutePath(), e);
				} catch (IOException e) {
					throw new ProcessingException(
							"Error opening schema file "
									+ schemaFile.getAbsolutePath(), e);
				} catch (ParserConfigurationException e) {
					throw new ProcessingException("Error creating parser", e);
				} catch (TransformerConfigurationException e) {
					throw new ProcessingException("Error transforming schema",
							e);
				} catch (TransformerException e) {
					throw new ProcessingException("Error transforming schema",
							e);
				}
			}
		}
	}

	/**
	 * Compiles the stylesheet from the classpath on each call. It runs the stylesheet over the
	 * schema file, read by a namespace-aware SAX reader so the stylesheet sees namespaced
	 * elements. IO and parser-setup errors are rethrown as TransformerException, so callers handle
	 * one exception type.
	 */
	private void transformResult(String xsltName, File schemaFile, Result result)
			throws TransformerException {
		Transformer transformer;
		try (InputStream xsltStream = this.getClass().getClassLoader()
				.getResourceAsStream(xsltName)) {
			StreamSource xsltStreamSource = new StreamSource(xsltStream);
			transformer = transformerFactory
					.newTransformer(xsltStreamSource);
		} catch (IOException e) {
			throw new TransformerException(e);
		}
		Source source;
		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			disableExternalEntities(parserFactory);
			XMLReader reader = parserFactory.newSAXParser().getXMLReader();
			// The reader opens the schema through its file URI, which also serves as the base for
			// any relative references in it.
			source = new SAXSource(reader, new InputSource(schemaFile.toURI()
					.toString()));
		} catch (ParserConfigurationException e) {
			throw new TransformerException(e);
		} catch (SAXException e) {
			throw new TransformerException(e);
		}
		transformer.transform(source, result);
	}

	/**
	 * Turns off external general entities, external parameter entities and external DTD loading. A
	 * parser that does not recognise one of these features makes setFeature throw, and the callers
	 * wrap that error.
	 */
	private static void disableExternalEntities(SAXParserFactory parserFactory)
			throws ParserConfigurationException, SAXException {
		parserFactory.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		parserFactory.setFeature(
				"http://xml.org/sax/features/external-parameter-entities", false);
		parserFactory.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd",
				false);
	}
}
