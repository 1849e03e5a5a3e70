/**
 * The transport package model: the transaction header, the processor instructions and the metadata files,
 * mapped to XML with JAXB. TCM URIs are written as their string form.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlJavaTypeAdapter(value = TCMURIAdapter.class, type = TCMURI.class)
package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
