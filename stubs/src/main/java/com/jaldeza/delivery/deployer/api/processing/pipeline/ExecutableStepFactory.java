/* Stand-in for the host deployer service's API: creates the step for a configured pipeline step. */
package com.jaldeza.delivery.deployer.api.processing.pipeline;

import com.jaldeza.delivery.configuration.ConfigurationException;

import java.util.Optional;

public interface ExecutableStepFactory {

    Optional<ExecutableStep> create(Step step) throws ConfigurationException;
}
