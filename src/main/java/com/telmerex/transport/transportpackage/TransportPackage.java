package com.telmerex.transport.transportpackage;

import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorageBase;
import com.telmerex.transport.ProcessingPackage;
import com.telmerex.transport.TransactionControlType;
import com.telmerex.util.JAXBUtil;
import com.telmerex.util.TCMURI;
import com.telmerex.util.URIUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * A wrapper around the tranport package that provides helper method for obtaining information from the package
 */
public class TransportPackage implements ProcessingPackage {
	private static final Logger LOG = LoggerFactory.getLogger( TransportPackage.class );
	public final static String DEPLOY_ACTION = "Deploy";
	public final static String UNDEPLOY_ACTION = "Undeploy";

	private File location = new File( "" );
	private TransactionHeader header = null;
	private ProcessorInstructions instructions = null;
	private Map<String, MetaDataFile> cachedMetadaFiles = new HashMap<String, MetaDataFile>();
	/**
	 * The shared storage instance is used unless a constructor is given another one.
	 */
	private BinaryStorageBase binaryStorage = BinaryStorageBase.INSTANCE;

	/**
	 *
	 * @param location the directory containing the unpacked backage
	 */
	public TransportPackage( File location ) {
		this.location = location;
	}

	/**
	 *
	 * @param location the directory containing the unpacked backage
	 * @param binaryStorage the configured binaryStorage
	 */
	public TransportPackage( File location, BinaryStorageBase binaryStorage ) {
		this.location = location;
		this.binaryStorage = binaryStorage;
	}

	/**
	 *
	 * @param workFolder the folder location were packages are unzipped
	 * @param header the header of the transaction specific for this transport package.
	 * The file location where this package will be unzipped to is defined by the Transactionheader
	 * To get the directory where this package files are available use the getLocation method
	 */
	public TransportPackage( File workFolder, TransactionHeader header ) {
		this( workFolder, header, BinaryStorageBase.INSTANCE );
	}

	/**
	 *
	 * @param workFolder the folder location were packages are unzipped
	 * @param header the header of the transaction specific for this transport package.
	 * @param binaryStorage the configured binaryStorage
	 * The file location where this package will be unzipped to is defined by the Transactionheader
	 * To get the directory where this package files are available use the getLocation method
	 */
	public TransportPackage( File workFolder, TransactionHeader header, BinaryStorageBase binaryStorage ) {
		this.header = header;
		// Set first: the directories and transaction.xml are written through it.
		this.binaryStorage = binaryStorage;
		// The folder name is the file-safe transaction id, a '.', then the control, giving "<safe
		// id>.<control>".
		String packageFileName = URIUtils.createFileSafeName( header.getTransactionId() ) + '.' + header.getControl();
		try {
			this.location = new File( workFolder.getCanonicalPath() + File.separatorChar + packageFileName );
			binaryStorage.createDirectories( new Path[]{ this.location.toPath() } );
			// Writing the header here lets a later instance built from the location alone reload
			// it through getTransactionHeader.
			toFile( this.location, "transaction.xml" );
		} catch ( IOException ioe ) {
			// The object is still built on failure; if the path could not be resolved, location
			// keeps its empty default.
			LOG.error( "Could not create TransportPackage for " + packageFileName, ioe );
		}
	}

	/**
	 * @param workFolder the folder location were packages are unzipped
	 * @param header the header of the transaction specific for this transport package.
	 * @param definedFolder the default location of unzipped package files
	 * @param control the transaction control
	 */
	public TransportPackage( File workFolder, TransactionHeader header, String definedFolder, String control ) {
		this( workFolder, header, definedFolder, control, BinaryStorageBase.INSTANCE );
	}

