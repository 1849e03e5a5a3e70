/*
 * Starts the deployer service once for the whole class, feeds it zipped packages through its queue
 * folder, and polls until each zip reaches Success or Failed and its notification XML appears
 * before checking the storage root. All tests share the one running service and queue, so each
 * package uses its own transaction id; only storage is cleared between tests. The checks cover
 * startup settings, the configuration schema, deploy and undeploy results, failure rollback, the
 * wait, prepare, commit and rollback phases, and the cache channel processor.
 */
package com.telmerex.deployer;

import static com.telmerex.deployer.TestPackages.STORAGE;
import static com.telmerex.deployer.TestPackages.binaryPackage;
import static com.telmerex.deployer.TestPackages.deployPackage;
import static com.telmerex.deployer.TestPackages.storedFiles;
import static com.telmerex.deployer.TestPackages.undeployPackage;
import static com.telmerex.deployer.TestPackages.write;
import static com.telmerex.deployer.TestPackages.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.distribution.deployer.DeployerTransaction;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.FileUtils;
import com.telmerex.util.TelmerexRMISocketFactory;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/**
 * Runs the deployer service on src/test/resources/cd_deployer_conf.xml (queue folder "queue") and
 * cd_storage_conf.xml (storage root "storage"), both relative to the build dir, and drops packages into its queue.
 */
class DeployerServiceTest {

    /**
     * Relative to the working directory, matching the queue path in the test configuration.
     */
    private static final File QUEUE = new File("queue");
    private static final String SCHEMA = "schemas/cd_deployer_conf.xsd";
    /**
     * Five entries more than the pipeline test's list, whose steps leave out publications,
     * structure groups and taxonomies.
     */
    private static final List<String> DEPLOYED = List.of(
            "0/1/1.xml",
            "1/1168231104576/70.content", "1/1168231104576/70.xml",
            "1/160/60.content", "1/160/60.xml",
            "1/206158430224/50.xml", "1/206158430224/80.xml",
            "1/281474976710720/90.content", "1/281474976710720/90.xml",
            "1/4/10.content", "1/4/10.xml",
            "1/481036337168/80.content", "1/481036337168/80.xml",
            "1/73014444080/50-60.content", "1/73014444080/50-60.xml",
            "1/8/40.content", "1/8/40.xml",
            "1/binaries/docs/free.txt");

    private static Deployer deployer;

    @TempDir
    File packages;

    @BeforeAll
    static void startService() throws IOException {
        // Leftover zips, notifications and state files from an earlier run would satisfy done()
        // too early, so the queue is emptied before start.
        FileUtils.removeFolder(QUEUE);
        // The listener port argument is what startsWithWindowSizeAndListenerPort reads back from
        // the socket factory.
        Deployer.main(new String[]{"-rmiListenerPort=2099"});
        deployer = Deployer.getInstance();
    }

    @AfterAll
    static void stopService() {
        deployer.stop();
        assertFalse(deployer.isRunning());
    }

    @BeforeEach
    void clearStorage() throws IOException {
        FileUtils.removeFolder(STORAGE);
    }

    @Test
    void startsWithWindowSizeAndListenerPort() throws IOException {
        assertTrue(deployer.isRunning());
        // The test expects meta.xml in the queue to carry the configured window size of 7.
        assertTrue(FileUtils.readFile(new File(QUEUE, "meta.xml")).contains("<windowsize>7</windowsize>"));
        assertEquals(2099, TelmerexRMISocketFactory.getRMIChannelListener());
    }

    @Test
    void schemaAcceptsShippedConfigurationAndRejectsMissingAttribute() throws ConfigurationException {
        XMLConfigurationReader reader = new XMLConfigurationReader();
        File shipped = new File(System.getProperty("basedir", ".."), "config/cd_deployer_conf.xml");
        // The shipped configuration must pass the same schema the tests load; the returned root
        // configuration is named after its element.
        assertEquals("Deployer", reader.readConfiguration(new InputSource(shipped.toURI().toString()), SCHEMA).getName());

        // The Queue element lacks a WindowSize attribute, and validation must fail with a message
        // naming it.
        String invalid = "<Deployer><Queue><Location Path=\"q\" Workers=\"1\"/></Queue><Processors>"
                + "<Processor Action=\"Deploy\" Class=\"com.telmerex.deployer.Processor\"/></Processors></Deployer>";
        ConfigurationException e = assertThrows(ConfigurationException.class,
                () -> reader.readConfiguration(new InputSource(new StringReader(invalid)), SCHEMA));
        assertTrue(e.getMessage().contains("WindowSize"), e.getMessage());
    }

