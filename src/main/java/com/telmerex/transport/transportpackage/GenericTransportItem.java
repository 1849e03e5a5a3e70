package com.telmerex.transport.transportpackage;

import org.w3c.dom.Document;

/**
 * An item given only as an XML document, e.g. {@code <Schema Id="tcm:1-23-8"/>}, used to look up schema
 * information.
 */
public class GenericTransportItem extends Item {

    public GenericTransportItem(Document document) {
    }
}
