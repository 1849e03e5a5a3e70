package com.telmerex.deployer.modules;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.taxonomies.TaxonomyCMTransformer;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.Module;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.taxonomies.Keyword;
import com.telmerex.transport.transportpackage.GenericTransportItem;
import com.telmerex.transport.transportpackage.ProcessorInstructions;
import com.telmerex.transport.transportpackage.SchemaKey;
import com.telmerex.transport.transportpackage.Section;
import com.telmerex.transport.transportpackage.TaxonomyKey;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.TCDURI;
import com.telmerex.util.TCMURI;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Deploys Taxonomies. The Taxonomy Keywords are parsed from the RDF file
 * and deployed to storage together with the file.
 */
public class TaxonomyDeploy extends Module {
	private static Logger log = LoggerFactory.getLogger(TaxonomyDeploy.class);

	private static String SCHEMA_ELEMENT = "Schema";
	private static String TAXONOMY_ELEMENT = "Taxonomy";
	private static String ITEM_ID = "Id";
	private static String TAXONOMY_NAME = "Name";
	private static String USE_FOR_IDENTIFICATION = "UseForIdentification";
	/**
	 * Factory shared by all instances; each simulated schema DOM is parsed with its own newly
	 * created builder.
	 */
	private static final DocumentBuilderFactory DBF = DocumentBuilderFactory.newInstance();

	/**
	 * Assigned by process and read by processItem, so processItem relies on process having run
	 * first for the same package.
	 */
	private TransportPackage transportPackage;

	public TaxonomyDeploy(Configuration module_config, Processor processor)
			throws ConfigurationException {
		super(module_config, processor);
	}

	/**
	 * Provides a hook for enabling this module.
	 * 
	 * @return Should the process method do anything
	 */
	protected boolean setup() {
		return true;
	}

	/**
	 * Processes transport package, prepares and transforms taxonomies for
	 * deployment to the storage CM.
	 * 
	 * @param tp
	 *            - the transport package with the taxonomies
	 */
	@SuppressWarnings("unchecked")
	public void process(TransportPackage tp) throws ProcessingException {
		// Must be set before processItem, which builds file paths and the schema manager from this
		// package.
		this.transportPackage = tp;
		ProcessorInstructions pi = tp.getProcessorInstructions();

		// A package without a "Taxonomies" section is a no-op.
		Section taxonomySection = pi.getSection("Taxonomies");

		if (setup() && taxonomySection != null) {
			Iterator siter = taxonomySection.getFileItems();
			log.debug("Processing section " + taxonomySection.getName());
			while (siter.hasNext()) {
				Object next = siter.next();
				processItem(next, taxonomySection);
			}
		}
	}

	/**
	 * Processes an item of the transport package. Taxonomy item will be
	 * deployed, other will be ignored.
	 * 
	 * @param item
	 *            - the taxonomy Transport Item
	 * @param section
	 *            - the corresponding section of the transport package
	 * @throws ProcessingException
	 *             In case deployment fails
	 */
	private void processItem(Object item, Section section)
			throws ProcessingException {
		// Items other than TaxonomyKey are ignored.
		if (item instanceof TaxonomyKey) {
			TaxonomyKey tpItem = (TaxonomyKey) item;
			TCMURI tpItemURI = tpItem.getId();
			String taxonomyName = tpItem.getName();
			Boolean useForIdentification = tpItem.isUseForIdentification();
			// Plain string concatenation, so separators must come from the parts themselves:
			// "/pkg/" + "tax/" + "t.rdf" gives "/pkg/tax/t.rdf".
			File taxonomy = new File(transportPackage.getLocationPath()
					+ section.getRelativePath() + taxonomyName);

			/*
			 * Load the schemas of the Taxonomy from the current transport
			 * package
			 */
			Map schemaTypeMaps = new HashMap();
			// Type maps are keyed by schema namespace; a later schema with the same namespace
			// replaces the earlier map.
			ItemDeploySchemaManager itemDeploySchemaManager = new ItemDeploySchemaManager(
					transportPackage);

			// do the following only if there are Schemas involved:
			if (tpItem.getSchemas() != null) {
				for (SchemaKey schemaKey : tpItem.getSchemas()) {
					TCMURI schemaUri = schemaKey.getId();
					if (schemaUri != null && !schemaUri.toString().equals("tcm:0-0-0")) {
						// simulate schema DOM
						String simulateDom = "<" + SCHEMA_ELEMENT + " "
								+ ITEM_ID + "=\"" + schemaUri.toString()
								+ "\"/>";
						// The parsed DOM holds only the Id attribute, e.g. <Schema
						// Id="tcm:1-23-8"/>, and the schema manager fills in the rest.
						try {
							Document schemaDoc = DBF.newDocumentBuilder()
									.parse(new InputSource(new StringReader(
											simulateDom)));
							// generic transport items created with fake DOM
							GenericTransportItem schemaItem = new GenericTransportItem(
									schemaDoc);
							log.debug("Schema present for Taxonomy, loading schema information: "
									+ schemaUri);
							// sets the information about the Schema on the
							// generic transport item
							itemDeploySchemaManager.setSchemaInformationOnItem(
									schemaItem, schemaUri);
							schemaTypeMaps.put(schemaItem.getSchemaNamespace(),
									schemaItem.getTypeMap());
						} catch (ParserConfigurationException pce) {
							log.warn("Got configuration exception while trying to build other transport items: "
									+ pce.getMessage());
						} catch (IOException ioe) {
							log.warn("Got IO exception while trying to build other transport items: "
									+ ioe.getMessage());
						} catch (SAXException saxe) {
							log.warn("Got SAX exception while trying to build other transport items: "
									+ saxe.getMessage());
						}
					}
				}
			}

			// start the transformation
			TaxonomyCMTransformer transformer = new TaxonomyCMTransformer(
					schemaTypeMaps,
					useForIdentification.booleanValue());

			// get back the keywords
			Collection<Keyword> taxonomyMetaFacets = transformer
					.transformTaxonomy(taxonomy);
			log.info("Finished transformation of RDF");

			// deploy to the storage CM, using the taxonomy item type
			TCDURI tdUri = new TCDURI(tpItemURI.getPublicationId(),
					281474976710720L, tpItemURI.getItemId());

            // The keyword collection and the RDF file are stored together under a URI with the
            // taxonomy's publication and item id. The same item type is used by TaxonomyUndeploy.
            try {
				DeploymentHandler.deploy(tdUri, taxonomyMetaFacets, taxonomy);
			} catch (StorageException e) {
				// A storage failure aborts the remaining taxonomy items in the section.
				throw new ProcessingException("Could not deploy taxonomy "
						+ tpItemURI.toString(), e);
			}
		}
	}
}
