package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The package's {@code instructions.xml}: the action, the metadata files by type, the sections of files and
 * the arguments of an undeploy or publication action.
 */
@XmlRootElement(name = "ProcessorInstructions")
public class ProcessorInstructions {

    @XmlAttribute(name = "Action")
    private String action;
    @XmlAttribute(name = "PublicationId")
    private TCMURI publicationId;
    @XmlAttribute(name = "TargetType")
    private Integer targetType;
    @XmlAttribute(name = "Version")
    private String version;
    @XmlElement(name = "MetaData")
    private List<MetaData> metaData = new ArrayList<>();
    @XmlElement(name = "Section")
    private List<Section> sections = new ArrayList<>();
    @XmlElementWrapper(name = "Arguments")
    @XmlElements({
            @XmlElement(name = "PageKey", type = PageKey.class),
            @XmlElement(name = "ComponentPresentationKey", type = ComponentPresentationKey.class),
            @XmlElement(name = "StructureGroupKey", type = StructureGroupKey.class),
            @XmlElement(name = "TaxonomyKey", type = TaxonomyKey.class),
            @XmlElement(name = "Publication", type = Publication.class)})
    private List<Object> arguments = new ArrayList<>();

    public String getAction() {
        return action;
    }

    public TCMURI getPublicationId() {
        return publicationId;
    }

    public Integer getTargetType() {
        return targetType;
    }

    /**
     * @return the version, null for an old-style package
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return the metadata entry of the given type, or null when the package has none
     */
    public MetaData getMetaData(String type) {
        for (MetaData entry : metaData) {
            if (type.equals(entry.getType())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * @return the root section with the given name, or null when the package has none
     */
    public Section getSection(String name) {
        for (Section section : sections) {
            if (name.equals(section.getName())) {
                return section;
            }
        }
        return null;
    }

    public Iterator<Section> getSections() {
        return sections.iterator();
    }

    public Iterator<Object> getArguments() {
        return arguments.iterator();
    }
}
