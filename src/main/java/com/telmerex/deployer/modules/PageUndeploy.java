/*
 * Undeploys the pages named as processor-instruction arguments. Each PageKey becomes a TCDURI of
 * its publication id, the same type value PageDeploy uses, and its item id, which is passed to
 * DeploymentHandler.undeploy. Other arguments are ignored.
 */
package com.telmerex.deployer.modules;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.Module;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.transport.transportpackage.PageKey;
import com.telmerex.transport.transportpackage.ProcessorInstructions;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.TCDURI;

import java.util.Iterator;

/**
 * This module is responsible for processing and undeploying pages coming from
 * Telmerex.
 */
public class PageUndeploy extends Module {

	public PageUndeploy(Configuration config, Processor proc)
			throws ConfigurationException {
		super(config, proc);
	}

	public void process(TransportPackage data) throws ProcessingException {

		ProcessorInstructions pi = data.getProcessorInstructions();

		try {
			Iterator args = pi.getArguments();
			while (args.hasNext()) {
				Object arg = args.next();
				if (arg instanceof PageKey) {
					PageKey key = (PageKey) arg;
					DeploymentHandler.undeploy(new TCDURI(key.getId()
							.getPublicationId(), 1168231104576L, key
							.getId().getItemId()));
				}
			}
		} catch (StorageException e1) {
			// The first storage failure ends the loop, so pages after it stay deployed.
			throw new ProcessingException("Could not undeploy page", e1);
		}
	}
}
