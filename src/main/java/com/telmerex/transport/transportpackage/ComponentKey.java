package com.telmerex.transport.transportpackage;

/**
 * The key of a component.
 */
public class ComponentKey extends MetaKey {
}
