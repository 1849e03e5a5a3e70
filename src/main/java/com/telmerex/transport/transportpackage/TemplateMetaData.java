package com.telmerex.transport.transportpackage;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * The metadata file holding {@code Template} entries.
 */
@XmlRootElement(name = "TemplateMetaData")
@XmlSeeAlso(Template.class)
public class TemplateMetaData extends MetaDataFile {
}
