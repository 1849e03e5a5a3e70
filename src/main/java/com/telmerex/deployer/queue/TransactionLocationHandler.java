package com.telmerex.deployer.queue;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.TransactionStateManager;
import com.telmerex.deployer.model.DeployPackage;
import com.telmerex.distribution.deployer.DeployerTransaction;
import com.telmerex.monitor.heartbeat.generator.MonitoredThreadFactory;
import com.telmerex.monitor.heartbeat.generator.MonitoredThreadGroup;
import com.telmerex.util.TCMURI;
import com.telmerex.util.URIUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionLocationHandler extends QueueLocationHandler {
    private final Logger log = LoggerFactory.getLogger(TransactionLocationHandler.class);
    private ThreadPoolExecutor finalPhaseExecutor; //executor service for commit & rollback tasks
    private ThreadPoolExecutor preparePhaseExecutor; //executor service for prepare tasks


    public TransactionLocationHandler(MonitoredThreadGroup monitoredThreadGroup) {
        super(monitoredThreadGroup);
    }


    /**
     * handle the configuration information
     *
     * @param configuration the information read from the configuration file
     * @throws ConfigurationException
     */
    public void configure(Configuration configuration) throws ConfigurationException {
        super.configure(configuration);

        int workers = getWorkers();

        // Both pools have a fixed size of the worker count and an unbounded queue. Submissions are
        // therefore queued, not rejected, until shutdown.
        finalPhaseExecutor =
                new ThreadPoolExecutor(workers, workers,
                        0L, TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<>(),
                        new MonitoredThreadFactory("finalizeTransactionPool", monitoredThreadGroup));

        preparePhaseExecutor =
                new ThreadPoolExecutor(workers, workers,
                        0L, TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<>(),
                        new MonitoredThreadFactory("prepareTransactionPool", monitoredThreadGroup));

    }

    public void stop() {
        super.stop();
        // shutdown stops new submissions but lets queued tasks run. It does not wait for them.
        preparePhaseExecutor.shutdown();
        finalPhaseExecutor.shutdown();
    }

    /**
     * get list of packages that are ready for deployment
     *
     * @return a list of DeployPackages that can be deployed
     */
    protected List<DeployPackage> getNewPackages() {
        List<DeployPackage> deployPackages = new ArrayList<>();
        List<DeployPackage> tobeDeletedPackages = new ArrayList<>();
        for (File file : getLocationZipFiles()) {
            try {
                DeployPackage deployPackage = new DeployPackage(file);
                // The state file sits next to the packages, named from the file-safe transaction
                // id plus ".state.xml".
                File stateFile = new File(location, URIUtils.createFileSafeName(deployPackage.getTransactionId())
                        + ".state.xml");
                // Only transaction-control packages are picked up here. Others are never returned
                // and never deleted by this method.
                if (deployPackage.isTransactionControl() && !checkInProgress(deployPackage)
                        && readyForCommit(stateFile, deployPackage.getType() == DeployPackage.DeployPackageType.ROLLBACK)) {
                    deployPackages.add(deployPackage);
                } else if (deployPackage.getType() == DeployPackage.DeployPackageType.ROLLBACK && !stateFile.exists()) {
                    tobeDeletedPackages.add(deployPackage);
                }
            } catch (ParseException e) {
                log.error("Unable to read transport package transactionId, ignoring package", e);
            }
        }
        //cleanup of package when state files are missing
        for (DeployPackage tobeDeletedPackage : tobeDeletedPackages) {
            TCMURI transactionId = tobeDeletedPackage.getTransactionId();
            boolean found = false;
            for (DeployPackage deployPackage : deployPackages) {
                if (deployPackage.getTransactionId().equals(transactionId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                log.error("Removing deployment package for type Rollback, nothing to rollback for transaction: {}.", tobeDeletedPackage.getTransactionId());
                // The return value of delete is ignored, so a file that cannot be deleted is seen
                // again on the next poll.
                tobeDeletedPackage.getPackageLocation().delete();
            }
        }

        // sort the commit/rollback packages and prepare packages in the respective queues
        List<DeployPackage> finalizePackages = getFinalStagePackages(deployPackages);
        List<DeployPackage> preparePackages = getPreparePackages(deployPackages);

        // This tests the unfiltered list, not the two filtered ones. If every candidate is already
        // active, the result is an empty list; null comes only when no candidate was found at all.
        if (!deployPackages.isEmpty()) {
            Collections.sort(finalizePackages);
            Collections.sort(preparePackages);
            // Commit and rollback packages come before prepare packages, each group in its own
            // natural order.
            List<DeployPackage> totalList = new ArrayList<>();
            totalList.addAll(finalizePackages);
            totalList.addAll(preparePackages);
            return totalList;
        } else {
            return null;
        }
    }

    /**
     * Get the Executor based on the type of the Deployer Step
     *
     * @param type the DeployPackageType related to the unzipPackages
     * @return the threadpool executor.
     */
    protected ThreadPoolExecutor getExecutor(DeployPackage.DeployPackageType type) {
        // Every other type, including PREPARE, runs on the prepare pool. Finalizing work then
        // never waits behind prepare work.
        if (type == DeployPackage.DeployPackageType.COMMIT || type == DeployPackage.DeployPackageType.ROLLBACK) {
            return finalPhaseExecutor;
        } else {
            return preparePhaseExecutor;
        }
    }

    /**
     * Retrieves a list of Transactioncontrol with respect to commit and rollback in the given package list.
     *
     * @return a list of DeployPackages to finalise the transaction(COMMIT & ROLLBACK)
     */
    private List<DeployPackage> getFinalStagePackages(List<DeployPackage> totalList) {
        List<DeployPackage> finalStagePackages = new ArrayList<>();
        for (DeployPackage deployPackage : totalList) {
            // Marking the path as started while collecting keeps a later poll from handing the
            // same package to a second worker.
            if (deployPackage.isFinalStageTransactionControl() && !packageActive(deployPackage.getPackageLocation().toString())) {
                finalStagePackages.add(deployPackage);
                packageStart(deployPackage.getPackageLocation().toString());
            }
        }


        return finalStagePackages;
    }

    /**
     * Retrieve a a list of Prepare Transactions
     *
     * @param totalList the given list of packages
     * @return a list of all the DeployPackages which needs to be prepared for next phase
     */
    private List<DeployPackage> getPreparePackages(List<DeployPackage> totalList) {
        List<DeployPackage> prepareStagePackages = new ArrayList<>();
        for (DeployPackage deployPackage : totalList) {
            if (deployPackage.getType() == DeployPackage.DeployPackageType.PREPARE && !packageActive(deployPackage.getPackageLocation().toString())) {
                prepareStagePackages.add(deployPackage);
                packageStart(deployPackage.getPackageLocation().toString());
            }
        }
        return prepareStagePackages;
    }

    /**
     * Read state file associated with the package, and determine if transportControl package is ready for release/commit
     *
     * @param stateFile    Transaction state file for the package
     * @param isRollback   Boolean value to determine what kind of state of the transaction needs to be checked for
     * @return boolean with the readyForCommit value
     */
    private boolean readyForCommit(File stateFile, boolean isRollback) {
        if (stateFile.exists()) {
            try {
                DeployerTransaction transaction = TransactionStateManager.loadTransaction(stateFile);

                log.debug("State file found for transactionId: {} checking if ready for commit/rollback", transaction.getTransactionId());
                // This is true whatever isRollback says, so a rollback package is also released
                // once prepare and process are complete.
                if (transaction.getPrepareStep().isCompleted() &&
                        (transaction.getProcessStep().isCompleted() || transaction.getProcessStep().isWaitForCommit())) {
                    log.debug("Received commit package, we are ready for transaction: {}", transaction.getTransactionId());
                    return true; //ready for commit

                } else {
                    // Only a rollback package is released for a failed prepare or process. A
                    // commit package waits.
                    if ((transaction.getPrepareStep().isFailed() || transaction.getProcessStep().isFailed()) && isRollback) {
                        log.debug("Received rollback package, we are ready for transaction: {}", transaction.getTransactionId());
                        return true; //rollback step, prepare/process failed.
                    } else {
                        log.debug("Received commit package, we are not ready for transaction: {}", transaction.getTransactionId());
                        return false; // not ready for commit
                    }

                }
            } catch (JAXBException e) {
                log.error("Unable to unmarshall the deployer transaction in the given stateFile: " + stateFile.getAbsolutePath() + ", transaction not ready for commit.", e);
            } catch (IOException e) {
                log.error("Unable to unmarshall the deployer transaction for the given stateFile: " + stateFile.getAbsolutePath() + ", transaction not ready for commit.", e);
            }
        } else {
            log.debug("Following state file could not be found: {}, transaction not ready for commit or rollback.", stateFile);
        }
        // A missing or unreadable state file counts as not ready. The package stays and is checked
        // again on the next poll.
        return false;
    }

    @Override
    public String toString() {
        return new StringBuilder("TransactionLocationHandler: Location=").append(location)
                .append(" Interval=").append(pollInterval / 1000L).toString();
    }

}
