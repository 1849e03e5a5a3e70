/*
 * Pipeline step that runs the pre-commit phase on the transaction log location and continues to
 * commit only when the transport package asks for it.
 */
package com.telmerex.deployer.phases.pipeline;

import com.telmerex.deployer.configuration.DeployerLocationConfiguration;
import com.telmerex.deployer.phases.DeployContext;
import com.telmerex.deployer.phases.DeployerPhase;
import com.telmerex.deployer.phases.PreCommitPhase;
import com.telmerex.transport.TransactionControlType;

public class PreCommitPipelineElement extends ConfigurablePipelineElement {

    protected PreCommitPipelineElement(DeployerLocationConfiguration locationConfiguration) {
        super(locationConfiguration);
    }

    @Override
    public DeployerPhase getPhase() {
        return new PreCommitPhase(getLocationConfiguration().getTransactionLogLocation());
    }

    @Override
    public PipelineElement getNext(DeployContext context) {
        // Only a COMMIT transaction control leads on; PREPARE, WAIT, ROLLBACK or any other value
        // ends the pipeline here by returning null.
        if (context.getTpPackage().getTransactionControl() == TransactionControlType.COMMIT) {
            return new CommitPipelineElement(getLocationConfiguration());
        }
        return null;
    }

    @Override
    public PipelineElement getFail(DeployContext context) {
        return null;
    }

}
