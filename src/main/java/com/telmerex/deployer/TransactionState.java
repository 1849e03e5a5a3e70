package com.telmerex.deployer;

import com.telmerex.transport.TransactionControlType;
import com.telmerex.util.FileUtils;
import com.telmerex.util.TCMURI;
import com.telmerex.util.URIUtils;
import com.telmerex.util.xml.XMLParseResult;
import com.telmerex.util.xml.XMLParser;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Transaction state stored on file system. State contains the transaction id, the transaction control state and the package location.
 */
public class TransactionState
{
    private static Logger log = LoggerFactory.getLogger( TransactionState.class );

    private static final String TRANSACTION_STATE_TAG = "TransactionState";

    private static final String ID_ATTR = "Id";
    private static final String STATUS_ATTR = "State";
    private static final String LOCATION_ATTR = "Location";

    /**
     * The state file name is the file-safe transaction id plus this suffix. This is a separate
     * file from the ".state.xml" file named by TransactionManager.
     */
    private static final String FILE_EXTENSION = ".State";

    /**
     * Stays empty if the canonical path cannot be resolved.
     */
    private String packageLocation = "";
    private TCMURI transactionId = null;
    private TransactionControlType state;
    /**
     * Set only by the file-reading constructor. When it is null, delete() does nothing, and
     * toFile() does not set it.
     */
    private File location = null;

    /**
     * recreate TransactionState from file
     *
     * @param location      location of file
     * @param transactionId transactionId to locate file
     *
     * @throws java.io.IOException - something went wrong reading the file
     * @throws org.xml.sax.SAXException - the file contents could not be parsed
     */
    public TransactionState( File location, TCMURI transactionId )
            throws IOException, SAXException
    {

        // Reading a missing file throws IOException; call hasState first when the file may not
        // exist.
        String xml = FileUtils.readFile( getStateFile( location, transactionId ) );
        XMLParseResult parseResult = new XMLParser().parse( xml );

        this.location = location;

        setFields( parseResult );
    }

    /**
     * @param transactionId  the transaction id of the package being processed
     * @param state          the transaction control type
     * @param packageLocation the location of the transport package
     */
    public TransactionState( TCMURI transactionId, TransactionControlType state, File packageLocation )
    {
        this.transactionId = transactionId;
        this.state = state;
        try
        {
            // The canonical form resolves relative segments and symbolic links. A failure is only
            // logged, and the location is left empty.
            this.packageLocation = packageLocation.getCanonicalPath();
        }
        catch ( IOException ioe )
        {
            log.error( "Could not get Canonical path for " + packageLocation.getPath() );
        }
    }

    /**
     * @param data - the data to parse
     *
     * @throws org.xml.sax.SAXException - the file contents could not be parsed
     */
    private void setFields( XMLParseResult data )
            throws SAXException
    {
        String transactionIdString = data.getStringValue( ID_ATTR );
        try
        {
            // An unparseable id is reported as SAXException, so callers handle a single
            // parse-failure type.
            transactionId = new TCMURI( transactionIdString );
        }
        catch ( ParseException e )
        {
            throw new SAXException( "Could not create a TCMURI from transaction attribute " + transactionIdString );
        }
        packageLocation = data.getStringValue( LOCATION_ATTR );

        setState( data.getStringValue( STATUS_ATTR ) ); // handles mapping to TransactionControlType
    }

    /**
     * Create the actual file reference
     *
     * @param location      the directory holding the state file
     * @param transactionID the transactionId found in the transport package
     *
     * @return the File reference to the state file
     */
    private static File getStateFile( File location, TCMURI transactionID )
    {
        String transactionFileName = URIUtils.createFileSafeName( transactionID );
        return new File( location, transactionFileName + FILE_EXTENSION );
    }

    /**
     * Does state exist for the given location and transactionId ?
     *
     * @param location      location of state file
     * @param transactionId transactionId to match
     *
     * @return boolean : true if state is held
     */
    public static boolean hasState( File location, TCMURI transactionId )
    {
        File stateFile = getStateFile( location, transactionId );
        return stateFile.exists();
    }

    /**
     * Get the directory location of the TransportPackage
     *
     * @return the path of the package location
     */
    public String getPackageLocation()
    {
        return this.packageLocation;
    }

    /**
     * recorded transactionControl state from the transport package
     *
     * @return state
     */
    public TransactionControlType getState()
    {
        return this.state;
    }

    /**
     * delete the state file on disk
     */
    public void delete()
    {
        if ( location != null )
        {
            File stateFile = getStateFile( location, transactionId );
            FileUtils.removeFile( stateFile );
            // A failed removal does not throw. It is detected by checking for the file afterwards
            // and is only logged.
            if ( stateFile.exists() )
            {
                log.warn( "Could not remove transaction state file " + stateFile.getAbsolutePath() );
            }
        }
    }

    /**
     * @param state One of the vales of {@link TransactionControlType}
     */
    public void setState( String state )
    {
        // The same mapping is used when state is loaded from file.
        this.state = TransactionControlType.getType( state );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();

        result.append( "[TransactionState transactionId=" );
        result.append( transactionId );
        result.append( " state=" );
        result.append( state );
        result.append( " packageLocation=" );
        result.append( packageLocation );
        result.append( "]" );

        return result.toString();
    }

    /**
     * @return an XML version of this TransactionState
     */
    public String toXML()
    {
        // Attribute names match those read by setFields, so a written file can be read back by the
        // file constructor, e.g. <TransactionState Id="..." State="..." Location="..."/>.
        StringBuilder result = new StringBuilder();

        result.append( '<' ).append( TRANSACTION_STATE_TAG ).append( ' ' );
        result.append( ID_ATTR ).append( "=\"" ).append( transactionId ).append( "\" " );
        result.append( STATUS_ATTR ).append( "=\"" ).append( state ).append( "\" " );
        // The path may hold characters that XML reserves in an attribute value.
        result.append( LOCATION_ATTR ).append( "=\"" ).append( packageLocation.replace( "&", "&amp;" ).replace( "\"", "&quot;" ).replace( "<", "&lt;" ) ).append( "\"" );
        result.append( "/>" );

        return result.toString();
    }

    /**
     * Write state to file in provided location. actual file name generated based on transaction id
     *
     * @param location the location of the file to write
     *
     * @throws java.io.IOException Error writing file
     */
    public void toFile( File location )
            throws IOException
    {
        // Written to the given directory, not to the location field, under the name derived from
        // transactionId.
        FileUtils.writeFile( getStateFile( location, transactionId ), toXML() );
    }
}
