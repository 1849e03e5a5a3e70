package com.telmerex.transport;

/**
 * Marks a package of items that the deployer processes.
 */
public interface ProcessingPackage {
}
