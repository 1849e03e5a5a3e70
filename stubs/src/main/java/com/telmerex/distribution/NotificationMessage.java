/* Stand-in for the maker's distribution library: the message and state a transaction step reports. */
package com.telmerex.distribution;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class NotificationMessage {

    private String message;
    private TransactionState state;

    public NotificationMessage() {
    }

    public NotificationMessage(String message, TransactionState state) {
        this.message = message;
        this.state = state;
    }
}
