/* Stand-in for the maker's configuration library: a configuration element (name, attributes, children, parent). */
package com.telmerex.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Configuration {

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<Configuration> children = new ArrayList<>();
    private Configuration parent;

    public Configuration(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    Configuration getParent() {
        return parent;
    }

    public void addChild(Configuration child) {
        child.parent = this;
        children.add(child);
    }

    /** @throws ConfigurationException when the attribute is missing */
    public String getAttribute(String attributeName) throws ConfigurationException {
        String value = attributes.get(attributeName);
        if (value == null) {
            throw new ConfigurationException("Missing attribute " + attributeName + " on " + this);
        }
        return value;
    }

    public String getAttribute(String attributeName, String defaultValue) {
        return attributes.getOrDefault(attributeName, defaultValue);
    }

    public boolean hasAttribute(String attributeName) {
        return attributes.containsKey(attributeName);
    }

    public void setAttribute(String attributeName, String value) {
        attributes.put(attributeName, value);
    }

    /** @throws ConfigurationException when the attribute is missing or not an int */
    public int getAttributeAsInt(String attributeName) throws ConfigurationException {
        String value = getAttribute(attributeName);
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ConfigurationException("Attribute " + attributeName + " is not an int: " + value, e);
        }
    }

    /** The default when the attribute is missing; a present non-int value throws NumberFormatException. */
    public int getAttributeAsInt(String attributeName, int defaultValue) {
        String value = attributes.get(attributeName);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    /** The attribute as "true"/"false" (any case); the default when it is missing or neither. */
    public boolean getBooleanValue(String attributeName, boolean defaultValue) {
        String value = attributes.get(attributeName);
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        return "false".equalsIgnoreCase(value) ? false : defaultValue;
    }

    /** The first direct child with that name, or an empty, detached element of that name. */
    public Configuration getChild(String childName) {
        List<Configuration> found = getChildrenByName(childName);
        return found.isEmpty() ? new Configuration(childName) : found.get(0);
    }

    public List<Configuration> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public List<Configuration> getChildrenByName(String childName) {
        return children.stream().filter(c -> c.name.equals(childName)).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return name + attributes;
    }
}
