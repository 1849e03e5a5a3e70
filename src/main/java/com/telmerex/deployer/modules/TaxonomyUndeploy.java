/*
 * Undeploys the taxonomies listed among the processor-instruction arguments. Each TaxonomyKey's
 * TCM URI is rebuilt as a TCD URI with the same publication and item IDs but the fixed taxonomy
 * item type, then passed to DeploymentHandler.undeploy. Other argument types are ignored. The
 * first storage failure aborts the loop with a ProcessingException.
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
import com.telmerex.transport.transportpackage.TaxonomyKey;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.TCDURI;
import com.telmerex.util.TCMURI;

import java.util.Iterator;

/**
 * Undeploys Taxonomies.
 */
public class TaxonomyUndeploy extends Module {	
	
	public TaxonomyUndeploy(Configuration module_config, Processor processor) throws ConfigurationException	{
		super(module_config, processor);
	}

	@SuppressWarnings("unchecked")
	public void process( TransportPackage tp )  throws ProcessingException	{
		ProcessorInstructions pi = tp.getProcessorInstructions();
		Iterator processArgIterator = pi.getArguments();
		while (processArgIterator.hasNext()) {
			Object arg = processArgIterator.next();
			if (arg instanceof TaxonomyKey) {
				TaxonomyKey taxonomyKey = (TaxonomyKey) arg;
				// The key must carry an ID, since its publication and item IDs are read from it
				// without a null check.
				TCMURI tcmUri = taxonomyKey.getId();
				// taxonomy item type
				TCDURI tcdUri = new TCDURI( tcmUri.getPublicationId(), 281474976710720L, tcmUri.getItemId());	
				try 
				{
					DeploymentHandler.undeploy( tcdUri );
				}
				catch ( StorageException e ) 
				{
					throw new ProcessingException( "Could not undeploy Taxonomy: " + tcmUri.toString(), e );
				}	
			}			
		}
	}
}
