<?xml version="1.0" encoding="UTF-8"?>
<!-- Keeps the metadata part of a schema file: its namespace and its metadata field definitions. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/">
        <MetadataSchema NamespaceURI="{Schema/Data/NamespaceURI}">
            <xsl:copy-of select="Schema/Data/MetadataFields/Field"/>
        </MetadataSchema>
    </xsl:template>
</xsl:stylesheet>
