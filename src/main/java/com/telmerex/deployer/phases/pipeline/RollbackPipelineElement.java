/*
 * Terminal pipeline step that runs the rollback phase against the configured transaction log
 * location; getNext and getFail both return null, so nothing follows it.
 */
package com.telmerex.deployer.phases.pipeline;

import com.telmerex.deployer.configuration.DeployerLocationConfiguration;
import com.telmerex.deployer.phases.DeployContext;
import com.telmerex.deployer.phases.DeployerPhase;
import com.telmerex.deployer.phases.RollbackPhase;

public class RollbackPipelineElement extends ConfigurablePipelineElement {

    protected RollbackPipelineElement(DeployerLocationConfiguration locationConfiguration) {
        super(locationConfiguration);
    }

    @Override
    public DeployerPhase getPhase() {
        // The phase is rebuilt on each call from the currently configured log location.
        return new RollbackPhase(getLocationConfiguration().getTransactionLogLocation());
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
