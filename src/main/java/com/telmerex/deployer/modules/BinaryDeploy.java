/*
 * Deploys the binaries listed in a transport package's "Binaries" section, walking it as a
 * SectionVisitor. setup loads the binary metadata file, records whether the package action is
 * "Deploy", and gathers the page, component presentation and component ids carried anywhere in the
 * package. On the first section handled in deploy mode, all binary metadata is checked for valid
 * variant ids and for each id/variant pair staying in one structure group. Each BinaryKey item is
 * then either deployed through DeploymentHandler with references to its component and schema, or,
 * when it has the null URI, copied straight into file-system binary storage.
 */
package com.telmerex.deployer.modules;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.deployer.SectionVisitor;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BinaryContentDAO;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.deploy.workers.BinaryCheckerWorker;
import com.telmerex.storage.deploy.workers.TCDURIWrapper;
import com.telmerex.storage.filesystem.FSBinaryContentDAO;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.transport.transportpackage.Binary;
import com.telmerex.transport.transportpackage.BinaryKey;
import com.telmerex.transport.transportpackage.Component;
import com.telmerex.transport.transportpackage.ComponentKey;
import com.telmerex.transport.transportpackage.ComponentPresentationKey;
import com.telmerex.transport.transportpackage.MetaData;
import com.telmerex.transport.transportpackage.MetaDataFile;
import com.telmerex.transport.transportpackage.MetaKey;
import com.telmerex.transport.transportpackage.PageKey;
import com.telmerex.transport.transportpackage.ProcessorInstructions;
import com.telmerex.transport.transportpackage.Section;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.FileUtils;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCDURI;
import com.telmerex.util.TCMURI;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deploys binaries to the storage.
 *
 */
public class BinaryDeploy extends SectionVisitor {

    private static Logger log = LoggerFactory.getLogger(BinaryDeploy.class);

    /**
     * Per-package state filled by setup: the Binaries metadata file, whether the action is
     * "Deploy", whether the one-time validation has run, and the ids of items carried in the same
     * package, which each BinaryCheckerWorker receives.
     */
    MetaDataFile binaryMeta = null;
    boolean deploymentMode = false;
    boolean binariesValidated = false;
    Set<TCDURIWrapper> transportPackageItemIds;

    /**
     * getComponentMetadata and handleBinaryWithoutURI read this package's processor instructions
     * and metadata through this field.
     */
    private TransportPackage transportPackage;

    public BinaryDeploy(Configuration config, Processor processor) throws ConfigurationException {
        super(config, processor);
    }

    @Override
    protected String getRootSectionName() {

        return "Binaries";
    }

    @Override
    public void process(TransportPackage pkg) throws ProcessingException {

        // Assigned before delegating to the superclass, so the field already holds this package
        // when its sections and items are handled.
        transportPackage = pkg;

        super.process(pkg);
    }

    @Override
    protected void processSection(Section currentSection) throws ProcessingException {

        // Runs at most once per package, guarded by binariesValidated, and only in deploy mode. It
        // checks all binary metadata, not just this section's items, so a conflict aborts before
        // super.processSection handles the section.
        if (deploymentMode && !binariesValidated) {
            binariesValidated = true;
            // validate that each binary variant has a valid id and is
            // published into a single structure group
            Map<String, String> binaries = new HashMap<String, String>();
            Iterator binaryIterator = binaryMeta.iterator();
            while (binaryIterator.hasNext()) {
                Binary binary = (Binary) binaryIterator.next();
                log.debug("Validing binary " + binary);

                validateVariantId(binary);

                // Example: the same binary id with variant "thumb" in structure group A and then
                // in B makes put return A for the second entry. A differs from B, so an exception
                // is thrown. The same id/variant listed twice in the same group passes.
                String key = binary.getId() + "#" + binary.getVariantId();
                String existingSGId = binaries.put(key, binary.getStructureGroupId());
                if (existingSGId != null && !existingSGId.equals(binary.getStructureGroupId())) {
                    throw new ProcessingException("Binary variant " + binary + " is published into multiple structure groups (" + existingSGId + "), which is not allowed");
                }
            }
        }

        super.processSection(currentSection);

    }

    /**
     * Only a variant id that StringUtils reports as non-empty is checked. It fails when longer
     * than 64 characters or when any character falls outside the pattern's class. For example, a
     * 65-character id fails on length alone, and "a b" fails on the space.
     */
    private void validateVariantId(Binary binary) throws ProcessingException {

        String variantId = binary.getVariantId();
        if (StringUtils.isNotEmpty(variantId) && (variantId.length() > 64 || !variantId.matches("\\A[A-Za-z0-9[-:_\\.]]+\\z"))) {
            throw new ProcessingException("Binary variant " + binary + " has an invalid variant id. It may be 64 characters maximum and use only A-Z,a-z,0-9,_,-,. characters");
        }
    }

