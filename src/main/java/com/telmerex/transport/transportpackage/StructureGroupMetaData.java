package com.telmerex.transport.transportpackage;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root of a structure group metadata file read as a metadata file; the structure group deployer reads
 * that file itself.
 */
@XmlRootElement(name = "StructureGroupMetaData")
public class StructureGroupMetaData extends MetaDataFile {
}
