/*
 * Unzips one deploy package for a deployer transaction, records progress on the step the package
 * belongs to, and moves the zip into the folder it was extracted to. The step is chosen by package
 * kind: a transaction-control PREPARE package uses the pre-finalize step, other control packages
 * use the finalize step, and ordinary packages use the prepare step, and the chosen step is cast
 * to UnzipStep to get the target folder. On success the package's location is updated to the moved
 * zip and a TransportPackage over the extracted folder is returned. On failure the step is marked
 * failed and completed, and a ProcessingException is thrown.
 */
package com.telmerex.deployer.workers;

import com.telmerex.deployer.DeployerStep;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.model.DeployPackage;
import com.telmerex.distribution.NotificationMessage;
import com.telmerex.distribution.TransactionState;
import com.telmerex.distribution.WorkStepItem;
import com.telmerex.distribution.deployer.DeployerTransaction;
import com.telmerex.distribution.deployer.UnzipStep;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.FileUtils;
import com.telmerex.util.ZipUtils;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnzipWorker implements DeployerStep<TransportPackage> {
    private final Logger log = LoggerFactory.getLogger(UnzipWorker.class);

    private final DeployPackage deployPackage;

    /**
     * Constructer to initialize Unzipworker per DeployPackage
     *
     * @param deployPackage the package to unzip
     */
    public UnzipWorker(DeployPackage deployPackage) {
        this.deployPackage = deployPackage;
    }

    @Override
    public TransportPackage doWork(DeployerTransaction deployerTransaction) throws ProcessingException {

        File zipLocation = deployPackage.getPackageLocation();
        log.debug("zipLocation = {}", zipLocation.getPath());

        WorkStepItem workItem;

        if (deployPackage.isTransactionControl()) {
            if (deployPackage.getType() == DeployPackage.DeployPackageType.PREPARE) {
                workItem = deployerTransaction.getPreFinalizeStep(); //pre finalize step
            } else {

                workItem = deployerTransaction.getFinalizeStep();
            }

        } else {
            workItem = deployerTransaction.getPrepareStep(); //single phase transaction(Normal packages)
        }


        String zipFilename = zipLocation.getName();
        // Drops the last four characters, so a file named pkg.zip yields pkg; both the returned
        // TransportPackage and the failure cleanup use this name.
        String destinationFileName = zipFilename.substring(0, zipFilename.length() - 4);

        try {
            // The step is started before any file work, so each failure below is recorded against
            // a step already in progress.
            deployerTransaction.startStep(workItem); //step has started
            log.info("Starting unzipping for transaction: {} and package: {}", deployerTransaction.getTransactionId(), deployPackage.getPackageLocation());
            ZipUtils.unzip(zipLocation, ((UnzipStep) workItem).getUnzipFileLocation());

            log.info("Moving Deployment Package to unzip folder for transactionId: {}", deployerTransaction.getTransactionId());

            File renamedPackage = new File(((UnzipStep) workItem).getUnzipFileLocation(), zipLocation.getName());
            // renameTo reports failure by returning false rather than throwing, so the result must
            // be checked explicitly.
            boolean renamed = zipLocation.renameTo(renamedPackage);
            if (!renamed) {
                workItem.setNotificationMessage(new NotificationMessage("Could not move package from " + zipLocation.getAbsolutePath() + " to " + renamedPackage.getAbsolutePath(), TransactionState.FAILED)); //step has failed
                workItem.fail(false);
                workItem.complete(true);
                throw new ProcessingException("Unable to rename package to " + renamedPackage);
            }
            // Updating the location keeps later users of this DeployPackage pointed at the moved
            // zip rather than its old path in the queue folder.
            deployPackage.setPackageLocation(renamedPackage);


            return new TransportPackage(new File(((UnzipStep) workItem).getUnzipFileLocation(), destinationFileName));
        } catch (IOException e) {
            workItem.setNotificationMessage(new NotificationMessage(e.getMessage(), TransactionState.FAILED)); //step has failed
            workItem.fail(false);
            workItem.complete(true);
            // Only the folder named after this package is removed, so other output in the same
            // unzip location stays in place.
            cleanUnzipLocation(((UnzipStep) workItem).getUnzipFileLocation(), destinationFileName);


            throw new ProcessingException("Unable to unzip", e);
        } finally {
            // For control packages the step is completed here only on failure; an ordinary
            // package's prepare step is completed on every path, including after the failure
            // handling above has already completed it.
            if (!deployPackage.isTransactionControl()) {
                workItem.complete(true);  //step has completed for single phase transaction

            }
        }
    }


    /**
     * Removes the unzipped contents from the given folder
     *
     * @param unzipFolder     File object to identify the given unzipFolder location to be cleaned
     * @param destinationName Used to identify the exact folder to be cleaned. eg: package name
     */
    private void cleanUnzipLocation(File unzipFolder, String destinationName) {
        File unzippedContent = new File(unzipFolder, destinationName);

        try {
            FileUtils.removeFolder(unzippedContent);
        } catch (IOException e) {
            log.error("Unable to clean unzip location.", e); //log and continue
        }
    }
}
