/*
 * Deploys the publications carried as processor-instruction arguments. Each transport Publication
 * argument is copied field by field into a storage Publication, which is then deployed under a
 * TCDURI built from its id. Other arguments are ignored.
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
import com.telmerex.transport.transportpackage.Publication;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.TCDURI;

import java.util.Iterator;

/**
 * This module is responsible for processing and deploying publications coming
 * from Telmerex.
 */
public class PublicationDeploy extends Module {

	public PublicationDeploy(Configuration config, Processor proc) throws ConfigurationException {
		super(config, proc);
	}

	public void process(TransportPackage data) throws ProcessingException {

		ProcessorInstructions pi = data.getProcessorInstructions();
		try {
			Iterator args = pi.getArguments();

			while (args.hasNext()) {
				Object arg = args.next();
				if (arg instanceof Publication) {
					Publication tpPublication = (Publication) arg;

					// Fully qualified because the imported Publication is the transport-package
					// type.
					com.telmerex.storage.Publication publication = new com.telmerex.storage.Publication();

					// The storage id is the item id of the transport publication's own URI.
					publication.setId(tpPublication.getPublicationId().getItemId());
					publication.setKey(tpPublication.getKey());
					publication.setMultimediaPath(tpPublication.getMultimediaPath());
					publication.setMultimediaUrl(tpPublication.getMultimediaUrl());
					publication.setPublicationPath(tpPublication.getPublicationPath());
					publication.setPublicationUrl(tpPublication.getPublicationUrl());
					publication.setTitle(tpPublication.getTitle());

					// The URI has publication 0, fixed type value 1, and the publication id as its
					// item; for example, publication 5 gives (0, 1, 5).
					TCDURI uri = new TCDURI(0, 1L, publication.getId());
					DeploymentHandler.deploy(uri, publication);
				}
			}
		} catch (StorageException e1) {
			// A failure stops the loop, so publications after it are not deployed.
			throw new ProcessingException("Could not deploy publication", e1);
		}
	}
}