    @Test
    void deploysEveryItemAndStoresPagesAsAspDotNet() throws Exception {
        deploy("tcm_0-7102-66560.Content");

        // The notification for the transaction, named by the file-safe id, records the outcome.
        assertTrue(FileUtils.readFile(new File(QUEUE, "tcm_0-7102-66560.xml")).contains("<Status>Success</Status>"));
        assertEquals(DEPLOYED, storedFiles());
        String page = stored("1/1168231104576/70.content");
        // The page's TCDL link must be turned into a pageLink call for ASP.NET with the same
        // target URI, leaving no tcdl: markup behind.
        assertTrue(page.contains("pageLink.GetLinkAsString(\"tcm:1-71-64\"") && !page.contains("tcdl:"), page);
        assertTrue(stored("1/1168231104576/70.xml").contains("<Reference Ids=\"80\" Publication=\"1\" Type=\"481036337168\"/>"));
        assertTrue(stored("1/206158430224/50.xml").contains("<color>red</color>"));
        assertTrue(stored("1/281474976710720/90.xml").contains("<keywordURI>tcm:1-91-1024</keywordURI>"));

        // A presentation whose component is missing from the Components metadata names no schema.
        File partial = deployPackage(new File(packages, "tcm_0-7109-66560.Content"), "COMMIT");
        // write reuses the same folder, rewriting transaction.xml unchanged and overwriting
        // components.xml with an empty list, so the presentation's component has no metadata.
        zip(write(partial, "COMMIT", "components.xml", "<ComponentMetaData/>"), QUEUE);
        await(() -> done("Success", "tcm_0-7109-66560.Content"));
    }

    @Test
    void undeployRemovesPagesPresentationsStructureGroupsAndTaxonomies() throws Exception {
        deploy("tcm_0-7104-66560.Content");
        zip(undeployPackage(new File(packages, "tcm_0-7105-66560.Content")), QUEUE);

        await(() -> done("Success", "tcm_0-7105-66560.Content"));
        // Eight of the eighteen deployed files are expected to go; the rest stay untouched.
        assertEquals(List.of("0/1/1.xml", "1/160/60.content", "1/160/60.xml",
                "1/206158430224/50.xml", "1/206158430224/80.xml",
                "1/481036337168/80.content", "1/481036337168/80.xml",
                "1/8/40.content", "1/8/40.xml", "1/binaries/docs/free.txt"), storedFiles());
    }

    @Test
    void failingPackagesLeaveStorageUnchanged() throws Exception {
        deploy("tcm_0-7103-66560.Content");
        // Each inner array is one binary as {id, variant id, structure group id, URL path}; the
        // first package has a variant id with a space and punctuation, and the second gives one id
        // and variant two structure groups at the same URL path.
        String[][][] failing = {
                {{"tcm:1-81-16", "bad variant!", "tcm:1-11-4", "/img/a.png"}},
                {{"tcm:1-81-16", "v1", "tcm:1-11-4", "/img/a.png"}, {"tcm:1-81-16", "v1", "tcm:1-12-4", "/img/a.png"}},
                // passes BinaryDeploy's checks; its BinaryCheckerWorker fails the pre-commit on the stored logo's URL
                {{"tcm:1-81-16", "", "tcm:1-11-4", "/img/logo.png"}}};
        for (int i = 0; i < failing.length; i++) {
            // Names run from tcm_0-7200-66560.Content to tcm_0-7202-66560.Content, so none reuses
            // an earlier transaction id.
            String name = "tcm_0-720" + i + "-66560.Content";
            zip(binaryPackage(new File(packages, name), failing[i]), QUEUE);

            await(() -> done("Failed", name));
            assertTrue(FileUtils.readFile(new File(QUEUE, "tcm_0-720" + i + "-66560.xml")).contains("<Status>Failure</Status>"), name);
            // After every failure storage must still equal the deployed list, with nothing added
            // or removed.
            assertEquals(DEPLOYED, storedFiles(), name);
        }
    }

