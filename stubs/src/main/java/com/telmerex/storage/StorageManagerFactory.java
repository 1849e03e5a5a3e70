/* Stand-in for the maker's content data store: a small file-system store with in-memory transactions. */
package com.telmerex.storage;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.filesystem.FSBinaryContentDAO;
import com.telmerex.storage.services.LocalThreadTransaction;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The storage entry point. Settings come from {@code cd_storage_conf.xml} on the classpath
 * ({@code Storage/@Root}: the storage folder). Transactions are kept in memory by id: DAO writes
 * made while a worker runs are collected under the id of the thread's transaction log and reach
 * the disk on commit.
 */
public final class StorageManagerFactory {

    private static final Logger LOG = LoggerFactory.getLogger(StorageManagerFactory.class);
    private static final String CONFIG_FILE = "cd_storage_conf.xml";
    /** Open transactions: file to its new content (null: removed), in write order. */
    private static final Map<String, Map<File, byte[]>> TRANSACTIONS = new ConcurrentHashMap<String, Map<File, byte[]>>();
    private static Configuration configuration;

    private StorageManagerFactory() {
    }

    /** @return the storage settings, root element {@code Configuration} */
    public static synchronized Configuration getConfiguration() throws ConfigurationException {
        if (configuration == null) {
            configuration = new XMLConfigurationReader().readConfiguration(CONFIG_FILE);
        }
        return configuration;
    }

    /** Opens the transaction, or joins it when it is already open. */
    public static void startTransaction(String transactionId) throws StorageException {
        TRANSACTIONS.computeIfAbsent(transactionId, id -> new LinkedHashMap<File, byte[]>());
    }

    /** Writes the transaction's changes to disk and forgets it. */
    public static void commitTransaction(String transactionId) throws StorageException {
        Map<File, byte[]> writes = TRANSACTIONS.remove(transactionId);
        if (writes == null) {
            throw new StorageException("No open storage transaction " + transactionId);
        }
        try {
            for (Map.Entry<File, byte[]> write : writes.entrySet()) {
                if (write.getValue() == null) {
                    Files.deleteIfExists(write.getKey().toPath());
                } else {
                    write.getKey().getParentFile().mkdirs();
                    Files.write(write.getKey().toPath(), write.getValue());
                }
            }
        } catch (IOException e) {
            throw new StorageException("Could not commit storage transaction " + transactionId, e);
        }
        LOG.info("Committed storage transaction {} ({} file changes)", transactionId, writes.size());
    }

    /** Drops the transaction's changes; nothing happens for an unknown id. */
    public static void rollbackTransaction(String transactionId) {
        if (TRANSACTIONS.remove(transactionId) != null) {
            LOG.info("Rolled back storage transaction {}", transactionId);
        }
    }

    /**
     * @return a {@link FSBinaryContentDAO} for BINARY_CONTENT, else the publication's {@link ItemDAO}
     */
    public static Object getDAO(int publicationId, StorageTypeMapping type) throws StorageException {
        File root;
        try {
            root = new File(getConfiguration().getChild("Storage").getAttribute("Root")).getAbsoluteFile();
        } catch (ConfigurationException e) {
            throw new StorageException("No storage root in " + CONFIG_FILE, e);
        }
        if (type == StorageTypeMapping.BINARY_CONTENT) {
            return new FSBinaryContentDAO(root);
        }
        return new ItemDAO(new File(root, String.valueOf(publicationId)));
    }

    /** Records a write (data null: a removal) in the storage transaction of the current thread. */
    public static void write(File file, byte[] data) throws StorageException {
        writes().put(file, data);
    }

    /** @return the file's content as the current thread's transaction sees it, null when absent */
    public static byte[] read(File file) throws StorageException {
        Map<File, byte[]> writes = writes();
        if (writes.containsKey(file)) {
            return writes.get(file);
        }
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            throw new StorageException("Could not read " + file, e);
        }
    }

    /** @return the files of a folder as the current thread's transaction sees them */
    public static Set<File> list(File folder) throws StorageException {
        Set<File> files = new TreeSet<File>();
        File[] stored = folder.listFiles(File::isFile);
        if (stored != null) {
            files.addAll(Arrays.asList(stored));
        }
        for (Map.Entry<File, byte[]> write : writes().entrySet()) {
            if (folder.equals(write.getKey().getParentFile())) {
                if (write.getValue() == null) {
                    files.remove(write.getKey());
                } else {
                    files.add(write.getKey());
                }
            }
        }
        return files;
    }

    private static Map<File, byte[]> writes() throws StorageException {
        String transactionId = LocalThreadTransaction.getTransactionId();
        Map<File, byte[]> writes = transactionId == null ? null : TRANSACTIONS.get(transactionId);
        if (writes == null) {
            throw new StorageException("No storage transaction open for transaction log " + transactionId);
        }
        return writes;
    }
}
