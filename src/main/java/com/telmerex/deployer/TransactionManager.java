package com.telmerex.deployer;

import com.telmerex.deployer.configuration.DeployerLocationConfiguration;
import com.telmerex.deployer.model.DeployPackage;
import com.telmerex.deployer.phases.DeployContext;
import com.telmerex.deployer.phases.DeployPipelineExecutor;
import com.telmerex.deployer.phases.pipeline.PreparePipelineElement;
import com.telmerex.distribution.deployer.DeployerTransaction;
import com.telmerex.transport.TransactionControlType;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.FileUtils;
import com.telmerex.util.URIUtils;

import java.io.File;
import java.io.IOException;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages processing a list of transactions. 
 */
public class TransactionManager
{

    private final Logger log = LoggerFactory.getLogger( TransactionManager.class );

    private static final String FAILED_FOLDER = "Failed";
    private static final String SUCCESS_FOLDER = "Success";
    private static final String TRANSLOG_FOLDER = "Transaction";
    private static final String ZIP_FOLDER = "Zip";

    private DeployerLocationConfiguration locationConfiguration;

    /**
     * Constructor for the TransactionManager.
     *
     * @param queueLocation The deployers base directory where files will be saved
     * @param cleanup indicates if the data needs to be deleted after deploy is done
     */
    public TransactionManager( File queueLocation, boolean cleanup )
    {
        // All working folders sit under queueLocation. Only Zip and Transaction are created here;
        // Failed and Success are created in cleanup the first time a package is moved into one of
        // them.
        File zipLocation = new File( queueLocation, ZIP_FOLDER );
        File transactionLogLocation = new File( queueLocation, TRANSLOG_FOLDER );
        File failedLocation = new File( queueLocation, FAILED_FOLDER );
        File successLocation = new File( queueLocation, SUCCESS_FOLDER );
        locationConfiguration = new DeployerLocationConfiguration( zipLocation, transactionLogLocation, failedLocation, successLocation, queueLocation, cleanup );
        transactionLogLocation.mkdirs();
        zipLocation.mkdirs();
    }

    /**
     * Handles an incoming deploy package by creating or loading its transaction state
     * and running the deploy pipeline on it.
     * <pre>
     * General structure:
     * 1. CREATE STATE FILE
     * 2. WHILE NOT EXCEPTION
     *    A. UNZIP (unzip transportPackage into temp dir)
     *    B. PROCESSING (do the actual processing of the transport package)
     *    C. PREFINALIZE (prepare for finalize step)
     *    D. FINALIZE (final step)
     *    E. CLEANUP (removes extracted files and moves or deletes the package)
     * </pre>
     */
    public void handleDeployPackage( DeployPackage deployPackage ) throws JAXBException, IOException
    {

        log.info( "Starting handling of Deployment package: {} with type: {}", deployPackage.getTransactionId(), deployPackage.getType() );

        // 1. create a DeployerTransaction
        File stateFile = new File( locationConfiguration.getQueueLocation(), URIUtils.createFileSafeName( deployPackage.getTransactionId() ) + ".state.xml" );
        // The state file name is the file-safe transaction id plus ".state.xml" in the queue
        // folder. If that file already exists, the saved transaction is reloaded instead of a new
        // one being created.
        DeployerTransaction deployerTransaction = TransactionStateManager.createOrLoadTransaction( stateFile, deployPackage, locationConfiguration.getZipLocation(), locationConfiguration.getTransactionLogLocation() );
        DeployContext context = new DeployContext( deployerTransaction );
        context.setDeployPackage( deployPackage );

        DeployPipelineExecutor pipelineExecutor = new DeployPipelineExecutor( new PreparePipelineElement( locationConfiguration ), locationConfiguration );
        // Cleanup runs whether or not the pipeline throws. An exception still propagates
        // afterwards, so the closing log line is written only on success.
        try
        {
            pipelineExecutor.execute( context );
        }
        finally
        {
            // clean up
            cleanup( context.getDeployPackage(), context.getTpPackage(), context.getTransaction() );
        }

        log.info( "Finished handling of Deployment package: {} with type: {}", deployPackage.getTransactionId(), deployPackage.getType() );
    }

    /**
     * In this cleanup phase we remove the unzipped transaction package and the WAIT file (when the transaction
     * is committed), and move or delete the processed package.
     *
     * @param deployPackage the deploy package being handled
     * @param tpPackage the extracted transport package, may be null
     * @param transaction the {@link com.telmerex.distribution.deployer.DeployerTransaction} in scope
     */
    private void cleanup( DeployPackage deployPackage, TransportPackage tpPackage, DeployerTransaction transaction )
    {
        try
        {
            log.info( "Cleaning up Deployment package for transaction: {} and type: {}", deployPackage.getTransactionId(), deployPackage.getType() );

            // Remove Unzipped folder and all it's contents

            if ( tpPackage != null )
            {
                // Remove WAIT file
                if ( deployPackage.isFinalStageTransactionControl() || (deployPackage.getType() == DeployPackage.DeployPackageType.CONTENT && tpPackage.getTransactionControl() == TransactionControlType.COMMIT) )
                {
                    // The WAIT marker is removed only when this package ends the transaction: a
                    // final-stage control package, or a CONTENT package marked COMMIT. Its name is
                    // the file-safe id plus ".WAIT", in the same folder as the extracted package.
                    String waitFileName = URIUtils.createFileSafeName( deployPackage.getTransactionId() ) + "." + TransactionControlType.WAIT.name();
                    File waitFile = new File( tpPackage.getLocation().getParentFile(), waitFileName );
                    if ( waitFile.exists() )
                    {
                        FileUtils.removeFolder( waitFile, false );
                    }
                }

                // Remove extracted package folder
                if ( tpPackage.getTransactionControl() != TransactionControlType.WAIT )
                {
                    // Extracted files are kept while the package's control type is WAIT and
                    // deleted for any other type.
                    FileUtils.removeFolder( tpPackage.getLocation(), false );
                }
            }

            // With cleanup enabled, the package file is deleted whatever the outcome. Otherwise it
            // is moved under its own name into Failed or Success. The results of delete and
            // renameTo are not checked, so the file stays where it is if either fails.
            File packageLocation = deployPackage.getPackageLocation();

            // Move the processed package
            if ( transaction.isFailed() )
            {
                if ( locationConfiguration.isCleanup() )
                {
                    deployPackage.getPackageLocation().delete();
                }
                else
                {
                    locationConfiguration.getFailedLocation().mkdirs();
                    deployPackage.getPackageLocation().renameTo( new File( locationConfiguration.getFailedLocation(), packageLocation.getName() ) );
                }
            }
            else
            {
                if ( !locationConfiguration.isCleanup() )
                {
                    locationConfiguration.getSuccessLocation().mkdirs();
                    deployPackage.getPackageLocation().renameTo( new File( locationConfiguration.getSuccessLocation(), packageLocation.getName() ) );
                }
                else
                {
                    deployPackage.getPackageLocation().delete();
                }
            }
        }
        catch ( IOException e )
        {
            // Only IOException from folder removal is caught and logged here, so that error does
            // not replace the pipeline's own exception in the finally block.
            log.error( "The cleanup of transport package folder and of deployment folder failed:", e );
        }

    }
}
