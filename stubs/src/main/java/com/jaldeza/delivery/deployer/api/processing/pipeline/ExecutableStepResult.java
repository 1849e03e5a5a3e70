/* Stand-in for the host deployer service's API: the step data a step hands back. */
package com.jaldeza.delivery.deployer.api.processing.pipeline;

import java.util.Map;

public interface ExecutableStepResult {

    Map<String, ?> getStepData();
}
