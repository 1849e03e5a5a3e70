/*
 * Terminal pipeline step that runs the wait phase; it needs no location configuration, so it
 * implements the interface directly and names no successor.
 */
package com.telmerex.deployer.phases.pipeline;

import com.telmerex.deployer.phases.DeployContext;
import com.telmerex.deployer.phases.DeployerPhase;
import com.telmerex.deployer.phases.WaitPhase;

public class WaitPipelineElement implements PipelineElement {

    @Override
    public DeployerPhase getPhase() {
        return new WaitPhase();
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