    @Override
    protected void processItem(Object item, Section currentSection) throws ProcessingException {

        if (!(item instanceof BinaryKey)) {
            return;
        }

        BinaryKey binaryKey = (BinaryKey) item;
        TCMURI binaryId = binaryKey.getId();
        // The path is joined by plain string concatenation, so no separator is inserted between
        // the package location, the section's relative path and the key name.
        File binaryFile = new File(currentPackage.getLocationPath() + currentSection.getRelativePath() + binaryKey.getName());
        Binary binary = (Binary) binaryMeta.getMetaData(binaryKey);
        // When a matching Component entry exists, its custom metadata and schema id are used.
        // Otherwise schemaId stays null and processBinary adds no schema reference.
        Component componentMeta = getComponentMetadata(binaryKey);
        TCMURI schemaId = null;
        if (componentMeta != null) {
            binary.setCustomMeta(componentMeta.getComponentMetaFacade().getCustomMeta());
            schemaId = componentMeta.getSchemaId();
        }

        // A binary carrying the null URI bypasses DeploymentHandler and is copied as a file by
        // handleBinaryWithoutURI.
        if (!TCMURI.NULL_URI.equals(binaryId)) {
            processBinary(binary, binaryFile, schemaId);
        }
        else {
            handleBinaryWithoutURI(binaryFile, binary);
        }

    }

    /**
     * A copy happens only when the publication's BINARY_CONTENT DAO is a file-system DAO. For any
     * other DAO type the method returns without copying. The target is binary.getPath() resolved
     * under that DAO's storage location.
     */
    private void handleBinaryWithoutURI(File binaryFile, Binary binary) throws ProcessingException {

        ProcessorInstructions pi = transportPackage.getProcessorInstructions();

        int publicationId = pi.getPublicationId().getItemId();
        try {
            BinaryContentDAO binaryContentDAO = (BinaryContentDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.BINARY_CONTENT);
            if (binaryContentDAO instanceof FSBinaryContentDAO) {
                final FSBinaryContentDAO fsbinaryDAO = (FSBinaryContentDAO) binaryContentDAO;
                File storageRoot = new File(fsbinaryDAO.getStorageLocation(publicationId), ".");
                File newBinaryFile = new File(fsbinaryDAO.getStorageLocation(publicationId), binary.getPath());
                // A path such as "../other/x.png" that canonicalizes to a place outside the
                // storage root is rejected before anything is written.
                if (!isInsideDirectory(storageRoot, newBinaryFile)) {
                    throw new ProcessingException("Binary " + binary + " has a path outside of the storage location");
                }
                log.info("Copying " + binaryFile.getAbsolutePath() + " to " + newBinaryFile.getAbsolutePath());
                FileUtils.copy(binaryFile, newBinaryFile, true);
            }
        }
        catch (StorageException e) {
            throw new ProcessingException("Unable to retrieve BinaryContent DAO for storage of binary without URI", e);
        }
        catch (IOException e) {
            throw new ProcessingException("Could not copy binary array data", e);
        }

    }

    /**
     * Compares canonical paths, which resolves "." and ".." segments. A trailing separator is
     * added to the directory so that a sibling sharing its prefix is excluded. For directory
     * /data/pub1, the file /data/pub10/a.png fails the "/data/pub1/" prefix and gives false, while
     * /data/pub1/img/a.png gives true. The directory itself gives false because its path lacks the
     * trailing separator.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {

        String directoryPath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = directoryPath.endsWith(File.separator) ? directoryPath : directoryPath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Scans the Components metadata for the first component whose id equals the key's id. It
     * pushes that component's full custom meta through the publication's BINARY_META DAO and
     * returns the component. If the DAO lookup fails, a warning is logged and the scan continues
     * with later components. Returns null when there is no Components metadata file or no match.
     */
    private Component getComponentMetadata(BinaryKey key) {

        // Loads the multimedia component.
        ProcessorInstructions pi = transportPackage.getProcessorInstructions();
        MetaData componentMetaInfo = pi.getMetaData("Components");
        MetaDataFile componentMeta = transportPackage.getMetaData("Components", componentMetaInfo.getName());
        if (componentMeta != null) {
            new ItemDeploySchemaManager(transportPackage);

            Iterator it = componentMeta.iterator();
            while (it.hasNext()) {
                Component componentItem = (Component) it.next();
                if (componentItem.getId().equals(key.getId())) {
                    try {
                        ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAO(componentItem.getId().getPublicationId(), StorageTypeMapping.BINARY_META);
                        itemDAO.setFullCustomMeta(componentItem.getComponentMetaFacade());
                        return componentItem;
                    }
                    catch (StorageException e) {
                        log.warn("Unable to transform binary custom metadata, skipping");
                    }
                }
            }
        }

        return null;
    }


