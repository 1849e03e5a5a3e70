/*
 * Mutable state passed between deployer phases. The transaction is fixed at construction, and the
 * transport and deploy packages are attached later through setters.
 */
package com.telmerex.deployer.phases;

import com.telmerex.deployer.model.DeployPackage;
import com.telmerex.distribution.deployer.DeployerTransaction;
import com.telmerex.transport.transportpackage.TransportPackage;

public class DeployContext {

    private DeployerTransaction transaction;
    private TransportPackage tpPackage;
    private DeployPackage deployPackage;

    public DeployContext(DeployerTransaction transaction) {
        this.transaction = transaction;
    }

    public TransportPackage getTpPackage() {
        return tpPackage;
    }

    public void setTpPackage(TransportPackage tpPackage) {
        this.tpPackage = tpPackage;
    }

    public DeployerTransaction getTransaction() {
        return transaction;
    }

    public String getTransactionId() {
        return transaction.getTransactionId();
    }

    /**
     * Null until setDeployPackage is called. AbstractDeployStep.getTransportPackage calls
     * isTransactionControl on it, so it must be set before any phase uses that method.
     */
    public DeployPackage getDeployPackage() {
        return deployPackage;
    }

    public void setDeployPackage(DeployPackage deployPackage) {
        this.deployPackage = deployPackage;
    }
}
