/* Stand-in for the host deployer service's simple implementation: resume at a pipeline's step. */
package com.jaldeza.delivery.deployer.impl.model.step;

import com.jaldeza.delivery.deployer.api.processing.pipeline.RetryPoint;

public class StepRetryPoint implements RetryPoint {

    private final String pipelineId;
    private final String stepId;

    public StepRetryPoint(String pipelineId, String stepId) {
        this.pipelineId = pipelineId;
        this.stepId = stepId;
    }

    @Override
    public String getPipelineId() {
        return pipelineId;
    }

    @Override
    public String getStepId() {
        return stepId;
    }
}
