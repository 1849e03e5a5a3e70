/*
 * Terminal pipeline step that runs the commit phase against the configured transaction log
 * location. Both getNext and getFail return null, so the pipeline ends after it whether the phase
 * succeeds or fails.
 */
package com.telmerex.deployer.phases.pipeline;

import com.telmerex.deployer.configuration.DeployerLocationConfiguration;
import com.telmerex.deployer.phases.CommitPhase;
import com.telmerex.deployer.phases.DeployContext;
import com.telmerex.deployer.phases.DeployerPhase;

public class CommitPipelineElement extends ConfigurablePipelineElement {

    protected CommitPipelineElement(DeployerLocationConfiguration locationConfiguration) {
        super(locationConfiguration);
    }

    @Override
    public DeployerPhase getPhase() {
        // A new phase object is built on each call from the log location configured at that
        // moment.
        return new CommitPhase(getLocationConfiguration().getTransactionLogLocation());
    }

    @Override
    public PipelineElement getNext(DeployContext context) {
        return null;
    }

    @Override
    public PipelineElement getFail(DeployContext context) {
        return null;
    }

}
