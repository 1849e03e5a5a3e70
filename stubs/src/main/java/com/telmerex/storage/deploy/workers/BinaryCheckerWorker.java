/* Stand-in for the maker's content data store (here a small file-system store): the binary publishing check. */
package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.transport.transportpackage.Binary;
import com.telmerex.util.TCDURI;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Checks a binary against the stored binaries of its publication: no other binary or variant may
 * be on the same URL path, and the binary may not be in another structure group. A stored binary
 * used only by pages and component presentations this package publishes again is no conflict.
 */
public class BinaryCheckerWorker extends TransactionLogItemWorker {

    /** Item types that reference binaries: pages and component presentations. */
    private static final long[] REFERRER_TYPES = {1168231104576L, 73014444080L};

    private final TCDURI binaryUri;
    private final String structureGroupId;
    private final String urlPath;
    private final HashSet<TCDURIWrapper> packageItemIds;

    public BinaryCheckerWorker(TCDURI binaryUri, String structureGroupId, String urlPath, Set<TCDURIWrapper> packageItemIds,
            String transactionId) {
        this.binaryUri = binaryUri;
        this.structureGroupId = structureGroupId;
        this.urlPath = urlPath;
        this.packageItemIds = new HashSet<TCDURIWrapper>(packageItemIds);
    }

    @Override
    public void doWork() throws StorageException {
        ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAO(binaryUri.getPublicationId(), StorageTypeMapping.BINARY_META);
        for (Element stored : itemDAO.findItems(binaryUri.getItemType())) {
            TCDURI storedUri = ItemDAO.readUri(stored);
            if (storedUri.equals(binaryUri)) {
                continue;
            }
            Binary binary = ItemDAO.readMetadata(stored, Binary.class);
            boolean sameUrl = urlPath != null && urlPath.equals(binary.getURLPath());
            boolean otherGroup = storedUri.getItemId() == binaryUri.getItemId()
                    && !Objects.equals(structureGroupId, binary.getStructureGroupId());
            if ((sameUrl || otherGroup) && !republished(storedUri, itemDAO)) {
                throw new StorageException("Binary " + binaryUri + (sameUrl ? " would take URL " + urlPath + " of "
                        : " would be in structure group " + structureGroupId + " while it is in " + binary.getStructureGroupId() + " as ")
                        + storedUri);
            }
        }
    }

    /** @return true when the stored binary is used, and only by items this package publishes again */
    private boolean republished(TCDURI storedBinary, ItemDAO itemDAO) throws StorageException {
        boolean used = false;
        for (long type : REFERRER_TYPES) {
            for (Element item : itemDAO.findItems(type)) {
                if (ItemDAO.readReferences(item).contains(storedBinary)) {
                    if (!packageItemIds.contains(new TCDURIWrapper(ItemDAO.readUri(item)))) {
                        return false;
                    }
                    used = true;
                }
            }
        }
        return used;
    }

    @Override
    public String toString() {
        return "Check binary " + binaryUri + " on " + urlPath;
    }
}
