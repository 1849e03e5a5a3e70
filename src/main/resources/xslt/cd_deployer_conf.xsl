<?xml version="1.0" encoding="UTF-8"?>
<!-- Brings cd_deployer_conf.xml into the form the schema checks: the current format passes unchanged. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="@*|node()">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
