package com.telmerex.deployer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.distribution.deployer.DeployerTransaction;
import com.telmerex.util.FileUtils;
import com.telmerex.util.TelmerexRMISocketFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/**
 * Runs the deployer service on src/test/resources/cd_deployer_conf.xml (queue folder "queue") and
 * cd_storage_conf.xml (storage root "storage"), both relative to the build dir, and drops packages into its queue.
 */
class DeployerServiceTest {

    private static final File QUEUE = new File("queue");
    private static final File STORAGE = new File("storage/71");
    private static final String SCHEMA = "schemas/cd_deployer_conf.xsd";
    private static final String META_DATA = "<MetaData Type=\"Pages\" Name=\"pages.xml\"/>"
            + "<MetaData Type=\"Binaries\" Name=\"binaries.xml\"/>"
            + "<MetaData Type=\"Components\" Name=\"components.xml\"/>"
            + "<MetaData Type=\"ComponentPresentations\" Name=\"componentpresentations.xml\"/>";

    private static Deployer deployer;

    @BeforeAll
    static void startService() throws IOException {
        FileUtils.removeFolder(QUEUE);
        FileUtils.removeFolder(STORAGE);
        Deployer.main(new String[]{"-rmiListenerPort=2099"});
        deployer = Deployer.getInstance();
    }

    @AfterAll
    static void stopService() {
        deployer.stop();
        assertFalse(deployer.isRunning());
    }

    @Test
    void startsWithWindowSizeAndListenerPort() throws IOException {
        assertTrue(deployer.isRunning());
        assertTrue(read(new File(QUEUE, "meta.xml")).contains("<windowsize>7</windowsize>"));
        assertEquals(2099, TelmerexRMISocketFactory.getRMIChannelListener());
    }

    @Test
    void schemaAcceptsShippedConfigurationAndRejectsMissingAttribute() throws ConfigurationException {
        XMLConfigurationReader reader = new XMLConfigurationReader();
        File shipped = new File(System.getProperty("basedir", ".."), "config/cd_deployer_conf.xml");
        assertEquals("Deployer", reader.readConfiguration(new InputSource(shipped.toURI().toString()), SCHEMA).getName());

        String invalid = "<Deployer><Queue><Location Path=\"q\" Workers=\"1\"/></Queue><Processors>"
                + "<Processor Action=\"Deploy\" Class=\"com.telmerex.deployer.Processor\"/></Processors></Deployer>";
        ConfigurationException e = assertThrows(ConfigurationException.class,
                () -> reader.readConfiguration(new InputSource(new StringReader(invalid)), SCHEMA));
        assertTrue(e.getMessage().contains("WindowSize"), e.getMessage());
    }

    @Test
    void deploysContentPackage() throws Exception {
        drop("tcm_0-7102-66560.Content", contentPackage("tcm:0-7102-66560", "COMMIT", "tcm:71-12-64", "D2 page", ""));

        await(() -> done("Success", "tcm_0-7102-66560.Content"));
        assertTrue(read(new File(QUEUE, "tcm_0-7102-66560.xml")).contains("<Status>Success</Status>"));
        assertTrue(stored("D2 page"));
    }

    @Test
    void undeployRemovesPage() throws Exception {
        drop("tcm_0-7104-66560.Content", contentPackage("tcm:0-7104-66560", "COMMIT", "tcm:71-14-64", "D4 page", ""));
        await(() -> done("Success", "tcm_0-7104-66560.Content"));
        assertTrue(stored("D4 page"));

        Map<String, String> undeploy = controlPackage("tcm:0-7105-66560", "COMMIT");
        undeploy.put("instructions.xml", "<ProcessorInstructions Action=\"Undeploy\">"
                + "<Arguments><PageKey Id=\"tcm:71-14-64\"/></Arguments></ProcessorInstructions>");
        drop("tcm_0-7105-66560.Content", undeploy);

        await(() -> done("Success", "tcm_0-7105-66560.Content"));
        assertFalse(stored("D4 page"));
    }

    @Test
    void failingPackageStoresNothing() throws Exception {
        Map<String, String> files = contentPackage("tcm:0-7103-66560", "COMMIT", "tcm:71-13-64", "D5 page",
                "<Section Name=\"Binaries\" RelativePath=\"binaries/\"/>");
        files.put("binaries.xml", "<BinaryMetaData><Binary Id=\"tcm:71-15-16\" VariantId=\"bad variant!\""
                + " StructureGroupId=\"tcm:71-2-4\" URLPath=\"/img/a.gif\"/></BinaryMetaData>");
        drop("tcm_0-7103-66560.Content", files);

        await(() -> done("Failed", "tcm_0-7103-66560.Content"));
        assertTrue(read(new File(QUEUE, "tcm_0-7103-66560.xml")).contains("<Status>Failure</Status>"));
        assertFalse(stored("D5 page"));
    }

