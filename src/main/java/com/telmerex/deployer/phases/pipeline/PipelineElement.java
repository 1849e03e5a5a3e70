package com.telmerex.deployer.phases.pipeline;

import com.telmerex.deployer.phases.DeployContext;
import com.telmerex.deployer.phases.DeployerPhase;

public interface PipelineElement {

    DeployerPhase getPhase();

    /**
     * Each element builds the phase it runs and picks its successor from the context; every
     * implementation in this package returns null from getFail.
     */
    PipelineElement getNext(DeployContext context);

    PipelineElement getFail(DeployContext context);

}
