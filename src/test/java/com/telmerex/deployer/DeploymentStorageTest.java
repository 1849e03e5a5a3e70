package com.telmerex.deployer;

import static com.telmerex.deployer.StoragePackages.BINARY_DEPLOY;
import static com.telmerex.deployer.StoragePackages.DEPLOY_MODULES;
import static com.telmerex.deployer.StoragePackages.PAGE;
import static com.telmerex.deployer.StoragePackages.PAGE_DEPLOY;
import static com.telmerex.deployer.StoragePackages.UNDEPLOY_MODULES;
import static com.telmerex.deployer.StoragePackages.binaryPackage;
import static com.telmerex.deployer.StoragePackages.deploy;
import static com.telmerex.deployer.StoragePackages.deployPackage;
import static com.telmerex.deployer.StoragePackages.preCommit;
import static com.telmerex.deployer.StoragePackages.process;
import static com.telmerex.deployer.StoragePackages.stored;
import static com.telmerex.deployer.StoragePackages.storedFiles;
import static com.telmerex.deployer.StoragePackages.undeployPackage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.FileUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Packages run through the deploy modules, DeploymentHandler's workers and the file-system storage.
 */
class DeploymentStorageTest {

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

    @TempDir
    File dir;

    @BeforeEach
    void clearStorage() throws Exception {
        StoragePackages.clearStorage();
    }

    @Test
    void deployStoresEveryItemOnCommitOnly() throws Exception {
        File packageDir = deployPackage(new File(dir, "package"));
        TransactionLog transactionLog = process(DEPLOY_MODULES + PAGE_DEPLOY, packageDir, new File(dir, "transactions"));
        // The persisted log keeps its own copy of the content.
        FileUtils.removeFolder(packageDir);

        preCommit(transactionLog);
        // Only the binary without a URI is copied while processing.
        assertEquals(List.of("1/binaries/docs/free.txt"), storedFiles());
        StorageManagerFactory.rollbackTransaction(transactionLog.getTransactionId());
        assertEquals(List.of("1/binaries/docs/free.txt"), storedFiles());

        preCommit(transactionLog);
        StorageManagerFactory.commitTransaction(transactionLog.getTransactionId());
        assertEquals(DEPLOYED, storedFiles());
        assertEquals(PAGE, stored("1/1168231104576/70.content"));
        String pageMeta = stored("1/1168231104576/70.xml");
        assertTrue(pageMeta.contains("<Reference Ids=\"80\" Publication=\"1\" Type=\"481036337168\"/>"), pageMeta);
        assertTrue(pageMeta.contains("<Page CharsetName=\"UTF-8\" Id=\"tcm:1-70-64\">"), pageMeta);
        assertTrue(stored("1/206158430224/50.xml").contains("<color>red</color>"));
        assertTrue(stored("1/281474976710720/90.xml").contains("<keywordURI>tcm:1-91-1024</keywordURI>"));
    }

    @Test
    void transformerStoresPagesAsAspDotNet() throws Exception {
        String pageDeploy = PAGE_DEPLOY.replace("/>", "><Transformer Class=\"com.telmerex.transformer.ASPDotNETTransformer\"/></Module>");
        deploy(pageDeploy, deployPackage(new File(dir, "package")), new File(dir, "transactions"));

        String page = stored("1/1168231104576/70.content");
        assertTrue(page.contains("pageLink.GetLinkAsString(\"tcm:1-71-64\""), page);
        assertFalse(page.contains("tcdl:"), page);
    }

    @Test
    void undeployRemovesPagesPresentationsStructureGroupsAndTaxonomies() throws Exception {
        deploy(DEPLOY_MODULES + PAGE_DEPLOY, deployPackage(new File(dir, "package")), new File(dir, "transactions"));
        deploy(UNDEPLOY_MODULES, undeployPackage(new File(dir, "undeploy")), new File(dir, "transactions"));

        assertEquals(List.of("0/1/1.xml", "1/160/60.content", "1/160/60.xml",
                "1/206158430224/50.xml", "1/206158430224/80.xml",
                "1/481036337168/80.content", "1/481036337168/80.xml",
                "1/8/40.content", "1/8/40.xml", "1/binaries/docs/free.txt"), storedFiles());
    }

    @ParameterizedTest
    @CsvSource({"bad variant!,tcm:1-11-4", "v1,tcm:1-12-4"})
    void invalidVariantsAndStructureGroupConflictsFailProcessing(String variant, String otherStructureGroup) {
        File packageDir = new File(dir, "package");

        assertThrows(ProcessingException.class, () -> process(BINARY_DEPLOY, binaryPackage(packageDir,
                new String[]{"tcm:1-80-16", variant, "tcm:1-11-4", "/img/a.png"},
                new String[]{"tcm:1-80-16", variant, otherStructureGroup, "/img/a.png"}), new File(dir, "transactions")));
    }

    @Test
    void binaryConflictingWithAStoredOneFailsThePreCommit() throws Exception {
        deploy(DEPLOY_MODULES + PAGE_DEPLOY, deployPackage(new File(dir, "package")), new File(dir, "transactions"));
        TransactionLog transactionLog = process(BINARY_DEPLOY, binaryPackage(new File(dir, "binaries"),
                new String[]{"tcm:1-81-16", "", "tcm:1-11-4", "/img/logo.png"}), new File(dir, "transactions"));

        assertThrows(StorageException.class, () -> preCommit(transactionLog));
        assertEquals(DEPLOYED, storedFiles());
    }

    @Test
    void cacheChannelProcessorNeedsTheRemoteService() throws Exception {
        Configuration configuration = new Configuration("Processor");
        configuration.setAttribute("Action", "Deploy");
        configuration.setAttribute("Class", CacheChannelProcessor.class.getName());
        Processor processor = ProcessorFactory.getInstance().createProcessor(configuration);
        TransportPackage transportPackage = new TransportPackage(dir);

        // The test cd_storage_conf.xml turns remote synchronization on, with port 47321.
        assertThrows(ProcessingException.class, () -> processor.process(transportPackage));
        try (ServerSocket service = new ServerSocket(47321, 1, InetAddress.getByName("localhost"))) {
            processor.process(transportPackage);
        }
    }
}
