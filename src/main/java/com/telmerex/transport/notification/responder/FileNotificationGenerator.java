/*
 * Writes a deployment notification XML file for one transaction into a given folder, named from
 * URIUtils.createFileSafeName of the transaction ID. The constructor fixes both a ".xml" target
 * and a ".busy" sibling in that folder. done() maps an int status to the notification status
 * strings, builds the XML through XMLNotificationWriter with a single destination record whose
 * name is empty, writes it to the busy file and then renames it onto the target. setDestination
 * replaces only the target, so the busy file stays in the folder given to the constructor.
 */
package com.telmerex.transport.notification.responder;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.transport.notification.DestinationInfo;
import com.telmerex.transport.notification.NotificationConstants;
import com.telmerex.transport.notification.XMLNotificationWriter;
import com.telmerex.util.FileUtils;
import com.telmerex.util.TCMURI;
import com.telmerex.util.URIUtils;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class FileNotificationGenerator {

	private static Logger log = LoggerFactory.getLogger(FileNotificationGenerator.class);

	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_FAILURE = 1;

	private TCMURI transactionId;
	private File destinationFile = null;
	private File tempFile = null;

	public FileNotificationGenerator(TCMURI transactionId, File destinationFolder){
		log.debug("Created a new file responder for transaction "+transactionId+" with location "+destinationFolder.getAbsolutePath());
		this.transactionId = transactionId;
		destinationFile = new File(destinationFolder,URIUtils.createFileSafeName(transactionId)+".xml");
		this.tempFile = new File(destinationFolder,URIUtils.createFileSafeName(transactionId)+".busy");
	}

	public void done(int status, String summary)
	{
		// Any status other than STATUS_SUCCESS, for example 2, is reported as a failure.
		String statusString = status==STATUS_SUCCESS?NotificationConstants.STATUS_SUCCESS:NotificationConstants.STATUS_FAILURE;
		log.debug("Generating notification with status: {} and message: {}",statusString,summary);
		DestinationInfo destinationInfo = new DestinationInfo("",statusString,summary);
		String notification = XMLNotificationWriter.getDeploymentNotificationString(transactionId, destinationInfo);
		if(notification==null)
			log.error("Could not write notification to disk because it was null");
		else{
			try {
				// Write to a temporary file first, then rename it to the final name
				if(tempFile.exists()){
					tempFile.delete();
				}
				FileUtils.writeUTF8File(tempFile, notification);
				// File.renameTo can fail on some platforms when the target already exists, so an
				// older notification is removed first.
				if(destinationFile.exists()) {
					destinationFile.delete();
				}
				boolean renamed = tempFile.renameTo(destinationFile);
				// A failed rename is only logged and done() returns normally, leaving the busy
				// file on disk.
				if(!renamed){
					log.error("Error writing deployment notification, could not move "+tempFile.getAbsolutePath()+" to "+destinationFile.getAbsolutePath());
				}else{
					log.debug("Wrote deployment notification "+notification+" to "+destinationFile.getAbsolutePath());
				}
				
			} catch(IOException e) {
				log.error("Error writing deployment notification to "+destinationFile.getAbsolutePath(),e);
			}
		}
	}

	public void configure(Configuration configuration) throws ConfigurationException
	{
	}

	public File getDestinationFile()
	{
		return destinationFile;
	}

	public void setDestination(File destinationFile)
	{
		this.destinationFile = destinationFile;
	}

}
