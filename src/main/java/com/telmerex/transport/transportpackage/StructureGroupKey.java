package com.telmerex.transport.transportpackage;

/**
 * The key of a structure group.
 */
public class StructureGroupKey extends MetaKey {
}
