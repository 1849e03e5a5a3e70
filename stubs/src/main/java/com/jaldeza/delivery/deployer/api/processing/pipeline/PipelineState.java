/* Stand-in for the host deployer service's API: the status of one pipeline of an execution. */
package com.jaldeza.delivery.deployer.api.processing.pipeline;

public interface PipelineState {

    String getPipelineId();

    Status getStatus();
}
