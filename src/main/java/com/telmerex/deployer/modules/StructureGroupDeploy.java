/*
 * Deploys a package's structure groups as a single unit. If the package has a StructureGroups
 * section, the file named by the StructureGroups metadata entry is turned into a list of Keyword
 * facets by StructureGroupCMTransformer. The whole list is then deployed under one TCDURI taken
 * from its first keyword, together with the file.
 */
package com.telmerex.deployer.modules;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.taxonomies.StructureGroupCMTransformer;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.Module;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.taxonomies.Keyword;
import com.telmerex.transport.transportpackage.MetaData;
import com.telmerex.transport.transportpackage.Section;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.TCDURI;
import com.telmerex.util.TCMURI;

import java.io.File;
import java.text.ParseException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This module is responsible for processing and deploying structure groups
 * coming from Telmerex.
 */
public class StructureGroupDeploy extends Module {

	private static Logger log = LoggerFactory.getLogger(StructureGroupDeploy.class);

	/**
	 * Set at each process call before processItem reads it.
	 */
	private TransportPackage transportPackage;
	private static String STRUCTUREGROUP_ELEMENT = "StructureGroup";

	public StructureGroupDeploy(Configuration config, Processor proc)
			throws ConfigurationException {
		super(config, proc);
	}

	protected boolean setup() {
		return true;
	}

	public void process(TransportPackage data) throws ProcessingException {

		transportPackage = data;

		Section structureGroupSection = data.getProcessorInstructions()
				.getSection("StructureGroups");

		if (setup() && structureGroupSection != null) {
			if (log.isDebugEnabled()) {
				log.debug("Processing section "
						+ structureGroupSection.getName());
			}

			MetaData structureGroupMetaInfo = data
					.getProcessorInstructions().getMetaData("StructureGroups");

			// The section only gates this call; its items are not iterated, and the file comes
			// from the metadata entry.
			processItem(structureGroupMetaInfo);
		}
	}

	private void processItem(MetaData structureGroupMetaInfo) throws ProcessingException {
		// The path is location path plus metadata name, with no section relative path in between.
		File structureGroupFile = new File(transportPackage.getLocationPath()
				+ structureGroupMetaInfo.getName());
		StructureGroupCMTransformer structureGroupTransformer = new StructureGroupCMTransformer();
		List<Keyword> structureGroupFacets = structureGroupTransformer
				.transformStructureGroup(structureGroupFile);

		TCDURI structureGroupURI;

		// The first keyword's URI string is parsed as a TCMURI. An empty list or a parse failure
		// falls back to publication 0, type value 4 and item 0.
		if (!structureGroupFacets.isEmpty()) {
			try {
				structureGroupURI = new TCDURI(new TCMURI(
						structureGroupFacets.get(0).getKeywordURI()));
			} catch (ParseException e) {
				log.debug("Invalid uri for the first structure group will use a default one.");
				structureGroupURI = new TCDURI(0,
						4L, 0L);
			}
		} else {
			structureGroupURI = new TCDURI(0,
					4L, 0L);
		}
		try {
			// The whole facet list is deployed under one URI, even when it is empty.
			DeploymentHandler.deploy(structureGroupURI, structureGroupFacets,
					structureGroupFile);
		} catch (StorageException e) {
			throw new ProcessingException("Could not deploy structure group ", e);
		}
	}
}
