package com.telmerex.transport.notification;

import com.telmerex.util.TCMURI;
import com.telmerex.util.xml.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds notification XML of the form <Transaction Id="..."
 * Type="Deployment"><Destinations><Destination
 * Name="..."><Status/><Summary/><Details/></Destination></Destinations></Transaction>. Details is
 * included only when present.
 */
public class XMLNotificationWriter {

	private static Logger log = LoggerFactory.getLogger(XMLNotificationWriter.class);

	// Private type constant used for the Deployment type
	private static final String DEPLOYMENT_TYPE = "Deployment"; // NOI18N

	/**
	 * Generate and return an XML String for Deployment notification with a single
	 * notification info record.
	 *
	 * @param transactionId
	 *    The TCMURI representation of the transaction ID.
	 * @param notificationInfo
	 *    A DestinationInfo object with one entry for one notification destination.
	 * @return The XML representation of the supplied parameters.
	 */
	public static String getDeploymentNotificationString(
			TCMURI transactionId, DestinationInfo notificationInfo) {

		// Need to wrap the notification info up before calling the method
		// that creates the doc.
		List<DestinationInfo> notificationInfoList = new ArrayList<DestinationInfo>();
		// A one-entry list lets the single-record call reuse the list-based builder.
		notificationInfoList.add(notificationInfo);

		// Create the document and write it to string.
		Document deploymentNotification = getDeploymentNotificationDocument(transactionId,
				notificationInfoList);
		// The document is null when DOM setup failed; getAsDocument has already logged that case.
		return XMLUtils.convertDocumentToString(deploymentNotification);
	}

	/**
	 * Generate an XML Document for Deployment notification from a transaction ID
	 * and destination info entries.
	 *
	 * @param transactionId
	 *    The TCMURI representation of the transaction ID.
	 * @param notificationInfo
	 *    A list of DestinationInfo objects, one entry per notification destination.
	 * @return The XML representation of the supplied parameters. Null if a problem
	 *         occurs during the generation phase.
	 */
	private static Document getDeploymentNotificationDocument(
			TCMURI transactionId, List<DestinationInfo> notificationInfo) {
		return getAsDocument(transactionId, DEPLOYMENT_TYPE, notificationInfo);
	}

	/**
	 * Generate an XML Document from a transaction ID, destination info entries and a
	 * notification type.
	 *
	 * @param transactionId
	 *    The TCMURI representation of the transaction ID.
	 * @param notificationType
	 *    The String containing the type descriptor of the notification. Set to
	 *    Deployment
	 * @param notificationInfo
	 *    The DestinationInfo records contains information relating to the
	 *    notification destination.
	 * @return The XML representation of the supplied parameters. Null if a problem
	 *         occurs during the generation phase.
	 */
	private static Document getAsDocument(TCMURI transactionId,
			String notificationType, List<DestinationInfo> notificationInfo) {
		// Only DOM configuration problems are caught here. They give a null result instead of an
		// exception, so callers must handle null.
		try {
			// Create an instance of DOM
			final DocumentBuilderFactory dbf = DocumentBuilderFactory
					.newInstance();
			final DocumentBuilder db = dbf.newDocumentBuilder();
			final Document document = db.newDocument();
			// The element tree is built by this same document, because DOM rejects nodes owned by
			// a different document.
			document.appendChild(getAsElementFrom(transactionId, notificationType,
					notificationInfo, document));
			return document;
		}
		catch (ParserConfigurationException e) {
			log.error("Parser Configuration Error creating notification xml",e);
		}
		catch (FactoryConfigurationError e) {
			log.error("Factory Configuration Error creating notification xml",e);
		}
		return null;
	}

	/**
	 * Generate an XML Element from a transaction ID, destination info entries and a
	 * notification type.
	 *
	 * @param transactionId
	 *    The TCMURI representation of the transaction ID.
	 * @param notificationType
	 *    The String containing the type descriptor of the notification. Set to
	 *    Deployment
	 * @param notificationInfo
	 *    The DestinationInfo records contains information relating to the
	 *    notification destination.
	 * @param document
	 *    The current Document we are building. Used to create the element.
	 * @return An element containing the information parsed in.
	 */
	private static Element getAsElementFrom(TCMURI transactionId,
			String notificationType, List<DestinationInfo> notificationInfo,
			Document document) {
		// Element for the root - Transaction type
		Element root = document.createElement("Transaction");
		// transactionId must be non-null because its string form becomes the Id attribute.
		root.setAttribute("Id", transactionId.toString());
		root.setAttribute(NotificationConstants.ATTRIBUTE_TYPE, notificationType);

		// Create an element to hold the Destination elements
		Element destinations = document.createElement("Destinations");

		// Create a destination element for each record in the notification info
		for (int i = 0; i < notificationInfo.size(); i++) {
			// Destination elements follow the list order. An empty list still produces an empty
			// Destinations element.
			DestinationInfo currentInfo = notificationInfo.get(i);
			// Main element for this destination
			Element destination = document.createElement("Destination");
			destination.setAttribute(NotificationConstants.ATTRIBUTE_NAME, currentInfo.getDestinationName());
			// Status Element for this destination
			Element status = document.createElement(NotificationConstants.ELEMENT_STATUS);
			// Status and Summary are always written. Text nodes hold raw text, and markup
			// characters are escaped only when the document is serialized.
			status.appendChild(document.createTextNode(currentInfo.getStatus()));
			destination.appendChild(status);
			// Summary Element for this destination
			Element summary = document.createElement(NotificationConstants.ELEMENT_SUMMARY);
			summary.appendChild(document.createTextNode(currentInfo.getSummary()));
			destination.appendChild(summary);

			// Details may be null, so check before appending an element
			String detailString = currentInfo.getDetails();
			// A missing Details value means no Details element at all, not an empty one.
			if (detailString!=null) {
				// Details Element for this destination
				Element details = document.createElement(NotificationConstants.ELEMENT_DETAILS);
				details.appendChild(document.createTextNode(detailString));
				destination.appendChild(details);
			}

			// Put the complete destination into the list of destinations
			destinations.appendChild(destination);
		}
		root.appendChild(destinations);
		return root;
	}

}