    @Test
    void twoPhaseTransactionCommitsOrRollsBack() throws Exception {
        File waitFolder = new File(QUEUE, "Zip/tcm_0-7106-66560.WAIT");
        File stateFile = new File(QUEUE, "tcm_0-7106-66560.state.xml");
        drop("tcm_0-7106-66560.Content", contentPackage("tcm:0-7106-66560", "WAIT", "tcm:71-16-64", "D6 page", ""));
        await(() -> new File(QUEUE, "Success/tcm_0-7106-66560.Content.zip").exists());
        assertTrue(waitFolder.isDirectory());
        assertTrue(TransactionStateManager.loadTransaction(stateFile).getProcessStep().isWaitForCommit());

        drop("tcm_0-7106-66560.Prepare", controlPackage("tcm:0-7106-66560", "PREPARE"));
        await(() -> new File(QUEUE, "Success/tcm_0-7106-66560.Prepare.zip").exists());
        DeployerTransaction prepared = TransactionStateManager.loadTransaction(stateFile);
        assertTrue(prepared.getProcessStep().isCompleted() && prepared.getPreFinalizeStep().isCompleted());
        assertFalse(stored("D6 page"));

        drop("tcm_0-7106-66560.Commit", controlPackage("tcm:0-7106-66560", "COMMIT"));
        await(() -> done("Success", "tcm_0-7106-66560.Commit"));
        assertTrue(stored("D6 page"));
        assertFalse(waitFolder.exists());

        drop("tcm_0-7107-66560.Content", contentPackage("tcm:0-7107-66560", "WAIT", "tcm:71-17-64", "D6 rolled back", ""));
        await(() -> new File(QUEUE, "Success/tcm_0-7107-66560.Content.zip").exists());
        drop("tcm_0-7107-66560.Prepare", controlPackage("tcm:0-7107-66560", "PREPARE"));
        await(() -> new File(QUEUE, "Success/tcm_0-7107-66560.Prepare.zip").exists());
        drop("tcm_0-7107-66560.Rollback", controlPackage("tcm:0-7107-66560", "ROLLBACK"));
        await(() -> new File(QUEUE, "Success/tcm_0-7107-66560.Rollback.zip").exists());
        assertFalse(stored("D6 rolled back"));
        assertFalse(new File(QUEUE, "Zip/tcm_0-7107-66560.WAIT").exists());

        File orphan = new File(QUEUE, "tcm_0-7108-66560.Rollback.zip");
        drop("tcm_0-7108-66560.Rollback", controlPackage("tcm:0-7108-66560", "ROLLBACK"));
        await(() -> !orphan.exists());
        assertFalse(new File(QUEUE, "Success/" + orphan.getName()).exists());
    }

    /** The zip moved to the folder and the notification written. */
    private static boolean done(String folder, String name) {
        String id = name.substring(0, name.indexOf('.'));
        return new File(QUEUE, folder + "/" + name + ".zip").exists() && new File(QUEUE, id + ".xml").exists();
    }

    private static Map<String, String> controlPackage(String transactionId, String control) {
        Map<String, String> files = new LinkedHashMap<>();
        files.put("transaction.xml", "<TransactionHeader Id=\"" + transactionId + "\" Control=\"" + control + "\"/>");
        return files;
    }

    private static Map<String, String> contentPackage(String transactionId, String control, String pageId, String text,
            String sections) {
        Map<String, String> files = controlPackage(transactionId, control);
        files.put("instructions.xml", "<ProcessorInstructions Action=\"Deploy\">" + META_DATA
                + "<Section Name=\"Pages\" RelativePath=\"pages/\"><PageKey Id=\"" + pageId + "\" Name=\"page.html\"/>"
                + "</Section>" + sections + "</ProcessorInstructions>");
        files.put("pages.xml", "<PageMetaData><Page Id=\"" + pageId + "\"/></PageMetaData>");
        files.put("pages/page.html", "<html>" + text + "</html>");
        return files;
    }

    /** Writes the zip beside the queue's packages and renames it in, so the poller never sees half a file. */
    private static void drop(String name, Map<String, String> files) throws IOException {
        File part = new File(QUEUE, name + ".part");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(part))) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(name + "/" + file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        Files.move(part.toPath(), new File(QUEUE, name + ".zip").toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /** Whether a file under the test publication's storage holds the text. */
    private static boolean stored(String text) throws IOException {
        if (!STORAGE.exists()) {
            return false;
        }
        try (Stream<Path> files = Files.walk(STORAGE.toPath())) {
            return files.filter(Files::isRegularFile).anyMatch(file -> read(file.toFile()).contains(text));
        }
    }

    private static String read(File file) {
        try {
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for the deployer");
            Thread.sleep(100);
        }
    }
}
