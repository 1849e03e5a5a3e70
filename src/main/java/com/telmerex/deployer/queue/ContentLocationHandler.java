/*
 * Queue handler for content deploy packages. Each poll lists zip files in the watched location and
 * keeps the content-type packages that have no progress file. It marks each one active so later
 * polls skip it, then returns them sorted for the base class to run. All packages share one
 * fixed-size worker pool built during configuration, so configure must run before start or stop.
 */
package com.telmerex.deployer.queue;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.model.DeployPackage;
import com.telmerex.monitor.heartbeat.generator.MonitoredThreadFactory;
import com.telmerex.monitor.heartbeat.generator.MonitoredThreadGroup;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentLocationHandler extends QueueLocationHandler {

    private final Logger log = LoggerFactory.getLogger(ContentLocationHandler.class);

    private ThreadPoolExecutor threadPoolExecutor;

    public ContentLocationHandler(MonitoredThreadGroup monitoredThreadGroup) {
        super(monitoredThreadGroup);
    }

    @Override
    public void configure(Configuration configuration) throws ConfigurationException {
        super.configure(configuration);
        // Core and maximum size are both the configured worker count and the queue is unbounded,
        // so extra packages wait in line rather than being rejected.
        threadPoolExecutor = new ThreadPoolExecutor(getWorkers(), getWorkers(), 0, TimeUnit.MILLISECONDS,
                                                    new LinkedBlockingQueue<Runnable>(),
                                                    new MonitoredThreadFactory(monitoredThreadGroup));
    }

    @Override
    public void stop() {
        super.stop();
        threadPoolExecutor.shutdown();
    }

    @Override
    protected ThreadPoolExecutor getExecutor(DeployPackage.DeployPackageType type) {
        return threadPoolExecutor;
    }

    @Override
    protected List<DeployPackage> getNewPackages() {
        List<DeployPackage> deployPackages = new ArrayList<DeployPackage>();

        for (File file : getLocationZipFiles()) {
            try {
                // A file whose transaction id cannot be parsed is only logged and is not marked
                // active, so it is read again on every poll.
                DeployPackage deployPackage = new DeployPackage(file);

                if(!checkInProgress(deployPackage) && deployPackage.getType() == DeployPackage.DeployPackageType.CONTENT) {
                    log.trace("No existing progress file, accepting package for processing: {}.", deployPackage.getTransactionId());
                    deployPackages.add(deployPackage);
                }
            }
            catch (ParseException e) {
                log.error("Unable to read transport package transactionId, ignoring package", e); // error to the logfile
            }
        }

        // Returns null rather than an empty list when nothing qualifies; the run loop treats both
        // the same way and sleeps.
        if (!deployPackages.isEmpty()) {
            List<DeployPackage> limitedPackages = new ArrayList<DeployPackage>();

            for( DeployPackage deployPackage : deployPackages ) {
                String packageLocation = deployPackage.getPackageLocation().toString();
                // Marking the path active here, before its task runs, keeps the next poll from
                // queueing the same file again while it waits in the executor.
                if( !packageActive(packageLocation) ) {
                    limitedPackages.add(deployPackage);
                    packageStart(packageLocation);
                }
            }

            Collections.sort(limitedPackages);

            this.log.info("Found {} new packages for processing in {}", limitedPackages.size(), this.location);

            return limitedPackages;
        }

        return null;
    }

    @Override
    public String toString() {
        return new StringBuilder("ContentLocationHandler: ").append("Location=").append(
                location).append(" Interval=").append(pollInterval / 1000L).toString();
    }
}
