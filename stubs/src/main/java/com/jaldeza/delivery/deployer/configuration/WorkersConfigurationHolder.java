/* Stand-in for the host deployer service's simple implementation: the workers' settings. */
package com.jaldeza.delivery.deployer.configuration;

public class WorkersConfigurationHolder {

    private final boolean cleanup;

    public WorkersConfigurationHolder(boolean cleanup) {
        this.cleanup = cleanup;
    }

    /** True: processed zips are deleted; false: they are moved to Success or Failed. */
    public boolean isCleanup() {
        return cleanup;
    }
}
