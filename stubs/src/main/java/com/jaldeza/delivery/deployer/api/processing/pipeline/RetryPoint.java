/* Stand-in for the host deployer service's API: where a failed execution resumes. */
package com.jaldeza.delivery.deployer.api.processing.pipeline;

public interface RetryPoint {

    String getPipelineId();

    String getStepId();
}
