/*
 * Reads a package's transaction header from XML text and writes it back as one element.
 * newInstance parses the text with a DOM builder, checks Control against TransactionControlType,
 * then parses Id as a TCMURI, turning each failure into a SAXException; only newInstance can call
 * the private constructor.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.transport.TransactionControlType;
import com.telmerex.util.TCMURI;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The header of a transport package, kept in its {@code transaction.xml}:
 * {@code <TransactionHeader Id="tcm:0-5-66560" Control="COMMIT"/>}.
 */
public class TransactionHeader {

    private final TCMURI transactionId;
    private final TransactionControlType control;

    private TransactionHeader(TCMURI transactionId, TransactionControlType control) {
        this.transactionId = transactionId;
        this.control = control;
    }

    /**
     * @param xml the text of a transaction.xml
     * @throws SAXException when the text is not such a header or its id or control is invalid
     */
    public static TransactionHeader newInstance(String xml) throws SAXException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (ParserConfigurationException | IOException e) {
            // Reader setup and I/O failures are wrapped as well, so SAXException is the only
            // checked exception callers see.
            throw new SAXException("Could not read transaction header", e);
        }
        // Under DOM an absent attribute reads as the empty string and is passed to getType like
        // any other value; a null result means no matching control.
        TransactionControlType control = TransactionControlType.getType(root.getAttribute("Control"));
        if (control == null) {
            throw new SAXException("Unknown transaction control: " + root.getAttribute("Control"));
        }
        try {
            // The control is checked first, so text with both values bad reports the control.
            return new TransactionHeader(new TCMURI(root.getAttribute("Id")), control);
        } catch (ParseException e) {
            throw new SAXException("Invalid transaction id: " + root.getAttribute("Id"), e);
        }
    }

    public TCMURI getTransactionId() {
        return transactionId;
    }

    public TransactionControlType getControl() {
        return control;
    }

    public String toXML() {
        return "<TransactionHeader Id=\"" + transactionId + "\" Control=\"" + control + "\"/>";
    }
}
