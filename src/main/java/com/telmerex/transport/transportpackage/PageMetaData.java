package com.telmerex.transport.transportpackage;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * The metadata file holding {@code Page} entries.
 */
@XmlRootElement(name = "PageMetaData")
@XmlSeeAlso(Page.class)
public class PageMetaData extends MetaDataFile {
}
