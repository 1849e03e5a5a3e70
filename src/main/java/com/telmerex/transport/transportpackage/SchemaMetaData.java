package com.telmerex.transport.transportpackage;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * The metadata file holding {@code SchemaKey} entries.
 */
@XmlRootElement(name = "SchemaMetaData")
@XmlSeeAlso(SchemaKey.class)
public class SchemaMetaData extends MetaDataFile {
}
