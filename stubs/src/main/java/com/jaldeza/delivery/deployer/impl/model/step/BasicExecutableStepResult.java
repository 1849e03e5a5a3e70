/* Stand-in for the host deployer service's simple implementation: a step result holding its step data. */
package com.jaldeza.delivery.deployer.impl.model.step;

import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepResult;

import java.util.Map;

public class BasicExecutableStepResult implements ExecutableStepResult {

    private final Map<String, ?> stepData;

    public BasicExecutableStepResult(Map<String, ?> stepData) {
        this.stepData = stepData;
    }

    @Override
    public Map<String, ?> getStepData() {
        return stepData;
    }
}
