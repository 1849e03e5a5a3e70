package com.telmerex.deployer.model.transaction;

import com.telmerex.deployer.ProcessingException;
import com.telmerex.util.FileUtils;
import com.telmerex.util.TCMURI;
import com.telmerex.util.URIUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps transaction logs as Java-serialized {@code <file-safe id>.translog} files, with the
 * content they need in the {@code <file-safe id>} folder beside them.
 */
public final class TransactionPersistence {

    private static final Logger log = LoggerFactory.getLogger(TransactionPersistence.class);

    private TransactionPersistence() {
    }

    public static void persist(TransactionLog transactionLog, File dir) throws ProcessingException {
        // This must run before writeObject, so that the serialized workers point at the copied
        // content rather than at the package folder.
        transactionLog.prepareForSerialization(dir);
        dir.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(logFile(transactionLog.getTransactionId(), dir)))) {
            out.writeObject(transactionLog);
        } catch (IOException e) {
            throw new ProcessingException("Could not persist transaction log " + transactionLog.getTransactionId(), e);
        }
    }

    public static TransactionLog load(TCMURI transactionId, File dir) throws ProcessingException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(logFile(transactionId.toString(), dir)))) {
            // Loaded workers have no content reader set, so their readContent falls back to
            // reading from disk.
            return (TransactionLog) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new ProcessingException("Could not load transaction log " + transactionId, e);
        }
    }

    public static void remove(TCMURI transactionId, File dir) {
        // Uses the string form of the id, the same form load uses to build the file name.
        remove(transactionId.toString(), dir);
    }

    /** Removes the log and its content folder; nothing happens when they do not exist. */
    public static void remove(String transactionId, File dir) {
        FileUtils.removeFile(logFile(transactionId, dir));
        try {
            FileUtils.removeFolder(new File(dir, URIUtils.createFileSafeName(transactionId)));
        } catch (IOException e) {
            // A failed folder removal is only logged, so remove never throws to its caller.
            log.warn("Could not remove the content of transaction log {}", transactionId, e);
        }
    }

    private static File logFile(String transactionId, File dir) {
        // For example, an id whose file-safe name is S maps to dir/S.translog.
        return new File(dir, URIUtils.createFileSafeName(transactionId) + ".translog");
    }
}
