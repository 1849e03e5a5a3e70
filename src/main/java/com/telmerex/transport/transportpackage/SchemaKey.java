package com.telmerex.transport.transportpackage;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The key of a schema; also the entry of the schemas metadata file.
 */
@XmlRootElement(name = "SchemaKey")
public class SchemaKey extends MetaKey {
}
