/*
 * Key that matches a component presentation by the component and template ids, not by its own id.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.XmlElement;

/**
 * The key of a component presentation: a component with a template.
 */
public class ComponentPresentationKey extends MetaKey {

    @XmlElement(name = "ComponentKey")
    private ComponentKey componentKey;
    @XmlElement(name = "TemplateKey")
    private TemplateKey templateKey;

    public TCMURI getComponentId() {
        // Requires the ComponentKey element to have been present.
        return componentKey.getId();
    }

    public ComponentKey getComponentKey() {
        return componentKey;
    }

    public TemplateKey getTemplateKey() {
        return templateKey;
    }

    public void setTemplateKey(TemplateKey templateKey) {
        this.templateKey = templateKey;
    }

    @Override
    public String identity() {
        // A component id C with a template id T gives "C/T"; both keys must be set.
        return componentKey.getId() + "/" + templateKey.getId();
    }
}
