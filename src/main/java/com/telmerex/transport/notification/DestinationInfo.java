package com.telmerex.transport.notification;

/**
 * The outcome of a deployment for one notification destination.
 */
public class DestinationInfo {

    private final String destinationName;
    private final String status;
    private final String summary;
    private final String details;

    public DestinationInfo(String destinationName, String status, String summary) {
        this(destinationName, status, summary, null);
    }

    public DestinationInfo(String destinationName, String status, String summary, String details) {
        this.destinationName = destinationName;
        this.status = status;
        this.summary = summary;
        this.details = details;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public String getStatus() {
        return status;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * @return the details, or null when there are none
     */
    public String getDetails() {
        return details;
    }
}
