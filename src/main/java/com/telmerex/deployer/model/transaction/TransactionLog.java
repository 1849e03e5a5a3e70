package com.telmerex.deployer.model.transaction;

import com.telmerex.deployer.ProcessingException;
import com.telmerex.util.URIUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The ordered storage work of one transaction, collected while its package is processed and
 * replayed in the pre-commit phase.
 */
public class TransactionLog implements Serializable {

    private final String transactionId;
    private List<TransactionLogItemWorker> transactionWorkers = new ArrayList<TransactionLogItemWorker>();

    /**
     * @param transactionId the transaction id, also the id of the storage transaction
     * @param transactionLogLocation the folder the log is kept in; the callers hand it again to
     *                               TransactionPersistence and prepareForSerialization
     */
    public TransactionLog(String transactionId, File transactionLogLocation) {
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /** @return the live list of workers, in the order they run */
    public List<TransactionLogItemWorker> getTransactionWorkers() {
        return transactionWorkers;
    }

    public void setTransactionWorkers(List<TransactionLogItemWorker> transactionWorkers) {
        this.transactionWorkers = transactionWorkers;
    }

    public void addTransactionWorker(TransactionLogItemWorker worker) {
        transactionWorkers.add(worker);
    }

    /**
     * Copies the content the workers need into {@code <transactionLogLocation>/<file-safe id>/},
     * so that the log can be replayed after the package folder is gone.
     */
    public void prepareForSerialization(File transactionLogLocation) throws ProcessingException {
        File folder = new File(transactionLogLocation, URIUtils.createFileSafeName(transactionId)).getAbsoluteFile();
        for (TransactionLogItemWorker worker : transactionWorkers) {
            worker.prepareForSerialization(folder);
        }
    }

    @Override
    public String toString() {
        return "[TransactionLog " + transactionId + ", " + transactionWorkers.size() + " workers]";
    }
}