	/**
	 * @param workFolder the folder location were packages are unzipped
	 * @param header the header of the transaction specific for this transport package.
	 * @param definedFolder the default location of unzipped package files
	 * @param control the transaction control
	 * @param binaryStorage the configured binaryStorage
	 */
	public TransportPackage( File workFolder, TransactionHeader header, String definedFolder, String control, BinaryStorageBase binaryStorage ) {
		this.header = header;
		// Set first: the existence check, the directories and transaction.xml go through it.
		this.binaryStorage = binaryStorage;
		try {
			// An existing definedFolder is used as is and no directory is created. Otherwise the
			// folder is named as in the header constructor, but with the control passed in.
			if ( binaryStorage.contains( definedFolder ) ) {
				this.location = new File( definedFolder );
			} else {
				String packageFileName = URIUtils.createFileSafeName( header.getTransactionId() ) + '.' + control;
				this.location = new File( workFolder.getCanonicalPath() + File.separatorChar + packageFileName );
				binaryStorage.createDirectories( new Path[]{ this.location.toPath() } );
			}
			toFile( this.location, "transaction.xml" );
		} catch ( IOException ioe ) {
			LOG.error( "Could not create TransportPackage for " + header.getTransactionId(), ioe );
		}
	}

	/**
	 * @return the directory/file fileLocation which contains the unpacked package
	 */
	public File getLocation() {
		return location;
	}

	public String getLocationPath() {
		return location.getAbsolutePath() + File.separator;
	}

	/**
	 *
	 * @return the transactionId
	 */
	public TCMURI getTransactionId() {
		return getTransactionHeader().getTransactionId();
	}

	/**
	 *
	 * @return the transactionControl
	 */
	public TransactionControlType getTransactionControl() {
		return getTransactionHeader().getControl();
	}

	/**
	 * @return a TransactionHeader objects for this package
	 */
	public TransactionHeader getTransactionHeader() {
		// Read lazily from transaction.xml in location. On failure the error is logged and null is
		// returned, and the next call tries again because nothing is stored.
		if ( header == null ) {
			try {
				String xml = getFromFile( location );
				header = TransactionHeader.newInstance( xml );
			} catch ( IOException ioe ) {
				LOG.error( "Could not read Transaction Header from " + location.getName(), ioe );
			} catch ( SAXException se ) {
				LOG.error( "Could not parse Transaction Header from " + location.getName(), se );
			}
		}
		return header;
	}

	/**
	 * @param transactionHeader
	 */
	public void setTransactionHeader(TransactionHeader transactionHeader) {
		// The file is rewritten so that transaction.xml matches the header held in memory.
		this.header = transactionHeader;
		try {
			toFile( location, "transaction.xml" );
		} catch ( IOException ioe ) {
			LOG.error( "Could not create Transaction Header file for " + location.getName(), ioe );
		}
	}

	/**
	 * @return a ProcessorInstructionsFile object for this package
	 */
	public ProcessorInstructions getProcessorInstructions() {
		// Only a successful read is kept. A missing instructions.xml returns null uncached, so
		// storage is checked again on the next call. getAction and getMetaDataFile dereference
		// this result, so they need the file present or setInstructions called first.
		if ( instructions == null ) {
			try {
				File instructionFile = new File( location.getPath() + File.separatorChar + "instructions.xml" );
				if(!binaryStorage.contains( instructionFile.getPath() )){
					LOG.debug( "Could not find ProcessorInstructions in " + instructionFile.getCanonicalPath() );
					return null;
				}

				instructions = unmarshall( instructionFile );
			} catch ( IOException ioe ) {
				LOG.error( "Could not read ProcessorInstructions for " + location.getName(), ioe );
			} catch ( JAXBException e ) {
				LOG.error( "Could not parse ProcessorInstructions for " + location.getName(), e );
			}
		}
		return instructions;
	}