    /**
     * Deploys the binary content.
     *
     */
    protected void processBinary(Binary binary, File binaryFile, TCMURI schemaTargetTCMURI) throws ProcessingException {

        try {
            // The metadata URI includes the variant id, so each variant gets its own key.
            // componentURI uses only the publication and item id and is shared by all variants.
            final TCDURI binaryMetaURI = new TCDURI(binary.getId().getPublicationId(), 481036337168L, binary.getId().getItemId(), binary.getVariantId());
            final TCDURI componentURI = new TCDURI(binary.getId().getPublicationId(), 206158430224L, binary.getId().getItemId());

            // Checks that no other variant of this binary ends up on the same url (structure group).
            verifyBinaryDeploy(binaryMetaURI, binary);

            // The set always holds the component URI, plus the schema URI when a schema id was
            // found.
            HashSet<TCDURI> references = new HashSet<TCDURI>();
            // Component metadata is deployed together with the binary meta.
            references.add(componentURI);

            if (schemaTargetTCMURI != null) {
                TCDURI schemaTarget = new TCDURI(schemaTargetTCMURI);
                references.add(schemaTarget);
            }

            DeploymentHandler.deploy(binaryMetaURI, binary, binaryFile, references);
        }
        catch (StorageException se) {
            // A StorageException from either the check queuing or the deploy is rethrown with the
            // binary named in the message.
            throw new ProcessingException("Could not deploy binary " + binary, se);
        }
    }

    /**
     * Does nothing outside deploy mode. In deploy mode it queues a BinaryCheckerWorker on the
     * transaction bound to the current thread, passing the structure group, URL path and the
     * package's item ids. The check itself is left to that worker. The thread transaction is
     * dereferenced directly, so one must be active in deploy mode.
     */
    private void verifyBinaryDeploy(TCDURI binaryURI, Binary binary) throws StorageException, ProcessingException {

        if (deploymentMode) {
            TransactionLog transaction = LocalThreadTransaction.get();
            {
                log.debug("Active thread transaction: {}.", transaction.getTransactionId());
                BinaryCheckerWorker worker =
                        new BinaryCheckerWorker(
                                binaryURI,
                                binary.getStructureGroupId(),
                                binary.getURLPath(),
                                transportPackageItemIds,
                                transaction.getTransactionId());
                transaction.addTransactionWorker(worker);
            }
        }
    }

    /**
     * Walks every root section of the package, not only Binaries, and gathers page, component
     * presentation and component ids found at any depth.
     */
    private Set<TCDURIWrapper> collectTransportPackageItemIds() {

        Set<TCDURIWrapper> result = new HashSet<TCDURIWrapper>();
        Iterator<Section> rootSections = currentPackage.getProcessorInstructions().getSections();
        while (rootSections.hasNext()) {
            processSectionForKeys(rootSections.next(), result);
        }
        return result;
    }

    private void processSectionForKeys(Section currentSection, Set<TCDURIWrapper> results) {

        log.debug("Processing section for page/dcp keys " + currentSection.getName());
        Iterator<MetaKey> fileItems = currentSection.getFileItems();
        while (fileItems.hasNext()) {
            MetaKey metaKey = fileItems.next();
            // Each key type becomes a URI with its own fixed type constant. Component
            // presentations are keyed here by their component's publication and item id only,
            // without a template id. Any other key type, binaries included, is not collected.
            if (metaKey instanceof PageKey) {
                PageKey pageKey = (PageKey) metaKey;
                final TCDURI pageUri = new TCDURI(pageKey.getId().getPublicationId(), 1168231104576L, pageKey.getId().getItemId());
                results.add(new TCDURIWrapper(pageUri));
            }
            else if (metaKey instanceof ComponentPresentationKey) {
                ComponentPresentationKey cpKey = (ComponentPresentationKey) metaKey;
                final TCDURI cpUri = new TCDURI(cpKey.getComponentId().getPublicationId(), 73014444080L, cpKey.getComponentId().getItemId());
                results.add(new TCDURIWrapper(cpUri));
            }
            else if (metaKey instanceof ComponentKey) {
                ComponentKey compKey = (ComponentKey) metaKey;
                final TCDURI cUri = new TCDURI(compKey.getId().getPublicationId(), 206158430224L, compKey.getId().getItemId());
                results.add(new TCDURIWrapper(cUri));
            }
        }
        // Recursion adds into the same result set, so ids from nested sections land beside those
        // from the root sections.
        for (Section section : currentSection.getSubSections()) {
            processSectionForKeys(section, results);
        }
    }

    @Override
    protected boolean setup() {

        ProcessorInstructions pi = currentPackage.getProcessorInstructions();
        MetaData binaryMetaInfo = pi.getMetaData("Binaries");
        binaryMeta = currentPackage.getMetaData("Binaries", binaryMetaInfo.getName());
        if (binaryMeta == null) {
            // this is a transport package without binaries ...
            return false;
        }
        // Collected before any item is processed, because verifyBinaryDeploy hands this set to
        // every checker worker.
        transportPackageItemIds = collectTransportPackageItemIds();
        log.debug("Items in package " + transportPackageItemIds);
        // Both flags are reset for each package, so validation runs again for the next package.
        // Any action other than "Deploy" leaves deploymentMode false, which skips both the
        // validation and the checker workers.
        deploymentMode = "Deploy".equals(pi.getAction());
        binariesValidated = false;
        return true;
    }
}
