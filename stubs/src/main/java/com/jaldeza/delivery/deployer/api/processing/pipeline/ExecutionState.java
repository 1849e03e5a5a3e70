/* Stand-in for the host deployer service's API: the pipelines run so far for an execution. */
package com.jaldeza.delivery.deployer.api.processing.pipeline;

import java.util.List;

public interface ExecutionState {

    /** One entry per pipeline id, with its latest status. */
    List<PipelineState> getPipelineStates();
}
