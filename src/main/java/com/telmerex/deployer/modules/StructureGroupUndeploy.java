/*
 * Undeploys the structure groups listed in the transport package's processor instructions. It
 * walks the instruction arguments and keeps only StructureGroupKey entries whose TCM URI is
 * present and has item type 4. Each of those is converted to a TCD URI and passed to
 * DeploymentHandler.undeploy. A storage failure on any argument ends the loop, so later arguments
 * are not undeployed.
 */
package com.telmerex.deployer.modules;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.Module;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.transport.transportpackage.ProcessorInstructions;
import com.telmerex.transport.transportpackage.StructureGroupKey;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.TCDURI;
import com.telmerex.util.TCMURI;

import java.util.Iterator;

/**
 * Module used to undeploy Structure Groups.
 * The structure groups to undeploy are taken from the arguments of the processor instructions.
 */
public class StructureGroupUndeploy extends Module {

    public StructureGroupUndeploy(Configuration module_config, Processor processor) throws ConfigurationException {
        super(module_config, processor);
    }

    @SuppressWarnings("unchecked")
    public void process( TransportPackage tp ) throws ProcessingException {
        ProcessorInstructions pi = tp.getProcessorInstructions();
        try {
            // Arguments can be of mixed types; anything that is not a StructureGroupKey is skipped
            // silently.
            Iterator processArgIterator = pi.getArguments();
            while ( processArgIterator.hasNext() ) {
                Object arg = processArgIterator.next();
                if ( arg instanceof StructureGroupKey ) {
                    StructureGroupKey sgKey = (StructureGroupKey) arg;
                    // A key with a null ID, or with any other item type, is skipped without error.
                    TCMURI tcmUri = sgKey.getId();
                    // item type 4 is a structure group
                    if ( null != tcmUri && 4 == tcmUri.getItemType() ) {
                        DeploymentHandler.undeploy( new TCDURI( tcmUri ) );
                    }
                }
            }
        } catch ( StorageException e ) {
            // Undeploys issued for earlier arguments in the loop have already run and are not
            // undone here.
            throw new ProcessingException( "Could not undeploy structure group", e );
        }
    }
}
