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
        File page = dir.resolve("index.aspx").toFile();
        Files.write(page.toPath(), ("<tcdl:ContentHeader tcmURI=\"tcm:1-10-64\"/>\n"
                + "<tcdl:ComponentPresentation type=\"Dynamic\" componentURI=\"tcm:1-20-16\" templateURI=\"tcm:1-30-32\"/>\n"
                + "<tcdl:Link type=\"Page\" destination=\"tcm:1-11-64\" textOnFail=\"true\">Home</tcdl:Link>\n"
                + "<tcdl:TargetGroup><tcdl:Conditions><tcdl:Condition type=\"TrackingKey\" operator=\"&gt;\">"
                + "<tcdl:Name>News</tcdl:Name><tcdl:Value>5</tcdl:Value></tcdl:Condition></tcdl:Conditions>"
                + "<tcdl:ComponentPresentation type=\"Embedded\">Hot news</tcdl:ComponentPresentation></tcdl:TargetGroup>\n")
                .getBytes(StandardCharsets.UTF_8));

        File result = new TransformProcessor("com.telmerex.transformer.ASPDotNETTransformer").transformItem(page, "UTF-8");

        assertEquals(dir.resolve("transformed").resolve("index.aspx").toFile(), result);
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
}
