package com.telmerex.deployer;

import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.deployer.model.transaction.TransactionPersistence;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * Builds unzipped transport packages for the storage tests and runs them the way the deployer does:
 * processing (modules append workers to the thread's log), the persisted log, then the workers inside
 * a storage transaction.
 */
final class StoragePackages {

    /** The test storage root (cd_storage_conf.xml on the test classpath). */
    static final File STORAGE = new File("storage").getAbsoluteFile();

    static final String DEPLOY_MODULES = """
            <Module Class="com.telmerex.deployer.modules.PublicationDeploy"/>
            <Module Class="com.telmerex.deployer.modules.StructureGroupDeploy"/>
            <Module Class="com.telmerex.deployer.modules.SchemaDeploy"/>
            <Module Class="com.telmerex.deployer.modules.TemplateDeploy"/>
            <Module Class="com.telmerex.deployer.modules.BinaryDeploy"/>
            <Module Class="com.telmerex.deployer.modules.ComponentDeploy"/>
            <Module Class="com.telmerex.deployer.modules.ComponentPresentationDeploy"/>
            <Module Class="com.telmerex.deployer.modules.TaxonomyDeploy"/>
            """;
    static final String PAGE_DEPLOY = "<Module Class=\"com.telmerex.deployer.modules.PageDeploy\"/>";
    static final String BINARY_DEPLOY = "<Module Class=\"com.telmerex.deployer.modules.BinaryDeploy\"/>";
    static final String UNDEPLOY_MODULES = """
            <Module Class="com.telmerex.deployer.modules.PageUndeploy"/>
            <Module Class="com.telmerex.deployer.modules.ComponentPresentationUndeploy"/>
            <Module Class="com.telmerex.deployer.modules.StructureGroupUndeploy"/>
            <Module Class="com.telmerex.deployer.modules.TaxonomyUndeploy"/>
            """;
    static final String PAGE = "<html><tcdl:Link type=\"Page\" destination=\"tcm:1-71-64\" textOnFail=\"true\">Home</tcdl:Link></html>";

    private StoragePackages() {
    }

    /** A package with every kind of item: page, components, presentation, binaries, schema, template, ... */
    static File deployPackage(File dir) throws IOException {
        return write(dir,
                "instructions.xml", instructions("Deploy", """
                        <MetaData Type="Pages" Name="pages.xml"/>
                        <MetaData Type="Components" Name="components.xml"/>
                        <MetaData Type="ComponentPresentations" Name="presentations.xml"/>
                        <MetaData Type="Binaries" Name="binaries.xml"/>
                        <MetaData Type="Schemas" Name="schemas.xml"/>
                        <MetaData Type="Templates" Name="templates.xml"/>
                        <MetaData Type="StructureGroups" Name="structuregroups.xml"/>
                        <Section Name="Pages" RelativePath="pages/"><PageKey Id="tcm:1-70-64" Name="index.aspx"/></Section>
                        <Section Name="ComponentPresentations" RelativePath="presentations/">
                            <ComponentPresentationKey Name="cp.xml"><ComponentKey Id="tcm:1-50-16"/><TemplateKey Id="tcm:1-60-32"/></ComponentPresentationKey>
                        </Section>
                        <Section Name="Binaries" RelativePath="binaries/">
                            <BinaryKey Id="tcm:1-80-16" Name="logo.png"/><BinaryKey Id="tcm:0-0-0" Name="free.txt"/>
                        </Section>
                        <Section Name="Schemas" RelativePath="schemas/"><SchemaKey Id="tcm:1-40-8" Name="tcm_1-40-8.xml"/></Section>
                        <Section Name="Templates" RelativePath="templates/"><TemplateKey Id="tcm:1-60-32" Name="t.xslt"/></Section>
                        <Section Name="StructureGroups" RelativePath=""/>
                        <Section Name="Taxonomies" RelativePath="taxonomies/"><TaxonomyKey Id="tcm:1-90-512" Name="colors.rdf"/></Section>
                        <Arguments><Publication PublicationId="tcm:0-1-1" Key="site" Title="Site" PublicationPath="/" PublicationUrl="/"/></Arguments>
                        """),
                "pages.xml", """
                        <PageMetaData><Page Id="tcm:1-70-64" CharsetName="UTF-8"><BinaryKey Id="tcm:1-80-16"/>
                        <ComponentPresentationKey><ComponentKey Id="tcm:1-50-16"/><TemplateKey Id="tcm:1-60-32"/></ComponentPresentationKey></Page></PageMetaData>""",
                "pages/index.aspx", PAGE,
                "components.xml", """
                        <ComponentMetaData>
                        <Component Id="tcm:1-50-16" SchemaId="tcm:1-40-8"><Meta xmlns="urn:colors"><color>red</color></Meta></Component>
                        <Component Id="tcm:1-80-16" SchemaId="tcm:1-40-8"><Meta xmlns="urn:colors"><color>blue</color></Meta></Component>
                        </ComponentMetaData>""",
                "presentations.xml", """
                        <ComponentPresentationMetaData><ComponentPresentation Rendered="false">
                        <ComponentKey Id="tcm:1-50-16"/><TemplateKey Id="tcm:1-60-32" Type="XmlDocument"/></ComponentPresentation></ComponentPresentationMetaData>""",
                "presentations/cp.xml", "<color>red</color>",
                "binaries.xml", binaries("""
                        <Binary Id="tcm:1-80-16" StructureGroupId="tcm:1-11-4" URLPath="/img/logo.png"/>
                        <Binary Id="tcm:0-0-0" Path="docs/free.txt"/>"""),
                "binaries/logo.png", "PNG",
                "binaries/free.txt", "free",
                "schemas.xml", "<SchemaMetaData><SchemaKey Id=\"tcm:1-40-8\" Name=\"tcm_1-40-8.xml\"/></SchemaMetaData>",
                "schemas/tcm_1-40-8.xml", """
                        <Schema><Data><NamespaceURI>urn:colors</NamespaceURI>
                        <MetadataFields><Field Name="color" Type="text"/></MetadataFields></Data></Schema>""",
                "templates.xml", "<TemplateMetaData><Template Id=\"tcm:1-60-32\" Type=\"XmlDocument\"/></TemplateMetaData>",
                "templates/t.xslt", "<xsl:stylesheet/>",
                "structuregroups.xml", """
                        <StructureGroup Id="tcm:1-10-4" Title="Root" Path="/">
                        <StructureGroup Id="tcm:1-11-4" Title="img" Path="/img"/></StructureGroup>""",
                "taxonomies/colors.rdf", """
                        <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#" xmlns:tax="urn:taxonomy#">
                        <tax:Keyword rdf:about="tcm:1-91-1024"><tax:title>Red</tax:title><tax:key>red</tax:key></tax:Keyword></rdf:RDF>""");
    }

    /** An Undeploy package removing the page, presentation, structure group and taxonomy of deployPackage. */
    static File undeployPackage(File dir) throws IOException {
        return write(dir, "instructions.xml", instructions("Undeploy", """
                <Arguments><PageKey Id="tcm:1-70-64"/>
                <ComponentPresentationKey><ComponentKey Id="tcm:1-50-16"/><TemplateKey Id="tcm:1-60-32"/></ComponentPresentationKey>
                <StructureGroupKey Id="tcm:1-10-4"/><TaxonomyKey Id="tcm:1-90-512"/></Arguments>
                """));
    }

    /** A package of binary variants only, each given as {id, variant id, structure group id, URL path}. */
    static File binaryPackage(File dir, String[]... binaries) throws IOException {
        StringBuilder keys = new StringBuilder();
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < binaries.length; i++) {
            String[] b = binaries[i];
            keys.append("<BinaryKey Id=\"" + b[0] + "\" VariantId=\"" + b[1] + "\" Name=\"b" + i + "\"/>");
            entries.append("<Binary Id=\"" + b[0] + "\" VariantId=\"" + b[1] + "\" StructureGroupId=\"" + b[2] + "\" URLPath=\"" + b[3] + "\"/>");
            write(dir, "binaries/b" + i, "binary " + i);
        }
        return write(dir, "instructions.xml", instructions("Deploy", "<MetaData Type=\"Binaries\" Name=\"binaries.xml\"/>"
                        + "<MetaData Type=\"Components\" Name=\"components.xml\"/>"
                        + "<Section Name=\"Binaries\" RelativePath=\"binaries/\">" + keys + "</Section>"),
                "binaries.xml", binaries(entries.toString()));
    }

    /** Runs the modules on the package and returns its transaction log as persisted and loaded again. */
    static TransactionLog process(String modules, File packageDir, File transactionDir) throws Exception {
        File processors = new File(transactionDir, "processors.xml");
        write(transactionDir, processors.getName(), "<Processor Action=\"any\" Class=\"com.telmerex.deployer.Processor\">" + modules + "</Processor>");
        Processor processor = ProcessorFactory.getInstance().createProcessor(new XMLConfigurationReader().readConfiguration(processors.getPath()));
        TransportPackage transportPackage = new TransportPackage(packageDir);
        TransactionLog transactionLog = new TransactionLog(transportPackage.getTransactionId().toString(), transactionDir);
        LocalThreadTransaction.set(transactionLog);
        try {
            processor.process(transportPackage);
        } finally {
            LocalThreadTransaction.set(null);
        }
        TransactionPersistence.persist(transactionLog, transactionDir);
        return TransactionPersistence.load(transportPackage.getTransactionId(), transactionDir);
    }

    /** Runs the log's workers inside its storage transaction, left open; a failure rolls it back. */
    static void preCommit(TransactionLog transactionLog) throws Exception {
        StorageManagerFactory.startTransaction(transactionLog.getTransactionId());
        LocalThreadTransaction.set(transactionLog);
        try {
            for (TransactionLogItemWorker worker : transactionLog.getTransactionWorkers()) {
                worker.doWork();
            }
        } catch (Exception e) {
            StorageManagerFactory.rollbackTransaction(transactionLog.getTransactionId());
            throw e;
        } finally {
            LocalThreadTransaction.set(null);
        }
    }

    /** Processes, pre-commits and commits a package. */
    static void deploy(String modules, File packageDir, File transactionDir) throws Exception {
        TransactionLog transactionLog = process(modules, packageDir, transactionDir);
        preCommit(transactionLog);
        StorageManagerFactory.commitTransaction(transactionLog.getTransactionId());
    }

    /** @return a stored file, e.g. stored("1/1168231104576/70.xml") */
    static String stored(String path) throws IOException {
        return new String(Files.readAllBytes(new File(STORAGE, path).toPath()), StandardCharsets.UTF_8);
    }

    /** @return the paths of all stored files, relative to the storage root, sorted */
    static List<String> storedFiles() throws IOException {
        if (!STORAGE.exists()) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(STORAGE.toPath())) {
            return files.filter(Files::isRegularFile).map(file -> STORAGE.toPath().relativize(file).toString()).sorted().toList();
        }
    }

    static void clearStorage() throws IOException {
        FileUtils.removeFolder(STORAGE);
    }

    private static String instructions(String action, String body) {
        return "<ProcessorInstructions Action=\"" + action + "\" PublicationId=\"tcm:0-1-1\" TargetType=\"1\">" + body + "</ProcessorInstructions>";
    }

    private static String binaries(String entries) {
        return "<BinaryMetaData>" + entries + "</BinaryMetaData>";
    }

    /** Writes the files (name, content pairs) and transaction.xml into dir. */
    private static File write(File dir, String... namesAndContents) throws IOException {
        for (int i = 0; i < namesAndContents.length; i += 2) {
            File file = new File(dir, namesAndContents[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        Files.write(new File(dir, "transaction.xml").toPath(),
                "<TransactionHeader Id=\"tcm:0-5-66560\" Control=\"COMMIT\"/>".getBytes(StandardCharsets.UTF_8));
        return dir;
    }
}