    @Test
    void twoPhaseTransactionCommitsOrRollsBack() throws Exception {
        // The WAIT package is expected to leave its unzipped content in this folder and record its
        // progress in the state file until the commit.
        File waitFolder = new File(QUEUE, "Zip/tcm_0-7106-66560.WAIT");
        File stateFile = new File(QUEUE, "tcm_0-7106-66560.state.xml");
        zip(deployPackage(new File(packages, "tcm_0-7106-66560.Content"), "WAIT"), QUEUE);
        await(() -> new File(QUEUE, "Success/tcm_0-7106-66560.Content.zip").exists());
        assertTrue(waitFolder.isDirectory());
        // After WAIT the process step is marked as waiting for a commit rather than completed.
        assertTrue(TransactionStateManager.loadTransaction(stateFile).getProcessStep().isWaitForCommit());

        zip(write(new File(packages, "tcm_0-7106-66560.Prepare"), "PREPARE"), QUEUE);
        await(() -> new File(QUEUE, "Success/tcm_0-7106-66560.Prepare.zip").exists());
        DeployerTransaction prepared = TransactionStateManager.loadTransaction(stateFile);
        // PREPARE completes both the process and pre-finalize steps without storing the deployed
        // items.
        assertTrue(prepared.getProcessStep().isCompleted() && prepared.getPreFinalizeStep().isCompleted());
        // Only the binary without a URI is copied while processing.
        assertEquals(List.of("1/binaries/docs/free.txt"), storedFiles());

        zip(write(new File(packages, "tcm_0-7106-66560.Commit"), "COMMIT"), QUEUE);
        await(() -> done("Success", "tcm_0-7106-66560.Commit"));
        assertEquals(DEPLOYED, storedFiles());
        assertFalse(waitFolder.exists());

        // A second transaction, 7107, is prepared and then rolled back to check the undo path.
        File transactionLog = new File(QUEUE, "Transaction/tcm_0-7107-66560.translog");
        zip(deployPackage(new File(packages, "tcm_0-7107-66560.Content"), "WAIT"), QUEUE);
        await(() -> new File(QUEUE, "Success/tcm_0-7107-66560.Content.zip").exists());
        zip(write(new File(packages, "tcm_0-7107-66560.Prepare"), "PREPARE"), QUEUE);
        await(() -> new File(QUEUE, "Success/tcm_0-7107-66560.Prepare.zip").exists());
        // The prepare leaves a transaction log that the rollback must delete.
        assertTrue(transactionLog.isFile());
        zip(write(new File(packages, "tcm_0-7107-66560.Rollback"), "ROLLBACK"), QUEUE);
        await(() -> new File(QUEUE, "Success/tcm_0-7107-66560.Rollback.zip").exists());
        assertFalse(transactionLog.exists());
        // The pre-committed storage transaction is gone, not left open for a later commit.
        assertThrows(StorageException.class, () -> StorageManagerFactory.commitTransaction("tcm:0-7107-66560"));
        assertFalse(new File(QUEUE, "Zip/tcm_0-7107-66560.WAIT").exists());

        // A rollback for transaction 7108, which was never started, is expected to be taken off
        // the queue without reaching Success.
        File orphan = new File(QUEUE, "tcm_0-7108-66560.Rollback.zip");
        zip(write(new File(packages, "tcm_0-7108-66560.Rollback"), "ROLLBACK"), QUEUE);
        await(() -> !orphan.exists());
        assertFalse(new File(QUEUE, "Success/" + orphan.getName()).exists());
    }

    @Test
    void cacheChannelProcessorNeedsTheRemoteService() throws Exception {
        Configuration configuration = new Configuration("Processor");
        configuration.setAttribute("Action", "Deploy");
        configuration.setAttribute("Class", CacheChannelProcessor.class.getName());
        // Built through the factory from a configuration with just Action and Class, as a
        // Processor entry in the configuration supplies them.
        Processor processor = ProcessorFactory.getInstance().createProcessor(configuration);
        TransportPackage transportPackage = new TransportPackage(packages);

        // The test cd_storage_conf.xml turns remote synchronization on, with port 47321.
        assertThrows(ProcessingException.class, () -> processor.process(transportPackage));
        // Once something listens on localhost:47321 the same call goes through; the socket is
        // closed again when the block ends.
        try (ServerSocket service = new ServerSocket(47321, 1, InetAddress.getByName("localhost"))) {
            processor.process(transportPackage);
        }
    }

    /** Drops a Content package with the full deploy package and waits for its success. */
    private void deploy(String name) throws Exception {
        zip(deployPackage(new File(packages, name), "COMMIT"), QUEUE);
        await(() -> done("Success", name));
    }

    /** The zip moved to the folder and the notification written. */
    private static boolean done(String folder, String name) {
        // For tcm_0-7102-66560.Content the id is tcm_0-7102-66560, so this checks
        // Success/tcm_0-7102-66560.Content.zip and tcm_0-7102-66560.xml in the queue.
        String id = name.substring(0, name.indexOf('.'));
        return new File(QUEUE, folder + "/" + name + ".zip").exists() && new File(QUEUE, id + ".xml").exists();
    }

    private static String stored(String path) throws IOException {
        return FileUtils.readFile(new File(STORAGE, path));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 30 seconds; on timeout the assertion fails the test instead
        // of letting it hang.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for the deployer");
            Thread.sleep(100);
        }
    }
}
