/*
 * Runs, within one deployer transaction, each processor the factory creates for the package's
 * action and the given phase, in list order, with every processor receiving the same transport
 * package. A TransactionLog keyed by the package's transaction id and kept under the transactions
 * folder is created on each call and returned, even when there are no processors. When processors
 * exist, the log is bound to the current thread before the first one runs. A configuration failure
 * is logged and rethrown as a ProcessingException.
 */
package com.telmerex.deployer.workers;

import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.DeployerStep;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.deployer.ProcessorFactory;
import com.telmerex.deployer.ProcessorPhase;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.distribution.deployer.DeployerTransaction;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.transport.transportpackage.TransportPackage;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ProcessorWorker runs the processors of a ProcessorPhase on a transport package. Processors required to perform
 * an operation on this package are created from the ProcessorFactory. These processors are passed the transport
 * package for processing.
 *
 * @see com.telmerex.deployer.ProcessorPhase
 */
public class ProcessorWorker implements DeployerStep<TransactionLog> {
    private final Logger log = LoggerFactory.getLogger(ProcessorWorker.class);

    private final TransportPackage transportPackage;
    private ProcessorPhase phase;
    private File transactionsFolder;

    public ProcessorWorker(TransportPackage transportPackage, ProcessorPhase phase, File transactionsFolder) {
        this.transportPackage = transportPackage;
        this.phase = phase;
        this.transactionsFolder = transactionsFolder;
    }

    public TransactionLog doWork(DeployerTransaction transaction) throws ProcessingException {
        try {
            log.debug("Starting processors for phase: {}", phase.getName());
            ProcessorFactory processorFactory = ProcessorFactory.getInstance();
            List<Processor> processors = processorFactory.createProcessors(transportPackage.getAction(), phase);
            // The log is built before the empty check, so a caller gets one back even when nothing
            // ran.
            TransactionLog transactionLog = new TransactionLog(transportPackage.getTransactionId().toString(), transactionsFolder);
            if (!processors.isEmpty()) {
                // Binding the log to the thread before the loop lets code running on this thread
                // during processing look it up through LocalThreadTransaction instead of having it
                // passed in.
                LocalThreadTransaction.set(transactionLog);
                for (Processor processor : processors) {
                    log.debug("Starting processor with action: {} in phase: {} for transaction: {}", processor.getAction(), phase.getName(), transaction.getTransactionId());
                    // An exception from one processor ends the loop, so the processors after it
                    // are skipped; only a ConfigurationException is wrapped below.
                    processor.process(transportPackage);
                }
            }
            log.debug("Processors finished for phase: {}", phase.getName());
            return transactionLog;
        } catch (ConfigurationException e) {
            log.error("Unable to configure processors", e);
            throw new ProcessingException("Unable to configure processors", e);
        }
    }
}
