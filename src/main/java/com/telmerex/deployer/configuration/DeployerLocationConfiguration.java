/*
 * Holds the deployer's five working directories (zip, transaction log, failed, success, queue) and
 * a cleanup flag. All are fixed at construction and read back through getters. The constructor
 * stores each argument exactly as given, with no null check and no check that a directory exists,
 * so callers must pass values they can rely on.
 */
package com.telmerex.deployer.configuration;

import java.io.File;

public class DeployerLocationConfiguration {

    private final File zipLocation;
    private final File transactionLogLocation;
    private final File failedLocation;
    private final File successLocation;
    private final File queueLocation;
    private final boolean cleanup;



    /**
     * Arguments are stored in the order listed. Swapping two File arguments compiles without error
     * and silently points a getter at the wrong directory.
     */
    public DeployerLocationConfiguration(File zipLocation, File transactionLogLocation, File failedLocation, File successLocation, File queueLocation, boolean cleanup) {
        this.zipLocation = zipLocation;
        this.transactionLogLocation = transactionLogLocation;
        this.failedLocation = failedLocation;
        this.successLocation = successLocation;
        this.queueLocation = queueLocation;
        this.cleanup = cleanup;
    }

    public boolean isCleanup() {
        return cleanup;
    }

    public File getZipLocation() {
        return zipLocation;
    }

    public File getTransactionLogLocation() {
        return transactionLogLocation;
    }

    public File getFailedLocation() {
        return failedLocation;
    }

    public File getSuccessLocation() {
        return successLocation;
    }

    public File getQueueLocation() {
        return queueLocation;
    }

}
