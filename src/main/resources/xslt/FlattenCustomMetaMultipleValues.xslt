<?xml version="1.0" encoding="UTF-8"?>
<!-- One Field (Name, Type) per metadata field; each value of a multi-valued field has the field's type. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/">
        <Fields>
            <xsl:for-each select="Schema/Data/MetadataFields/Field">
                <Field Name="{@Name}" Type="{@Type}"/>
            </xsl:for-each>
        </Fields>
    </xsl:template>
</xsl:stylesheet>
