package com.telmerex.deployer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds transport package folders for the service and pipeline tests. A folder is named like its zip,
 * {@code <file-safe transaction id>.<type>}, and its transaction.xml carries that id.
 */
public final class TestPackages {

    /** The test storage root (cd_storage_conf.xml on the test classpath). */
    public static final File STORAGE = new File("storage").getAbsoluteFile();

    /** The metadata files of a Deploy package; the modules expect them declared. */
    private static final String META_DATA = """
            <MetaData Type="Pages" Name="pages.xml"/><MetaData Type="Components" Name="components.xml"/>
            <MetaData Type="ComponentPresentations" Name="presentations.xml"/><MetaData Type="Binaries" Name="binaries.xml"/>
            <MetaData Type="Schemas" Name="schemas.xml"/><MetaData Type="Templates" Name="templates.xml"/>
            <MetaData Type="StructureGroups" Name="structuregroups.xml"/>
            """;

    private TestPackages() {
    }

    /**
     * A Deploy package with every kind of item: a page with a TCDL link, a component with metadata of its
     * schema, a dynamic presentation, a binary and one without a URI, a template, a publication, structure
     * groups and a taxonomy.
     */
    public static File deployPackage(File folder, String control) throws IOException {
        return write(folder, control,
                "instructions.xml", instructions("Deploy", META_DATA + """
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
                "pages/index.aspx", "<html><tcdl:Link type=\"Page\" destination=\"tcm:1-71-64\" textOnFail=\"true\">Home</tcdl:Link></html>",
                "components.xml", """
                        <ComponentMetaData>
                        <Component Id="tcm:1-50-16" SchemaId="tcm:1-40-8"><Meta xmlns="urn:colors"><color>red</color></Meta></Component>
                        <Component Id="tcm:1-80-16" SchemaId="tcm:1-40-8"><Meta xmlns="urn:colors"><color>blue</color></Meta></Component>
                        </ComponentMetaData>""",
                "presentations.xml", """
                        <ComponentPresentationMetaData><ComponentPresentation Rendered="false">
                        <ComponentKey Id="tcm:1-50-16"/><TemplateKey Id="tcm:1-60-32" Type="XmlDocument"/></ComponentPresentation></ComponentPresentationMetaData>""",
                "presentations/cp.xml", "<color>red</color>",
                "binaries.xml", """
                        <BinaryMetaData><Binary Id="tcm:1-80-16" StructureGroupId="tcm:1-11-4" URLPath="/img/logo.png"/>
                        <Binary Id="tcm:0-0-0" Path="docs/free.txt"/></BinaryMetaData>""",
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

    /** An Undeploy package removing the page, presentation, structure groups and taxonomy of deployPackage. */
    public static File undeployPackage(File folder) throws IOException {
        return write(folder, "COMMIT", "instructions.xml", instructions("Undeploy", """
                <Arguments><PageKey Id="tcm:1-70-64"/>
                <ComponentPresentationKey><ComponentKey Id="tcm:1-50-16"/><TemplateKey Id="tcm:1-60-32"/></ComponentPresentationKey>
                <StructureGroupKey Id="tcm:1-10-4"/><TaxonomyKey Id="tcm:1-90-512"/></Arguments>
                """));
    }

    /** A Deploy package of binaries only, each given as {id, variant id, structure group id, URL path}. */
    public static File binaryPackage(File folder, String[]... binaries) throws IOException {
        StringBuilder keys = new StringBuilder();
        StringBuilder entries = new StringBuilder();
        for (String[] b : binaries) {
            keys.append("<BinaryKey Id=\"" + b[0] + "\" VariantId=\"" + b[1] + "\" Name=\"b\"/>");
            entries.append("<Binary Id=\"" + b[0] + "\" VariantId=\"" + b[1] + "\" StructureGroupId=\"" + b[2] + "\" URLPath=\"" + b[3] + "\"/>");
        }
        return write(folder, "COMMIT", "instructions.xml", instructions("Deploy", META_DATA
                        + "<Section Name=\"Binaries\" RelativePath=\"binaries/\">" + keys + "</Section>"),
                "binaries.xml", "<BinaryMetaData>" + entries + "</BinaryMetaData>", "binaries/b", "binary");
    }

    /** Writes transaction.xml with the control (a Prepare, Commit or Rollback package needs no more) and the files (name, content pairs). */
    public static File write(File folder, String control, String... namesAndContents) throws IOException {
        String name = folder.getName();
        String transactionId = name.substring(0, name.indexOf('.')).replaceFirst("_", ":");
        folder.mkdirs();
        Files.writeString(new File(folder, "transaction.xml").toPath(),
                "<TransactionHeader Id=\"" + transactionId + "\" Control=\"" + control + "\"/>");
        for (int i = 0; i < namesAndContents.length; i += 2) {
            File file = new File(folder, namesAndContents[i]);
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), namesAndContents[i + 1]);
        }
        return folder;
    }

    /** Zips the folder into dir as {@code <folder name>.zip}, written beside it and renamed in so a poller never sees half a file. */
    public static void zip(File folder, File dir) throws IOException {
        File part = new File(dir, folder.getName() + ".part");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(part)); Stream<Path> files = Files.walk(folder.toPath())) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(folder.getName() + "/" + folder.toPath().relativize(file).toString()));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        Files.move(part.toPath(), new File(dir, folder.getName() + ".zip").toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /** @return the paths of all stored files, relative to the storage root, sorted */
    public static List<String> storedFiles() throws IOException {
        if (!STORAGE.exists()) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(STORAGE.toPath())) {
            return files.filter(Files::isRegularFile).map(file -> STORAGE.toPath().relativize(file).toString()).sorted().toList();
        }
    }

    private static String instructions(String action, String body) {
        return "<ProcessorInstructions Action=\"" + action + "\" PublicationId=\"tcm:0-1-1\" TargetType=\"1\">" + body + "</ProcessorInstructions>";
    }
}
