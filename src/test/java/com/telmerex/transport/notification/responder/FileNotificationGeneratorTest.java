/*
 * Checks the XML notification written when done is called on a generator built from a transaction
 * id and a folder. The notification file is named after the id with an underscore for the colon,
 * and no .busy marker is left behind. STATUS_SUCCESS gives the Status text Success, and another
 * code, here 2, gives Failure.
 */
package com.telmerex.transport.notification.responder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.telmerex.util.TCMURI;

import java.io.File;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class FileNotificationGeneratorTest {

    /**
     * JUnit gives each test its own new temporary folder, so notification files from one test
     * never reach another.
     */
    @TempDir
    Path dir;

    /** Writes a notification for tcm:0-5-66560 and returns its root element. */
    private Element notify(int status, String summary) throws Exception {
        new FileNotificationGenerator(new TCMURI("tcm:0-5-66560"), dir.toFile()).done(status, summary);
        assertFalse(new File(dir.toFile(), "tcm_0-5-66560.busy").exists());
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(dir.toFile(), "tcm_0-5-66560.xml")).getDocumentElement();
    }

    @Test
    void writesSuccessNotification() throws Exception {
        Element transaction = notify(FileNotificationGenerator.STATUS_SUCCESS, "Deployed");

        assertEquals("tcm:0-5-66560", transaction.getAttribute("Id"));
        assertEquals("Deployment", transaction.getAttribute("Type"));
        Element destination = (Element) transaction.getElementsByTagName("Destination").item(0);
        // The generator gets no destination name, and the attribute comes out empty.
        assertEquals("", destination.getAttribute("Name"));
        assertEquals("Success", destination.getElementsByTagName("Status").item(0).getTextContent());
        assertEquals("Deployed", destination.getElementsByTagName("Summary").item(0).getTextContent());
        // A successful notification carries no Details element at all.
        assertEquals(0, destination.getElementsByTagName("Details").getLength());
    }

    @Test
    void anyOtherStatusIsFailure() throws Exception {
        Element transaction = notify(2, "Broken <package>");

        assertEquals("Failure", transaction.getElementsByTagName("Status").item(0).getTextContent());
        // The summary survives an XML parse unchanged, so its angle brackets must have been
        // escaped in the written file.
        assertEquals("Broken <package>", transaction.getElementsByTagName("Summary").item(0).getTextContent());
    }
}
