package com.jaldeza.delivery.host;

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
import com.telmerex.broker.StorageException;
import com.telmerex.deployer.modules.PageDeploy;
import com.telmerex.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.hibernate.exception.SQLGrammarException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Packages run by the host stand-in through the plug-in's steps, created in its Spring context.
 */
class PipelineStepsTest {

    private static final String PIPELINES = System.getProperty("basedir", "..") + "/config/deployer-pipelines.xml";
    /** The test storage root (cd_storage_conf.xml on the test classpath). */
    private static final File STORAGE = new File("storage");

    private static final String DEPLOY = """
            <ProcessorInstructions Action="Deploy" PublicationId="tcm:0-1-1" TargetType="1">
            <MetaData Type="Pages" Name="pages.xml"/><MetaData Type="Components" Name="components.xml"/>
            <MetaData Type="Binaries" Name="binaries.xml"/><MetaData Type="Schemas" Name="schemas.xml"/>
            <MetaData Type="ComponentPresentations" Name="presentations.xml"/><MetaData Type="Templates" Name="templates.xml"/>
            <Section Name="Pages" RelativePath="pages/"><PageKey Id="tcm:1-70-64" Name="index.aspx"/></Section>
            <Section Name="Binaries" RelativePath="binaries/">%s</Section>
            <Section Name="Schemas" RelativePath="schemas/"><SchemaKey Id="tcm:1-40-8" Name="tcm_1-40-8.xml"/></Section>
            </ProcessorInstructions>""";
    private static final String[] DEPLOY_FILES = {
            "pages.xml", "<PageMetaData><Page Id=\"tcm:1-70-64\" CharsetName=\"UTF-8\"/></PageMetaData>",
            "pages/index.aspx", "<html>Home</html>",
            "components.xml", "<ComponentMetaData><Component Id=\"tcm:1-50-16\" SchemaId=\"tcm:1-40-8\">"
                    + "<Meta xmlns=\"urn:colors\"><color>red</color></Meta></Component></ComponentMetaData>",
            "schemas.xml", "<SchemaMetaData><SchemaKey Id=\"tcm:1-40-8\" Name=\"tcm_1-40-8.xml\"/></SchemaMetaData>",
            "schemas/tcm_1-40-8.xml", "<Schema><Data><NamespaceURI>urn:colors</NamespaceURI>"
                    + "<MetadataFields><Field Name=\"color\" Type=\"text\"/></MetadataFields></Data></Schema>",
            "binaries/a.png", "PNG", "binaries/b.png", "PNG"};
    private static final String ONE_BINARY = "<BinaryKey Id=\"tcm:1-80-16\" Name=\"a.png\"/>";
    private static final String BINARIES_XML = "<BinaryMetaData><Binary Id=\"tcm:1-80-16\" StructureGroupId=\"tcm:1-11-4\" URLPath=\"/img/a.png\"/>%s</BinaryMetaData>";
    private static final List<String> DEPLOYED = List.of("1/1168231104576/70.content", "1/1168231104576/70.xml",
            "1/206158430224/50.xml", "1/481036337168/80.content", "1/481036337168/80.xml");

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
            assertEquals(List.of("TelmerexSchemaDeploy", "TelmerexTemplateDeploy", "TelmerexBinaryDeploy", "TelmerexComponentDeploy",
                    "TelmerexComponentPresentationDeploy", "TelmerexPageDeploy"), steps.stream().map(DeployerHost.HostStep::getId).toList());
            assertTrue(((TelmerexDeployerStepAdapter) steps.get(5).executable()).getModule() instanceof PageDeploy);
            assertEquals(2, host.pipelines.get("Telmerex-Process-Undeploy").steps().size());
            assertThrows(ConfigurationException.class, () -> host.context.getBean(TelmerexExecutableStepFactory.class).create(() -> "Unknown"));
            assertTrue(Files.isDirectory(base.resolve("Transaction")) && Files.isDirectory(base.resolve("Zip")));
        }
    }

    @Test
    void contentPackageIsStoredInOneTransactionAndCleanedUp() throws Exception {
        zip("tcm_0-5-1.Content", "COMMIT", DEPLOY.formatted(ONE_BINARY), String.format(BINARIES_XML, ""));
        try (DeployerHost host = new DeployerHost(base.toString(), PIPELINES, false)) {
            assertTrue(host.run("tcm_0-5-1.Content.zip"));

            assertEquals(DEPLOYED, storedFiles());
            String verbs = host.provider.findMandatorySingleStepData("tcm:0-5-1", "Verbs", StringStepData.class).getValue();
            assertEquals(List.of("Commit", "PreCommit", "Process"), Stream.of(verbs.split(";")).sorted().toList());
            assertThrows(ProcessingException.class, () -> host.provider.findMandatoryStepDataStartsWith("tcm:0-5-1", "TransactionLog"));
            assertTrue(Files.isRegularFile(base.resolve("Success/tcm_0-5-1.Content.zip")));
            assertEquals(List.of(), List.of(base.resolve("Zip").toFile().list()));
            assertFalse(Files.exists(base.resolve("Transaction/tcm_0-5-1")));
        }
    }

    @Test
    void badPackageNameFailsTheUnzipStep() throws Exception {
        zip("tcm_0-5-2.Bogus", "COMMIT", DEPLOY.formatted(ONE_BINARY), String.format(BINARIES_XML, ""));
        try (DeployerHost host = new DeployerHost(base.toString(), PIPELINES, false)) {
            assertFalse(host.run("tcm_0-5-2.Bogus.zip"));

            assertEquals(Map.of("Telmerex-Unzip", Status.FAILED, "Telmerex-Cleanup", Status.SUCCESS), states(host, "tcm:0-5-2"));
            assertTrue(Files.isRegularFile(base.resolve("tcm_0-5-2.Bogus.zip")));
        }
    }

    @Test
    void workerFailureRollsBackAndStoresNothing() throws Exception {
        // A second binary at the same URL path fails its storage check in the pre-commit.
        zip("tcm_0-5-3.Content", "COMMIT", DEPLOY.formatted(ONE_BINARY + "<BinaryKey Id=\"tcm:1-81-16\" Name=\"b.png\"/>"),
                String.format(BINARIES_XML, "<Binary Id=\"tcm:1-81-16\" StructureGroupId=\"tcm:1-11-4\" URLPath=\"/img/a.png\"/>"));
        try (DeployerHost host = new DeployerHost(base.toString(), PIPELINES, false)) {
            assertFalse(host.run("tcm_0-5-3.Content.zip"));

            assertEquals(List.of(), storedFiles());
            assertEquals(Status.FAILED, states(host, "tcm:0-5-3").get("Telmerex-PreCommit-TX"));
            assertTrue(Files.isRegularFile(base.resolve("Failed/tcm_0-5-3.Content.zip")));
        }
    }

    @Test
    void retryPointIsNoneForSqlGrammarErrorsAndTheCurrentStepOtherwise() throws Exception {
        try (DeployerHost host = new DeployerHost(base.toString(), PIPELINES, false)) {
            DeployerHost.HostPipeline pipeline = host.pipelines.get("Telmerex-PreCommit-TX");
            DeployerHost.HostStep step = pipeline.steps().get(0);
            DeployerHost.HostContext context = new DeployerHost.HostContext("tcm:0-5-9", "Content");
            context.pipeline = pipeline;
            context.step = step;

            context.exceptions.add(new ProcessingException("worker", new StorageException("store")));
            RetryPoint retryPoint = step.executable().retryPoint(context).orElseThrow();
            assertEquals(List.of("Telmerex-PreCommit-TX", "TelmerexPreCommitStep"), List.of(retryPoint.getPipelineId(), retryPoint.getStepId()));

            context.exceptions.add(new ProcessingException("worker", new SQLGrammarException("grammar", new SQLException())));
            assertEquals(Optional.empty(), step.executable().retryPoint(context));
        }
    }

    @Test
    void waitPrepareAndCommitPackagesStoreOnlyOnTheCommit() throws Exception {
        zip("tcm_0-5-4.Content", "WAIT", DEPLOY.formatted(ONE_BINARY), String.format(BINARIES_XML, ""));
        zip("tcm_0-5-4.Prepare", "PREPARE", null, null);
        zip("tcm_0-5-4.Commit", "COMMIT", null, null);
        try (DeployerHost host = new DeployerHost(base.toString(), PIPELINES, true)) {
            assertTrue(host.run("tcm_0-5-4.Content.zip"));
            assertTrue(Files.isDirectory(base.resolve("Zip/tcm_0-5-4.Content.WAIT")));
            assertTrue(host.run("tcm_0-5-4.Prepare.zip"));
            assertEquals(List.of(), storedFiles());

            assertTrue(host.run("tcm_0-5-4.Commit.zip"));
            assertEquals(DEPLOYED, storedFiles());
            assertEquals(List.of(), List.of(base.resolve("Zip").toFile().list()));
            assertFalse(Files.exists(base.resolve("Success")));
        }
    }

    private static Map<String, Status> states(DeployerHost host, String executionId) {
        return host.provider.getCurrentExecutionState(executionId).orElseThrow().getPipelineStates().stream()
                .collect(Collectors.toMap(PipelineState::getPipelineId, PipelineState::getStatus));
    }

    /** Writes base/<name>.zip with the folder <name>/ holding transaction.xml and, when given, instructions.xml and the deploy files. */
    private void zip(String name, String control, String instructions, String binariesXml) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(base.resolve(name + ".zip").toFile()))) {
            entry(zip, name + "/transaction.xml", "<TransactionHeader Id=\"tcm:" + name.substring(4, name.indexOf('.'))
                    + "\" Control=\"" + control + "\"/>");
            if (instructions != null) {
                entry(zip, name + "/instructions.xml", instructions);
                entry(zip, name + "/binaries.xml", binariesXml);
                for (int i = 0; i < DEPLOY_FILES.length; i += 2) {
                    entry(zip, name + "/" + DEPLOY_FILES[i], DEPLOY_FILES[i + 1]);
                }
            }
        }
    }

    private static void entry(ZipOutputStream zip, String name, String content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static List<String> storedFiles() throws IOException {
        if (!STORAGE.exists()) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(STORAGE.toPath())) {
            return files.filter(Files::isRegularFile).map(file -> STORAGE.toPath().relativize(file).toString()).sorted().toList();
        }
    }
}
