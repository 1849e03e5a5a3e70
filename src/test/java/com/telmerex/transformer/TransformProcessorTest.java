/*
 * Checks that TransformProcessor, given the ASP.NET transformer by class name, rewrites a TCDL
 * page into an ASP.NET page. The new page is written under a transformed folder beside the input
 * and compared against its full expected text. A content header tag yields namespace imports and a
 * block declaring helper objects at the top. Other tags become Response.Write calls or an if
 * block. Only objects the page actually uses are declared, imported and disposed. The transform
 * helper puts the input into index.aspx in the temporary folder before each run.
 */
package com.telmerex.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransformProcessorTest {

    @Test
    void transformsTcdlPageIntoAspDotNet(@TempDir Path dir) throws Exception {
        // The input holds a header, a dynamic presentation, a page link, and a target group with
        // one tracking-key condition around embedded text.
        File result = transform(dir, "<tcdl:ContentHeader tcmURI=\"tcm:1-10-64\"/>\n"
                + "<tcdl:ComponentPresentation type=\"Dynamic\" componentURI=\"tcm:1-20-16\" templateURI=\"tcm:1-30-32\"/>\n"
                + "<tcdl:Link type=\"Page\" destination=\"tcm:1-11-64\" textOnFail=\"true\">Home</tcdl:Link>\n"
                + "<tcdl:TargetGroup><tcdl:Conditions><tcdl:Condition type=\"TrackingKey\" operator=\"&gt;\">"
                + "<tcdl:Name>News</tcdl:Name><tcdl:Value>5</tcdl:Value></tcdl:Condition></tcdl:Conditions>"
                + "<tcdl:ComponentPresentation type=\"Embedded\">Hot news</tcdl:ComponentPresentation></tcdl:TargetGroup>\n");

        // The output keeps the input's file name, one folder deeper.
        assertEquals(dir.resolve("transformed").resolve("index.aspx").toFile(), result);
        // Tracing the input: tcm:1-10-64 from the header feeds both the assembler and WAIPage
        // constructors. The Link text Home and textOnFail=true become the fourth and fifth
        // GetLinkAsString arguments. The escaped &gt; becomes > in GetKey("News") > 5, and the
        // embedded text Hot news sits between the if's braces.
        assertEquals("<%@ Import Namespace=\"Telmerex.ContentDelivery.WAI\"%><%@ Import Namespace=\"Telmerex.ContentDelivery.Linking\"%>\n"
                + "<%\n"
                + "ComponentPresentationAssembler componentPresentationAssembler= new ComponentPresentationAssembler(\"tcm:1-10-64\");\n"
                + "PageLink pageLink= new PageLink();\n"
                + "WAIPage waiPage= new WAIPage(\"tcm:1-10-64\", HttpContext.Current);\n"
                + "TrackingKeys trackingKeys= new TrackingKeys(waiPage);\n"
                + "\n%>\n\n"
                + "<%Response.Write(componentPresentationAssembler.GetContent(\"tcm:1-20-16\", \"tcm:1-30-32\")); %>\n"
                + "<%Response.Write(pageLink.GetLinkAsString(\"tcm:1-11-64\", \"\", \"\", \"Home\", true, \"\")); %>\n"
                + "<%\n if ( (  (trackingKeys.GetKey(\"News\") > 5 ) )  ) {\n%>Hot news<%\n }\n%>\n"
                + "<%\ncomponentPresentationAssembler.Dispose();\npageLink.Dispose();\n\n%>",
                new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    void joinsConditionBlocksAndDeclaresWaiPageOnce(@TempDir Path dir) throws Exception {
        // The first Conditions block holds two conditions (>5 and <2), joined with && in the
        // output. The second block has operator OR and one condition, where = turns into ==. No
        // link or dynamic presentation is used, so the output has only the WAI import and no
        // Dispose lines.
        File result = transform(dir, "<tcdl:ContentHeader tcmURI=\"tcm:1-10-64\" tracked=\"true\"/>\n"
                + "<tcdl:TargetGroup><tcdl:Conditions>"
                + "<tcdl:Condition type=\"TrackingKey\" operator=\"&gt;\"><tcdl:Name>News</tcdl:Name><tcdl:Value>5</tcdl:Value></tcdl:Condition>"
                + "<tcdl:Condition type=\"TrackingKey\" operator=\"&lt;\"><tcdl:Name>Sport</tcdl:Name><tcdl:Value>2</tcdl:Value></tcdl:Condition>"
                + "</tcdl:Conditions><tcdl:Conditions operator=\"OR\">"
                + "<tcdl:Condition type=\"TrackingKey\" operator=\"=\"><tcdl:Name>Tech</tcdl:Name><tcdl:Value>1</tcdl:Value></tcdl:Condition>"
                + "</tcdl:Conditions><tcdl:ComponentPresentation type=\"Embedded\">Hot news</tcdl:ComponentPresentation></tcdl:TargetGroup>\n"
                + "<tcdl:ContentHeader tcmURI=\"tcm:1-12-64\"/>\n");

        // The blocks join with the first one's default operator; the second header declares no second waiPage.
        assertEquals("<%@ Import Namespace=\"Telmerex.ContentDelivery.WAI\"%>\n"
                + "<%\nWAIPage waiPage= new WAIPage(\"tcm:1-10-64\", HttpContext.Current);\n"
                + "TrackingKeys trackingKeys= new TrackingKeys(waiPage);\n\n%>\n\n"
                + "<%\n if ( (  (trackingKeys.GetKey(\"News\") > 5 ) &&  (trackingKeys.GetKey(\"Sport\") < 2 ) )   &&   "
                + "(  (trackingKeys.GetKey(\"Tech\") == 1 ) )  ) {\n%>Hot news<%\n }\n%>\n\n",
                new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8));
    }

    /** Writes the TCDL into index.aspx and transforms it into ASP.NET. */
    private static File transform(Path dir, String tcdl) throws Exception {
        File page = dir.resolve("index.aspx").toFile();
        Files.write(page.toPath(), tcdl.getBytes(StandardCharsets.UTF_8));
        // UTF-8 matches the encoding the page was written in just above; the test reads the output
        // back with the same encoding.
        return new TransformProcessor("com.telmerex.transformer.ASPDotNETTransformer").transformItem(page, "UTF-8");
    }
}
