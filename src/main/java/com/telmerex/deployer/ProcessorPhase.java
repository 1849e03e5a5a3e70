/*
 * Names the phases a processor can run in; ProcessorFactory compares these names with each
 * processor's Phase attribute.
 */
package com.telmerex.deployer;

public enum ProcessorPhase {

    PRE_PROCESSING("pre-processing"),
    PROCESSING("processing"),
    POST_PROCESSING("post-processing"),
    PRE_TRANSACTION("pre-transaction"),
    POST_TRANSACTION("post-transaction");

    private String name;

    ProcessorPhase(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
