/*
 * Drives transport packages through the plug-in's pipelines inside a DeployerHost built on a
 * temporary folder, then checks the shared storage root, the step data and states kept by the
 * host's provider, and where each zip ended up. Each test zips a package folder from TestPackages
 * into the host folder and calls host.run with the zip's name, expecting false for the packages
 * meant to fail.
 */
package com.jaldeza.delivery.host;

import static com.telmerex.deployer.TestPackages.STORAGE;
import static com.telmerex.deployer.TestPackages.binaryPackage;
import static com.telmerex.deployer.TestPackages.deployPackage;
import static com.telmerex.deployer.TestPackages.storedFiles;
import static com.telmerex.deployer.TestPackages.write;
import static com.telmerex.deployer.TestPackages.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.RetryPoint;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Status;
import com.jaldeza.delivery.deployer.impl.model.step.StringStepData;
import com.jaldeza.delivery.deployer.steps.TelmerexDeployerStepAdapter;
import com.jaldeza.delivery.deployer.steps.TelmerexExecutableStepFactory;
import com.jaldeza.delivery.deployer.steps.extension.TelmerexDeployerPluginActivator;
import com.jaldeza.delivery.service.plugin.model.ConfigurationSource;
import com.telmerex.broker.StorageException;
import com.telmerex.deployer.modules.PageDeploy;
import com.telmerex.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.hibernate.exception.SQLGrammarException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Packages run by the host stand-in through the plug-in's steps, created in its Spring context.
 */
class PipelineStepsTest {

    /**
     * Falls back to the parent folder of the working directory when the basedir property is unset.
     */
    private static final String PIPELINES = System.getProperty("basedir", "..") + "/config/deployer-pipelines.xml";
    /** What the Deploy pipeline's steps store of the full deploy package (no publication, structure group or taxonomy step). */
    private static final List<String> DEPLOYED = List.of("1/1168231104576/70.content", "1/1168231104576/70.xml",
            "1/160/60.content", "1/160/60.xml", "1/206158430224/50.xml", "1/206158430224/80.xml",
            "1/481036337168/80.content", "1/481036337168/80.xml", "1/73014444080/50-60.content", "1/73014444080/50-60.xml",
            "1/8/40.content", "1/8/40.xml", "1/binaries/docs/free.txt");

    /**
     * A fresh folder per test, so no host sees the Success, Failed, Zip or Transaction folders of
     * an earlier test.
     */
    @TempDir
    Path base;

    @BeforeEach
    void clearStorage() throws IOException {
        FileUtils.removeFolder(STORAGE);
    }

    @Test
    void activationRegistersThePipelinesFromTheXml() throws Exception {
        try (DeployerHost host = new DeployerHost(base.toString(), PIPELINES, false)) {
            List<DeployerHost.HostStep> steps = host.pipelines.get("Telmerex-Process-Deploy").steps();
            // The expected step order is exact, schemas first and pages last, with no publication,
            // structure group or taxonomy step.
            assertEquals(List.of("TelmerexSchemaDeploy", "TelmerexTemplateDeploy", "TelmerexBinaryDeploy", "TelmerexComponentDeploy",
                    "TelmerexComponentPresentationDeploy", "TelmerexPageDeploy"), steps.stream().map(DeployerHost.HostStep::getId).toList());
            // The sixth step's executable is the adapter wrapping the configured module, here a
            // PageDeploy.
            assertTrue(((TelmerexDeployerStepAdapter) steps.get(5).executable()).getModule() instanceof PageDeploy);
            assertEquals(2, host.pipelines.get("Telmerex-Process-Undeploy").steps().size());
            TelmerexExecutableStepFactory factory = host.context.getBean(TelmerexExecutableStepFactory.class);
            // Before the extra XML is activated the factory does not know the step id and refuses
            // it with a ConfigurationException rather than an empty Optional.
            assertThrows(ConfigurationException.class, () -> factory.create(() -> "ExtraPageDeploy"));

            // A one-step pipeline whose Step names this factory and a Module class; activating it
            // must teach the same factory bean the new id.
            Path extra = Files.writeString(base.resolve("extra.xml"), "<Pipeline Id=\"Extra\" Action=\"Deploy\"><Steps><Step Id=\"ExtraPageDeploy\" Factory=\""
                    + TelmerexExecutableStepFactory.class.getName() + "\"><Module Class=\"" + PageDeploy.class.getName() + "\"/></Step></Steps></Pipeline>");
            host.context.getBean(TelmerexDeployerPluginActivator.class).activate(new ConfigurationSource(Map.of("xmlFileName", extra.toString())));
            // The factory fetched before activation now yields a step, so activation updates the
            // existing bean rather than making a new one.
            assertTrue(factory.create(() -> "ExtraPageDeploy").isPresent());
            assertTrue(Files.isDirectory(base.resolve("Transaction")) && Files.isDirectory(base.resolve("Zip")));
        }
    }

