/*
 * Builds storage work for published and removed items without writing anything yet. Each deploy
 * overload marshals its item to an XML fragment at call time, then wraps it with the optional
 * content file and references in an ItemWorker. That worker is appended to the transaction log of
 * the current thread. Later the log calls prepareForSerialization to copy the content next to it,
 * and then doWork. doWork stores the item through the publication's ItemDAO, or removes it when no
 * metadata was given.
 */
package com.telmerex.deployer;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.Publication;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.taxonomies.Keyword;
import com.telmerex.transport.transportpackage.Binary;
import com.telmerex.transport.transportpackage.Component;
import com.telmerex.transport.transportpackage.ComponentPresentation;
import com.telmerex.transport.transportpackage.Page;
import com.telmerex.transport.transportpackage.SchemaKey;
import com.telmerex.transport.transportpackage.TemplateKey;
import com.telmerex.util.FileUtils;
import com.telmerex.util.JAXBUtil;
import com.telmerex.util.TCDURI;
import com.telmerex.util.URIUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

/**
 * Records the deployment and removal of items. Nothing is written here: each call appends a worker
 * to the transaction log of the current thread, and the workers store or remove the items later,
 * inside the storage transaction.
 */
public final class DeploymentHandler {

    /**
     * Only static methods are used, so no instance is ever created.
     */
    private DeploymentHandler() {
    }

    public static void deploy(TCDURI uri, Page page, File content, Set<TCDURI> references) throws StorageException {
        // Marshalling happens here, so a JAXB failure reaches the deploy caller as a
        // StorageException before anything is queued.
        add(new ItemWorker(uri, toXml(page), content, references));
    }

    public static void deploy(TCDURI uri, ComponentPresentation presentation, File content, Set<TCDURI> references) throws StorageException {
        add(new ItemWorker(uri, toXml(presentation), content, references));
    }

    public static void deploy(TCDURI uri, Binary binary, File content, Set<TCDURI> references) throws StorageException {
        add(new ItemWorker(uri, toXml(binary), content, references));
    }

    /**
     * Components carry no content file, so the worker later stores them with null content.
     */
    public static void deploy(TCDURI uri, Component component, Set<TCDURI> references) throws StorageException {
        add(new ItemWorker(uri, toXml(component), null, references));
    }

    public static void deploy(TCDURI uri, SchemaKey schema, File content) throws StorageException {
        // Schemas and templates have no references; the worker turns the null into an empty list.
        add(new ItemWorker(uri, toXml(schema), content, null));
    }

    public static void deploy(TCDURI uri, TemplateKey template, File content) throws StorageException {
        add(new ItemWorker(uri, toXml(template), content, null));
    }

    /** Structure groups and taxonomies: their keywords with the source file. */
    public static void deploy(TCDURI uri, Collection<Keyword> keywords, File content) throws StorageException {
        add(new ItemWorker(uri, toXml(keywords), content, null));
    }

    public static void deploy(TCDURI uri, Publication publication) throws StorageException {
        add(new ItemWorker(uri, toXml(publication), null, null));
    }

    public static void undeploy(TCDURI uri) throws StorageException {
        // A null metadata is the only thing that makes doWork remove instead of store, and makes
        // toString read "Undeploy".
        add(new ItemWorker(uri, null, null, null));
    }

    private static void add(TransactionLogItemWorker worker) throws StorageException {
        // Workers are appended in call order, and the log runs them in that order.
        LocalThreadTransaction.get().addTransactionWorker(worker);
    }

    /** The item as XML; a collection becomes a {@code <List>} of its elements. */
    private static String toXml(Object item) throws StorageException {
        // Each element is marshalled on its own and the results are concatenated: two Keyword
        // objects give <List><Keyword…/><Keyword…/></List>, and an empty collection gives
        // <List></List>.
        if (item instanceof Collection) {
            StringBuilder xml = new StringBuilder("<List>");
            for (Object element : (Collection<?>) item) {
                xml.append(toXml(element));
            }
            return xml.append("</List>").toString();
        }
        try {
            // The unchecked cast lets a JAXBElement be built for the runtime class of the item.
            Class<Object> type = (Class<Object>) item.getClass();
            Marshaller marshaller = JAXBUtil.getContext(type).createMarshaller();
            // Fragment mode leaves out the XML declaration, so the fragments of a collection can
            // be joined inside one <List>.
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            StringWriter xml = new StringWriter();
            // Wrapping in a JAXBElement names the root after the simple class name, for example
            // <Page>, so the class needs no root annotation.
            marshaller.marshal(new JAXBElement<Object>(new QName(type.getSimpleName()), type, item), xml);
            return xml.toString();
        } catch (JAXBException e) {
            throw new StorageException("Could not write the metadata of " + item, e);
        }
    }

    /**
     * Stores an item (metadata, references and content) or, without metadata, removes it.
     */
    private static class ItemWorker extends TransactionLogItemWorker {

        private final TCDURI uri;
        private final String metadata;
        private final ArrayList<TCDURI> references;
        /**
         * Not final, because prepareForSerialization repoints it to the copy.
         */
        private File content;

        ItemWorker(TCDURI uri, String metadata, File content, Set<TCDURI> references) {
            this.uri = uri;
            this.metadata = metadata;
            this.content = content;
            // The set is copied into an ArrayList so the worker holds its own serializable list; a
            // null set becomes an empty list.
            this.references = new ArrayList<TCDURI>(references != null ? references : Collections.<TCDURI>emptySet());
        }

        @Override
        public void prepareForSerialization(File folder) throws ProcessingException {
            // Skipping content that is already in the folder means a second call copies nothing
            // again.
            if (content == null || folder.equals(content.getAbsoluteFile().getParentFile())) {
                return;
            }
            // The file-safe uri prefix keeps two items whose content files share a name from
            // overwriting each other in one folder.
            File copy = new File(folder, URIUtils.createFileSafeName(uri.toString()) + "_" + content.getName());
            try {
                FileUtils.copy(content, copy, true);
            } catch (IOException e) {
                throw new ProcessingException("Could not keep the content of " + uri, e);
            }
            // The field is repointed only after the copy succeeded, so a failed copy leaves the
            // original path in place.
            content = copy;
        }

        @Override
        public void doWork() throws StorageException, ProcessingException {
            // The DAO is looked up each time the worker runs, using the publication of the item's
            // uri.
            ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAO(uri.getPublicationId(), StorageTypeMapping.ITEM_META);
            if (metadata == null) {
                itemDAO.remove(uri);
            } else {
                // Content is read only now, through readContent, which uses the injected reader or
                // falls back to disk.
                itemDAO.store(uri, metadata, references, content == null ? null : readContent(content));
            }
        }

        @Override
        public String toString() {
            return (metadata == null ? "Undeploy " : "Deploy ") + uri;
        }
    }
}
