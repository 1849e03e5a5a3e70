/*
 * Unzips the deploy package into a transport package and stores it on the context for later
 * phases; the phase runs once, without retries.
 */
package com.telmerex.deployer.phases;

import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.workers.UnzipWorker;
import com.telmerex.distribution.WorkStepItem;
import com.telmerex.distribution.deployer.DeployerTransaction;
import com.telmerex.transport.transportpackage.TransportPackage;

public class PreparePhase implements DeployerPhase {

    @Override
    public boolean canRetry() {
        return false;
    }

    @Override
    public WorkStepItem getWorkStepItem(DeployContext context) {
        return context.getTransaction().getPrepareStep();
    }

    @Override
    public void prepare(DeployContext context) throws ProcessingException {
        DeployerTransaction deployerTransaction = context.getTransaction();
        deployerTransaction.startStep(deployerTransaction.getPrepareStep());
    }

    @Override
    public DeployContext execute(DeployContext context, boolean isRetry) throws ProcessingException {
        // A missing deploy package fails the phase, which the executor routes to the element's
        // fail branch.
        if(context.getDeployPackage() != null) {
            TransportPackage tpPackage = new UnzipWorker(context.getDeployPackage()).doWork(context.getTransaction());
            context.setTpPackage(tpPackage);
        } else {
            throw new ProcessingException("Could not unzip the transport package");
        }
        return context;
    }

    @Override
    public void onSuccess(DeployContext context) throws ProcessingException {
       completeStep(context.getTransaction());
    }

    @Override
    public void onFailure(DeployContext context) throws ProcessingException {
       completeStep(context.getTransaction());
    }

    /**
     * Both events call this with true, so the prepare step is closed the same way whatever the
     * outcome; the executor records a failure on the step separately.
     */
    private void completeStep(DeployerTransaction transaction) {
        transaction.getPrepareStep().complete(true);
    }

    @Override
    public String toString() {
        return "Deployer Prepare Phase";
    }
}
