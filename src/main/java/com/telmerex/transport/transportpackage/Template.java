package com.telmerex.transport.transportpackage;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The entry of a template in the templates metadata file; it has the fields of a template key.
 */
@XmlRootElement(name = "Template")
public class Template extends TemplateKey {
}
