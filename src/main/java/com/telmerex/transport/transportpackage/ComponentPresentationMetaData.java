package com.telmerex.transport.transportpackage;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * The metadata file holding {@code ComponentPresentation} entries.
 */
@XmlRootElement(name = "ComponentPresentationMetaData")
@XmlSeeAlso(ComponentPresentation.class)
public class ComponentPresentationMetaData extends MetaDataFile {
}
