package com.telmerex.transport.notification;

import com.telmerex.transport.TransportConstants;

/**
 * Constants used by the notification package.
 *
 * 
 */
public interface NotificationConstants extends TransportConstants {

	/**
	 * The value appearing for Success deployments.
	 */
	public static final String STATUS_SUCCESS = "Success"; //NOI18N

	/**
	 * The value appearing for Failure deployments.
	 */
	public static final String STATUS_FAILURE = "Failure"; //NOI18N

	/**
	 * The Name attribute of the Destination element.
	 */
	public static final String ATTRIBUTE_NAME = "Name";

	/**
	 * The Type attribute of the Transaction element.
	 */
	public static final String ATTRIBUTE_TYPE = "Type";

	/**
	 * The Details element.
	 */
	public static final String ELEMENT_DETAILS = "Details";

	/**
	 * The Status element.
	 */
	public static final String ELEMENT_STATUS = "Status";

	/**
	 * The Summary element.
	 */
	public static final String ELEMENT_SUMMARY = "Summary";

}