    @Test
    void contentPackageIsStoredInOneTransactionAndCleanedUp() throws Exception {
        // The folder name tcm_0-5-1.Content becomes the transaction id tcm:0-5-1 in
        // transaction.xml, the id the step data below is looked up by.
        zip(deployPackage(source("tcm_0-5-1.Content"), "COMMIT"), base.toFile());
        try (DeployerHost host = new DeployerHost(base.toString(), PIPELINES, false)) {
            assertTrue(host.run("tcm_0-5-1.Content.zip"));

            assertEquals(DEPLOYED, storedFiles());
            // The Verbs step data records the phases that ran; a COMMIT package runs Process,
            // PreCommit and Commit in one go.
            String verbs = host.provider.findMandatorySingleStepData("tcm:0-5-1", "Verbs", StringStepData.class).getValue();
            assertEquals("Process;PreCommit;Commit", verbs);
            // No TransactionLog step data is left once the transaction is done, so the lookup for
            // it fails.
            assertThrows(ProcessingException.class, () -> host.provider.findMandatoryStepDataStartsWith("tcm:0-5-1", "TransactionLog"));
            // The zip moves to Success, the Zip folder is emptied and the transaction's working
            // folder, named with the file-safe id, is removed.
            assertTrue(Files.isRegularFile(base.resolve("Success/tcm_0-5-1.Content.zip")));
            assertEquals(List.of(), List.of(base.resolve("Zip").toFile().list()));
            assertFalse(Files.exists(base.resolve("Transaction/tcm_0-5-1")));
        }
    }

    @Test
    void badPackageNameFailsTheUnzipStep() throws Exception {
        // Bogus is not a known package type, so the Unzip pipeline fails while the Cleanup
        // pipeline still runs and succeeds.
        zip(write(source("tcm_0-5-2.Bogus"), "COMMIT"), base.toFile());
        try (DeployerHost host = new DeployerHost(base.toString(), PIPELINES, false)) {
            assertFalse(host.run("tcm_0-5-2.Bogus.zip"));

            assertEquals(Map.of("Telmerex-Unzip", Status.FAILED, "Telmerex-Cleanup", Status.SUCCESS), states(host, "tcm:0-5-2"));
            // On this failure the zip stays where it was dropped instead of moving to Failed.
            assertTrue(Files.isRegularFile(base.resolve("tcm_0-5-2.Bogus.zip")));
        }
    }

    @Test
    void workerFailureRollsBackAndStoresNothing() throws Exception {
        // A second binary at the same URL path fails its storage check in the pre-commit.
        zip(binaryPackage(source("tcm_0-5-3.Content"), new String[]{"tcm:1-80-16", "", "tcm:1-11-4", "/img/a.png"},
                new String[]{"tcm:1-81-16", "", "tcm:1-11-4", "/img/a.png"}), base.toFile());
        try (DeployerHost host = new DeployerHost(base.toString(), PIPELINES, false)) {
            assertFalse(host.run("tcm_0-5-3.Content.zip"));

            // Nothing is stored because the transaction is rolled back once the pre-commit fails.
            assertEquals(List.of(), storedFiles());
            assertEquals(Status.FAILED, states(host, "tcm:0-5-3").get("Telmerex-PreCommit-TX"));
            assertTrue(Files.isRegularFile(base.resolve("Failed/tcm_0-5-3.Content.zip")));
        }
    }

