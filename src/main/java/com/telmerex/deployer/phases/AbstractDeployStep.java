/*
 * Chooses which transport package a deploy phase works on. getTransportPackage returns the
 * context's package unless the deploy package is a transaction-control package, or the package has
 * no processor instructions and its header says COMMIT. In those cases it returns a package for
 * the WAIT file beside it, named from the file-safe transaction ID.
 */
package com.telmerex.deployer.phases;

import com.telmerex.deployer.model.DeployPackage;
import com.telmerex.transport.TransactionControlType;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.URIUtils;

import java.io.File;

public abstract class AbstractDeployStep implements DeployerPhase {

    private static TransportPackage getWaitPackage(TransportPackage tpPackage) {
        String transactionFileSafeId = URIUtils.createFileSafeName(tpPackage.getTransactionId());
        File waitFile = new File(tpPackage.getLocation().getParentFile(), transactionFileSafeId + '.' + TransactionControlType.WAIT.name());
        return new TransportPackage(waitFile);
    }

    public static TransportPackage getTransportPackage(DeployContext context) {
        DeployPackage deployPackage = context.getDeployPackage();
        TransportPackage tpPackage = context.getTpPackage();
        if (deployPackage.isTransactionControl() || (tpPackage.getProcessorInstructions() == null &&
                tpPackage.getTransactionHeader().getControl() == TransactionControlType.COMMIT))
                return getWaitPackage(tpPackage);
        return tpPackage;
    }

}
