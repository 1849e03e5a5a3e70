package com.telmerex.transport.transportpackage;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * The metadata file holding {@code Component} entries.
 */
@XmlRootElement(name = "ComponentMetaData")
@XmlSeeAlso(Component.class)
public class ComponentMetaData extends MetaDataFile {
}
