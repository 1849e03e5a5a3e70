/*
 * Blocks deployment when the object cache uses remote synchronization but its event channel cannot
 * be reached. The constructor reads the storage configuration once and sets a flag. On each
 * package, process asks the cache factory for the event channel and throws ProcessingException if
 * it is missing or reports an invalid service; otherwise the package passes through unchanged.
 */
package com.telmerex.deployer;

import com.telmerex.cache.CacheChannel;
import com.telmerex.cache.CacheFactory;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.transport.transportpackage.TransportPackage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks whether the Cache channel is available when Remote synchronization is enabled.
 */
public class CacheChannelProcessor extends Processor {

    private static Logger log = LoggerFactory.getLogger(CacheChannelProcessor.class);

    /** Whether cache channel check should be performed. */
    private boolean checkChannel = false;

    /**
     * Construct a new CacheChannelProcessor.
     *
     * @param configuration module configuration.
     * @throws com.telmerex.configuration.ConfigurationException when a configuration error occurs.
     */
    public CacheChannelProcessor(Configuration configuration) throws ConfigurationException {
        super(configuration);

        Configuration storageConfig = StorageManagerFactory.getConfiguration();
        // Defaults to false, so a missing Enabled attribute leaves the check off.
        boolean globalCacheEnabled = ConfigurationHelper.getBooleanValue(storageConfig, "/Configuration/Global/ObjectCache/@Enabled", false);
        if (globalCacheEnabled) {
            Configuration remoteConfiguration = ConfigurationHelper.getConfiguration(storageConfig, "/Configuration/Global/ObjectCache/RemoteSynchronization");
            // Only the presence of the RemoteSynchronization element matters; its contents are
            // never read here.
            if (remoteConfiguration != null) {
                checkChannel = true;
            }
        }

    }

    /** {@inheritDoc} */
    public void process(TransportPackage data) throws ProcessingException {
        // When the flag is false, the package is not inspected and no channel lookup happens.
        if (checkChannel) {
            boolean serviceValid = false;
            log.info("Checking for cache channel service before deploying content");
            CacheChannel channel = CacheFactory.getInstance().getEventChannel();
            // A null channel counts as unavailable, the same as a channel whose service is
            // invalid.
            if (channel != null && channel.isServiceValid()) {
                serviceValid = true;
            }
            if (!serviceValid) {
                throw new ProcessingException("Could not connect to Cache Channel Service, aborting deployment");
            }
            log.info("Cache Channel Service available, invocation of other Processors may occur");
        }
    }
}