    @Test
    void retryPointIsNoneForSqlGrammarErrorsAndTheCurrentStepOtherwise() throws Exception {
        try (DeployerHost host = new DeployerHost(base.toString(), PIPELINES, false)) {
            // The first step of the pre-commit pipeline is asked for its retry point directly,
            // with a context set up by hand instead of by host.run.
            DeployerHost.HostPipeline pipeline = host.pipelines.get("Telmerex-PreCommit-TX");
            DeployerHost.HostStep step = pipeline.steps().get(0);
            DeployerHost.HostContext context = new DeployerHost.HostContext("tcm:0-5-9", "Content");
            context.pipeline = pipeline;
            context.step = step;

            // A storage failure inside a ProcessingException gives a retry point at the current
            // pipeline and step.
            context.exceptions.add(new ProcessingException("worker", new StorageException("store")));
            RetryPoint retryPoint = step.executable().retryPoint(context).orElseThrow();
            assertEquals(List.of("Telmerex-PreCommit-TX", "TelmerexPreCommitStep"), List.of(retryPoint.getPipelineId(), retryPoint.getStepId()));

            // The exception list now holds both failures; the SQL grammar error still yields no
            // retry point, so it wins over the earlier storage error.
            context.exceptions.add(new ProcessingException("worker", new SQLGrammarException("grammar", new SQLException())));
            assertEquals(Optional.empty(), step.executable().retryPoint(context));
        }
    }

    @Test
    void waitPrepareAndCommitPackagesStoreOnlyOnTheCommit() throws Exception {
        // Three packages of one transaction tcm:0-5-4, run in order: WAIT processes the content
        // and leaves it in Zip/tcm_0-5-4.Content.WAIT, PREPARE runs next, and COMMIT stores
        // everything.
        zip(deployPackage(source("tcm_0-5-4.Content"), "WAIT"), base.toFile());
        zip(write(source("tcm_0-5-4.Prepare"), "PREPARE"), base.toFile());
        zip(write(source("tcm_0-5-4.Commit"), "COMMIT"), base.toFile());
        try (DeployerHost host = new DeployerHost(base.toString(), PIPELINES, true)) {
            assertTrue(host.run("tcm_0-5-4.Content.zip"));
            assertTrue(Files.isDirectory(base.resolve("Zip/tcm_0-5-4.Content.WAIT")));
            assertTrue(host.run("tcm_0-5-4.Prepare.zip"));
            // Only the binary without a URI is copied while processing.
            assertEquals(List.of("1/binaries/docs/free.txt"), storedFiles());

            assertTrue(host.run("tcm_0-5-4.Commit.zip"));
            // Only the commit brings storage up to the full list, and it also empties the Zip
            // folder.
            assertEquals(DEPLOYED, storedFiles());
            assertEquals(List.of(), List.of(base.resolve("Zip").toFile().list()));
            assertFalse(Files.exists(base.resolve("Success")));
        }
    }

    /**
     * Maps each pipeline id in the execution's current state to its status; toMap throws if a
     * pipeline id appears twice.
     */
    private static Map<String, Status> states(DeployerHost host, String executionId) {
        return host.provider.getCurrentExecutionState(executionId).orElseThrow().getPipelineStates().stream()
                .collect(Collectors.toMap(PipelineState::getPipelineId, PipelineState::getStatus));
    }

    /** A package folder outside the host's folders. */
    private File source(String name) {
        // Kept under packages/ so building a package never puts files in the folders the host
        // polls; zip then writes the archive into base.
        return base.resolve("packages/" + name).toFile();
    }
}
