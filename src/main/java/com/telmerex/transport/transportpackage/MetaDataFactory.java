/*
 * A single shared instance reads a metadata XML file from binary storage and turns it into a
 * MetaDataFile, choosing the JAXB-bound class from a type label. createMetaDataFile maps the label
 * to a JAXB context, opens the file's stream through the storage, unmarshals it and closes the
 * stream. Read or parse failures are logged and return null, and so does a label that matches no
 * case. configure does nothing, so no call order is needed.
 */
package com.telmerex.transport.transportpackage;

import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorageBase;
import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.util.JAXBUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton Factory, which instantiates the appropriate classes and builds them into a MetaDataFile
 */
public class MetaDataFactory implements Configurable {
	private static final Logger LOG = LoggerFactory.getLogger( MetaDataFactory.class );
	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static MetaDataFactory instance = new MetaDataFactory();

	private MetaDataFactory() {}

	public static MetaDataFactory getInstance() {
		return instance;
	}

	/**
	 * Takes no settings, since the factory keeps no configurable state.
	 */
	public void configure( Configuration config ) throws ConfigurationException {
	}

	public MetaDataFile createMetaDataFile( BinaryStorageBase binaryStorage, String type, File file ) {
		MetaDataFile result = null;
		try {
			LOG.debug( "Creating MetaDataFile for type=" + type + " from file " + file.getCanonicalPath() );
			JAXBContext context = null;

			// Labels match exactly and case-sensitively, so "pages" leaves context null and skips
			// unmarshalling.
			switch ( type ){
				case "Pages": context = JAXBUtil.getContext( PageMetaData.class ); break;
				case "Components": context = JAXBUtil.getContext( ComponentMetaData.class ); break;
				case "Binaries": context = JAXBUtil.getContext( BinaryMetaData.class ); break;
				case "ComponentPresentations": context = JAXBUtil.getContext( ComponentPresentationMetaData.class ); break;
				case "Schemas": context = JAXBUtil.getContext( SchemaMetaData.class ); break;
				case "Templates": context = JAXBUtil.getContext( TemplateMetaData.class ); break;
				case "StructureGroups": context = JAXBUtil.getContext( StructureGroupMetaData.class ); break;
			}

			if ( context != null ) {
				Unmarshaller unmarshaller = context.createUnmarshaller();
				Optional<InputStream> inputStream = binaryStorage.get( file );
				// try-with-resources closes the stream even when unmarshalling throws.
				try ( InputStream in = inputStream.get() ) {
					result = (MetaDataFile) unmarshaller.unmarshal( in );
				}
			}
		} catch ( IOException e ) {
			LOG.error( "Could not construct MetaDataFile for {} from file {}. ", type, file, e );
		} catch ( JAXBException e ) {
			LOG.error( "Could not parse MetaDataFile for {} from file {}. ", type, file, e );
		}
		// TransportPackage.getMetaData replaces this null with an empty MetaDataFile.
		return result;
	}
}
