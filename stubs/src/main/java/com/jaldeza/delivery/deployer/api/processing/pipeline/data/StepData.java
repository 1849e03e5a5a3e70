/* Stand-in for the host deployer service's API: one keyed value of an execution's step data. */
package com.jaldeza.delivery.deployer.api.processing.pipeline.data;

public interface StepData {

    String getKey();
}
