/* Stand-in for the host deployer service's simple implementation: step data holding a String. */
package com.jaldeza.delivery.deployer.impl.model.step;

import com.jaldeza.delivery.deployer.api.processing.pipeline.data.StepData;

public class StringStepData implements StepData {

    private final String key;
    private final String value;

    public StringStepData(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
