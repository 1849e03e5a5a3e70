/*
 * One pipeline step as DeployPipelineExecutor drives it: prepare, then execute, retried after
 * failures while canRetry is true, then onSuccess or onFailure. getWorkStepItem gives the step to
 * mark failed on error, or null.
 */
package com.telmerex.deployer.phases;

import com.telmerex.deployer.ProcessingException;
import com.telmerex.distribution.WorkStepItem;

public interface DeployerPhase {

    boolean canRetry();

    WorkStepItem getWorkStepItem(DeployContext context);

    void prepare(DeployContext context) throws ProcessingException;

    DeployContext execute(DeployContext context, boolean isRetry) throws ProcessingException;

    void onSuccess(DeployContext context) throws ProcessingException;

    void onFailure(DeployContext context) throws ProcessingException;

}
