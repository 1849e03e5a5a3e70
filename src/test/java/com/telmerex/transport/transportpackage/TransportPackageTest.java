/*
 * Checks reading a transport package from a folder holding transaction.xml, instructions.xml and
 * the metadata files the instructions name. It also creates a package from a header and reads it
 * back, and shows that a metadata file that cannot be parsed gives an empty one instead of an
 * error. Each test writes its XML into a new temporary folder through the write helper.
 */
package com.telmerex.transport.transportpackage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telmerex.transport.TransactionControlType;
import com.telmerex.util.TCMURI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransportPackageTest {

    @TempDir
    Path dir;

    private void write(String name, String xml) throws Exception {
        Files.write(dir.resolve(name), xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void readsUnzippedPackage() throws Exception {
        write("transaction.xml", "<TransactionHeader Id=\"tcm:0-5-66560\" Control=\"COMMIT\"/>");
        // The instructions declare the Undeploy action, map the Pages metadata type to pages.xml,
        // nest a News section inside Pages, and pass a page key and a publication as arguments.
        write("instructions.xml", "<ProcessorInstructions Action=\"Undeploy\" PublicationId=\"tcm:0-1-1\">"
                + "<MetaData Type=\"Pages\" Name=\"pages.xml\"/>"
                + "<Section Name=\"Pages\" RelativePath=\"pages/\"><PageKey Id=\"tcm:1-10-64\" Name=\"index.aspx\"/>"
                + "<Section Name=\"News\" RelativePath=\"pages/news/\"><PageKey Id=\"tcm:1-11-64\" Name=\"news.aspx\"/></Section>"
                + "</Section>"
                + "<Arguments><PageKey Id=\"tcm:1-12-64\"/><Publication PublicationId=\"tcm:0-1-1\" Title=\"Web\"/></Arguments>"
                + "</ProcessorInstructions>");
        // The pages are listed in the opposite order to the keys, so the lookup below must match
        // on id rather than position.
        write("pages.xml", "<PageMetaData>"
                + "<Page Id=\"tcm:1-11-64\" CharsetName=\"UTF-8\"/>"
                + "<Page Id=\"tcm:1-10-64\" SchemaId=\"tcm:1-6-8\" CharsetName=\"ISO-8859-1\"><BinaryKey Id=\"tcm:1-40-16\" VariantId=\"v1\"/></Page>"
                + "</PageMetaData>");

        TransportPackage pkg = new TransportPackage(dir.toFile());

        assertEquals(new TCMURI("tcm:0-5-66560"), pkg.getTransactionId());
        assertEquals(TransactionControlType.COMMIT, pkg.getTransactionControl());
        assertEquals("Undeploy", pkg.getAction());
        // The location path is absolute and ends with the file separator.
        assertEquals(dir.toAbsolutePath() + File.separator, pkg.getLocationPath());
        Section pages = pkg.getProcessorInstructions().getSection("Pages");
        // The first file item of Pages is its own key tcm:1-10-64, not the one in the nested News
        // section.
        PageKey key = (PageKey) pages.getFileItems().next();
        assertEquals("pages/news/", pages.getSubSections().get(0).getRelativePath());
        // The key tcm:1-10-64 finds the second Page element, which is why the charset is
        // ISO-8859-1 and not UTF-8.
        Page page = (Page) pkg.getMetaDataFile("Pages").getMetaData(key);
        assertEquals("ISO-8859-1", page.getCharsetName());
        assertEquals("v1", page.getBinaryKeys().next().getVariantId());
        // The instructions declare no Components metadata, so the lookup gives null.
        assertNull(pkg.getMetaDataFile("Components"));
        // Arguments come back in document order: the page key first, then the publication.
        Iterator<Object> arguments = pkg.getProcessorInstructions().getArguments();
        assertEquals(new TCMURI("tcm:1-12-64"), ((PageKey) arguments.next()).getId());
        assertEquals("Web", ((Publication) arguments.next()).getTitle());
    }

    @Test
    void headerWrittenForNewPackageIsReadBack() throws Exception {
        // The lowercase control value wait still reads as WAIT.
        TransactionHeader header = TransactionHeader.newInstance("<TransactionHeader Id=\"tcm:0-7-66560\" Control=\"wait\"/>");

        TransportPackage created = new TransportPackage(dir.toFile(), header);
        // Reading a new package from the created location shows that the header was written to
        // disk there.
        TransportPackage reread = new TransportPackage(created.getLocation());

        // The package folder is named from the id, with an underscore for the colon, plus the
        // control in upper case.
        assertEquals("tcm_0-7-66560.WAIT", created.getLocation().getName());
        assertEquals(new TCMURI("tcm:0-7-66560"), reread.getTransactionId());
        assertEquals(TransactionControlType.WAIT, reread.getTransactionControl());
    }

    @Test
    void unreadableMetaDataFileGivesEmptyFile() throws Exception {
        // The XML is cut off inside a tag, so parsing it fails.
        write("pages.xml", "<PageMetaData><Page");

        MetaDataFile file = new TransportPackage(dir.toFile()).getMetaData("Pages", "pages.xml");

        assertFalse(file.iterator().hasNext());
    }
}
