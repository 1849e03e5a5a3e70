/*
 * Base for pipeline steps that need the deployer location configuration; it keeps the
 * configuration passed at construction and gives it to subclasses for building phases and
 * successors.
 */
package com.telmerex.deployer.phases.pipeline;

import com.telmerex.deployer.configuration.DeployerLocationConfiguration;

public abstract class ConfigurablePipelineElement implements PipelineElement {

    private final DeployerLocationConfiguration locationConfiguration;

    protected ConfigurablePipelineElement(DeployerLocationConfiguration locationConfiguration) {
        this.locationConfiguration = locationConfiguration;
    }

    protected DeployerLocationConfiguration getLocationConfiguration() {
        return locationConfiguration;
    }
}
