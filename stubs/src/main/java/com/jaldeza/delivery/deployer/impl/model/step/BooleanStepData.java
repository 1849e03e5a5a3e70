/* Stand-in for the host deployer service's simple implementation: step data holding a Boolean. */
package com.jaldeza.delivery.deployer.impl.model.step;

import com.jaldeza.delivery.deployer.api.processing.pipeline.data.StepData;

public class BooleanStepData implements StepData {

    private final String key;
    private final Boolean value;

    public BooleanStepData(String key, Boolean value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    public Boolean getValue() {
        return value;
    }
}
