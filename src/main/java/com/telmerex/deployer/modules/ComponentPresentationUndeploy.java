/*
 * Undeploys the component presentations named as processor-instruction arguments of a transport
 * package. Each ComponentPresentationKey argument becomes a TCDURI, built from the component's
 * publication id, a fixed type value and the component and template item ids, which is passed to
 * DeploymentHandler.undeploy. Arguments of any other type are skipped.
 */
package com.telmerex.deployer.modules;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.Module;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.transport.transportpackage.ComponentPresentationKey;
import com.telmerex.transport.transportpackage.ProcessorInstructions;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.TCDURI;

import java.util.Iterator;

/**
 * This module is responsible for processing and undeploying component
 * presentations coming from Telmerex.
 */
public class ComponentPresentationUndeploy extends Module {

    public ComponentPresentationUndeploy(Configuration config, Processor proc) throws ConfigurationException {
        super(config, proc);
    }

    @Override
    public void process(TransportPackage data) throws ProcessingException {

        ProcessorInstructions pi = data.getProcessorInstructions();

        try {
            Iterator args = pi.getArguments();
            while (args.hasNext()) {
                Object arg = args.next();
                if (arg instanceof ComponentPresentationKey) {
                    ComponentPresentationKey key = (ComponentPresentationKey) arg;
                    // The component item id goes in slot 0 and the template item id in slot 1,
                    // because the pair together identifies one presentation; for example,
                    // component 12 with template 34 gives {12, 34}.
                    long ids[] = new long[2];
                    ids[0] = key.getComponentKey().getId().getItemId();
                    ids[1] = key.getTemplateKey().getId().getItemId();
                    DeploymentHandler.undeploy(new TCDURI(key.getComponentKey().getId().getPublicationId(), 73014444080L, ids));
                }
            }
        } catch (StorageException e1) {
            // A storage failure on one key ends the loop, so later keys are not undeployed.
            throw new ProcessingException("Could not undeploy component presentation", e1);
        }
    }
}
