/*
 * Loads a deployer transaction from an existing state file, or builds a new one and writes it out
 * at once, so a later call with the same state file resumes it instead of starting over. A new
 * transaction gets four work steps in fixed order: unzip, processing with its own translog file,
 * prefinalize and finalize.
 */
package com.telmerex.deployer;

import com.telmerex.deployer.model.DeployPackage;
import com.telmerex.distribution.deployer.DeployerTransaction;
import com.telmerex.distribution.deployer.FinalizeStep;
import com.telmerex.distribution.deployer.PreFinalizeStep;
import com.telmerex.distribution.deployer.ProcessingStep;
import com.telmerex.distribution.deployer.UnzipStep;
import com.telmerex.util.JAXBUtil;
import com.telmerex.util.URIUtils;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.xml.bind.JAXBException;

/**
 * A factory to create or load an existing DeployerTransaction.
 */
public class TransactionStateManager
{

    public static DeployerTransaction createOrLoadTransaction( File stateFile, DeployPackage deployPackage, File zipLocation, File transLogLocation ) throws JAXBException, IOException
    {
        // check if we have an existing deployerTransaction, if so, load it, else, create one
        DeployerTransaction transaction;
        // Only the existence of the state file decides the branch; on the load path deployPackage,
        // zipLocation and transLogLocation are not used, and the stored steps are kept.
        if ( stateFile.exists() )
        {
            transaction = loadTransaction( stateFile );
            // Only loaded transactions get this call here; a created one is returned without it.
            transaction.populateObservers();
        }
        else
        {
            transaction = createTransaction( stateFile, zipLocation, transLogLocation, deployPackage );
            // Writing straight away means a second call for the same state file takes the load
            // branch.
            saveTransaction( transaction );
        }

        return transaction;
    }

    public static DeployerTransaction loadTransaction( File stateFile ) throws JAXBException, IOException
    {
        return JAXBUtil.unmarshalFromFile( DeployerTransaction.class, stateFile );
    }

    private static void saveTransaction( DeployerTransaction transaction ) throws JAXBException, IOException
    {
        // The target file is the one held on the transaction, which createTransaction sets to the
        // given state file.
        JAXBUtil.marshalToFile( transaction, transaction.getStateFile() );
    }

    private static DeployerTransaction createTransaction( File stateFile, File zipLocation, File transLogLocation, DeployPackage deployPackage )
    {
        DeployerTransaction deployerTransaction = new DeployerTransaction();
        deployerTransaction.setStateFile( stateFile );
        deployerTransaction.setTransactionId( deployPackage.getTransactionId().toString() );
        deployerTransaction.setProcessorId( getProcessorId() );
        deployerTransaction.addWorkStep( new UnzipStep( zipLocation ) );
        // The translog name is the file-safe transaction id plus ".translog", placed inside
        // transLogLocation.
        String transLogFileName = URIUtils.createFileSafeName( deployPackage.getTransactionId() ) + ".translog";
        deployerTransaction.addWorkStep( new ProcessingStep( new File( transLogLocation, transLogFileName ) ) );
        deployerTransaction.addWorkStep( new PreFinalizeStep( zipLocation ) );
        deployerTransaction.addWorkStep( new FinalizeStep( zipLocation ) );
        return deployerTransaction;
    }

    private static String getProcessorId()
    {
        // Records the running JVM's name as the processor that created this transaction.
        return ManagementFactory.getRuntimeMXBean().getName();
    }
}
