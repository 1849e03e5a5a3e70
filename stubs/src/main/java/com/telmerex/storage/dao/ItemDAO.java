/* Stand-in for the maker's content data store (here a small file-system store): the items of a publication. */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.transport.transportpackage.Component;
import com.telmerex.util.JAXBUtil;
import com.telmerex.util.TCDURI;
import com.telmerex.util.URIUtils;
import com.telmerex.util.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The items of one publication folder. An item lives in {@code <item type>/<item ids>[_<variant>]}:
 * {@code .xml} holds its identity, references and metadata, {@code .content} its content. All
 * access goes through the storage transaction of the current thread.
 */
public class ItemDAO {

    private final File folder;

    public ItemDAO(File publicationFolder) {
        this.folder = publicationFolder;
    }

    /** The file store keeps custom metadata as the package gives it: there is nothing to complete. */
    public void setFullCustomMeta(Component.ComponentMetaFacade facade) throws StorageException {
    }

    /** Stores an item; without content a previously stored content file goes. */
    public void store(TCDURI uri, String metadata, Collection<TCDURI> references, byte[] content) throws StorageException {
        Document item = builder().newDocument();
        Element root = (Element) item.appendChild(uriElement(item, "Item", uri));
        for (TCDURI reference : references) {
            root.appendChild(uriElement(item, "Reference", reference));
        }
        Element data = (Element) root.appendChild(item.createElement("Metadata"));
        data.appendChild(item.importNode(parse(metadata.getBytes(StandardCharsets.UTF_8)).getDocumentElement(), true));
        String xml = XMLUtils.convertDocumentToString(item);
        if (xml == null) {
            throw new StorageException("Could not write the metadata of " + uri);
        }
        StorageManagerFactory.write(file(uri, ".xml"), xml.getBytes(StandardCharsets.UTF_8));
        StorageManagerFactory.write(file(uri, ".content"), content);
    }

    public void remove(TCDURI uri) throws StorageException {
        StorageManagerFactory.write(file(uri, ".xml"), null);
        StorageManagerFactory.write(file(uri, ".content"), null);
    }

    /** @return the stored items of one type, each the root element of its metadata file */
    public List<Element> findItems(long itemType) throws StorageException {
        List<Element> items = new ArrayList<Element>();
        for (File file : StorageManagerFactory.list(new File(folder, String.valueOf(itemType)))) {
            if (file.getName().endsWith(".xml")) {
                items.add(parse(StorageManagerFactory.read(file)).getDocumentElement());
            }
        }
        return items;
    }

    /** @return the URI of a stored item or reference element */
    public static TCDURI readUri(Element element) {
        int publicationId = Integer.parseInt(element.getAttribute("Publication"));
        long itemType = Long.parseLong(element.getAttribute("Type"));
        long[] ids = Arrays.stream(element.getAttribute("Ids").split(" ")).mapToLong(Long::parseLong).toArray();
        if (ids.length > 1) {
            return new TCDURI(publicationId, itemType, ids);
        }
        return element.hasAttribute("Variant") ? new TCDURI(publicationId, itemType, ids[0], element.getAttribute("Variant"))
                : new TCDURI(publicationId, itemType, ids[0]);
    }

    /** @return the references of a stored item */
    public static List<TCDURI> readReferences(Element item) {
        List<TCDURI> references = new ArrayList<TCDURI>();
        NodeList elements = item.getElementsByTagName("Reference");
        for (int i = 0; i < elements.getLength(); i++) {
            references.add(readUri((Element) elements.item(i)));
        }
        return references;
    }

    /** @return the metadata of a stored item, read back into its class */
    public static <T> T readMetadata(Element item, Class<T> type) throws StorageException {
        Node data = item.getElementsByTagName("Metadata").item(0).getFirstChild();
        while (!(data instanceof Element)) {
            data = data.getNextSibling();
        }
        try {
            return JAXBUtil.getContext(type).createUnmarshaller().unmarshal(data, type).getValue();
        } catch (JAXBException e) {
            throw new StorageException("Could not read the metadata of " + readUri(item), e);
        }
    }

    private File file(TCDURI uri, String suffix) {
        String name = ids(uri, "-") + (uri.getVariantId() != null ? "_" + uri.getVariantId() : "");
        return new File(new File(folder, String.valueOf(uri.getItemType())), URIUtils.createFileSafeName(name) + suffix);
    }

    private static String ids(TCDURI uri, String separator) {
        return Arrays.stream(uri.getItemIds()).mapToObj(Long::toString).collect(Collectors.joining(separator));
    }

    private static Element uriElement(Document document, String name, TCDURI uri) {
        Element element = document.createElement(name);
        element.setAttribute("Publication", String.valueOf(uri.getPublicationId()));
        element.setAttribute("Type", String.valueOf(uri.getItemType()));
        element.setAttribute("Ids", ids(uri, " "));
        if (uri.getVariantId() != null) {
            element.setAttribute("Variant", uri.getVariantId());
        }
        return element;
    }

    private static Document parse(byte[] xml) throws StorageException {
        try {
            return builder().parse(new ByteArrayInputStream(xml));
        } catch (SAXException | IOException e) {
            throw new StorageException("Could not read stored metadata", e);
        }
    }

    private static DocumentBuilder builder() throws StorageException {
        try {
            return XMLUtils.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new StorageException("No XML parser", e);
        }
    }
}
