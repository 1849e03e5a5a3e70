/* Stand-in for the host deployer service's API: the contract every pipeline step implements. */
package com.jaldeza.delivery.deployer.api.processing.pipeline;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;

import java.util.Optional;

public interface ExecutableStep {

    void configure(Configuration configuration) throws ConfigurationException;

    /** The step data to keep, or null for none. */
    ExecutableStepResult process(ProcessingContext context, StepDataProvider stepDataProvider) throws ProcessingException;

    /** Where to resume after process failed; empty when the failure is final. */
    default Optional<RetryPoint> retryPoint(ProcessingContext context) {
        return Optional.empty();
    }
}
