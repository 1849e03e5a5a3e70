/* Stand-in for the host deployer service's API: what a running step knows about its execution. */
package com.jaldeza.delivery.deployer.api.processing.pipeline;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface ProcessingContext {

    /** A TCM URI. */
    String getExecutionId();

    Optional<Step> currentStep();

    Optional<Pipeline> currentPipeline();

    /** The exceptions recorded for the execution, in order. */
    List<Throwable> getProcessingExceptions();

    /** The request verbs; the first one names the package zip. */
    Collection<String> getVerbs();
}
