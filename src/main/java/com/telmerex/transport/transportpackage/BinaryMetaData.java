package com.telmerex.transport.transportpackage;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * The metadata file holding {@code Binary} entries.
 */
@XmlRootElement(name = "BinaryMetaData")
@XmlSeeAlso(Binary.class)
public class BinaryMetaData extends MetaDataFile {
}
