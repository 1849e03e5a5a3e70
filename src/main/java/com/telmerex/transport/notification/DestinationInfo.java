package com.telmerex.transport.notification;

/**
 * The outcome of a deployment for one notification destination.
 */
public class DestinationInfo {

    private final String destinationName;
    private final String status;
    private final String summary;

    public DestinationInfo(String destinationName, String status, String summary) {
        this.destinationName = destinationName;
        this.status = status;
        this.summary = summary;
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
     * @return null: no details are kept
     */
    public String getDetails() {
        return null;
    }
}