	/**
	 * @param type the MetaData type for which the MetaDataFile must be created
	 * @param name the name (aka fileLocation) of the MetaDataFile to create.
	 * @return The created MetaData File, a newly created empty MetaData file if it could not be created,
	 * or null if the file does not exist
	 */
	public MetaDataFile getMetaData( String type, String name ) {
		MetaDataFactory factory = MetaDataFactory.getInstance();
		File metaDataFile = new File( location, name );
		MetaDataFile result = null;
		// The key is the full path of location plus name, the same form addMetaDataFile uses, so
		// added entries take precedence over storage.
		String cacheKey = metaDataFile.toString();
		// A file that is absent and not cached gives null and stores nothing.
		if ( !cachedMetadaFiles.containsKey( cacheKey ) && binaryStorage.contains( metaDataFile.getPath() ) ) {
			result = factory.createMetaDataFile( binaryStorage, type, metaDataFile );
			if ( result == null ) {
				LOG.info( "Could not find MetaDataFile for " + type + " with name " + name );
				// A failed parse is cached as an empty MetaDataFile, so the file is not parsed
				// again for this package.
				result = new MetaDataFile();
			}

			cachedMetadaFiles.put( cacheKey, result );
		} else if ( cachedMetadaFiles.containsKey( cacheKey ) ) {
			return cachedMetadaFiles.get( cacheKey );
		}
		return result;
	}

	/**
	 * @param metaDataFile a created metaDataFile resulting from processing the transaction XML
	 */
	public void addMetaDataFile( MetaDataFile metaDataFile, String name ) {
		File metaFile = new File( location, name );
		// Later getMetaData calls for this name return this object without reading storage.
		cachedMetadaFiles.put(metaFile.toString(), metaDataFile );
	}

	/**
	 * @param instructions the instructions to use for this transport package.
	 */
	public void setInstructions( ProcessorInstructions instructions ) {
		this.instructions = instructions;
	}

	/**
	 * @return the binaryStorage used for the processing package
	 */
	public BinaryStorageBase getBinaryStorage(){
		return binaryStorage;
	}

	@Override
	public String toString() {
		// This may load the header from transaction.xml, because toString goes through
		// getTransactionHeader.
		return "[TransportPackage transactionId=" + getTransactionHeader().getTransactionId() + "]";
	}

	private void marshalToFile(File file, ProcessorInstructions pi) throws IOException {
		try {
			JAXBUtil.marshalToFile( pi, file );
		} catch ( JAXBException e ) {
			LOG.debug( "Could not create instructions.xml because of: " + e.getMessage(), e );
			throw new IOException( "Could not create instructions.xml because of: " + e.getMessage(), e );
		}
	}

	private String getFromFile( File location ) throws IOException {
		// Reads transaction.xml inside the given folder through the storage's reader.
		return binaryStorage.folderFileReader().apply( location, "transaction.xml" );
	}

	public void toFile( File location, String name ) throws IOException {
		try {
			// This message calls toString, which reads the header as well; header must be non-null
			// before toFile runs.
			LOG.debug( "Writing" + this + " to " + location.getCanonicalPath() + File.separatorChar + name );
			// UTF-8 is always supported by the platform, so the catch below is not expected to
			// run.
			byte[] dataBytes = header.toXML().getBytes( "UTF-8" );
			binaryStorage.fileWriter().accept( new File( location.getCanonicalPath() + File.separatorChar + name ), dataBytes );
		}catch ( UnsupportedEncodingException e ) {
			LOG.error( "Unsupported encoding writing transaction header to disk", e );
			throw new IOException( "Unsupported encoding writing transaction header to disk: " + e.getMessage() );
		}
	}

	private ProcessorInstructions unmarshall( File instructionFile ) throws JAXBException, IOException {
		JAXBContext context = JAXBUtil.getContext( ProcessorInstructions.class );
		Unmarshaller unmarshaller = context.createUnmarshaller();
		Optional<InputStream> inputStream = binaryStorage.get( instructionFile );
		try ( InputStream in = inputStream.get() ) {
			return (ProcessorInstructions) unmarshaller.unmarshal( in );
		}
	}

	public String getAction(){
		return getProcessorInstructions().getAction();
	}

	public MetaDataFile getMetaDataFile( String type ) {
		MetaData metaData = getProcessorInstructions().getMetaData( type );
		return (metaData != null) ? getMetaData( type, metaData.getName() ) : null;
	}
}
