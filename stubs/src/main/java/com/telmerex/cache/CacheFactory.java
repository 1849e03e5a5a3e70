/* Stand-in for the maker's cache channel: reaches the service configured in the storage settings. */
package com.telmerex.cache;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.storage.StorageManagerFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the cache event channel of the storage settings'
 * {@code Global/ObjectCache/RemoteSynchronization} (Host, Port).
 */
public final class CacheFactory {

    private static final Logger LOG = LoggerFactory.getLogger(CacheFactory.class);
    private static final CacheFactory INSTANCE = new CacheFactory();
    private static final int CONNECT_TIMEOUT_MS = 2000;

    private CacheFactory() {
    }

    public static CacheFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @return the channel, valid while a TCP connection to Host:Port succeeds; null without
     *         RemoteSynchronization settings
     */
    public CacheChannel getEventChannel() {
        try {
            Configuration remote = ConfigurationHelper.getConfiguration(StorageManagerFactory.getConfiguration(),
                    "/Configuration/Global/ObjectCache/RemoteSynchronization");
            if (remote == null) {
                return null;
            }
            InetSocketAddress address = new InetSocketAddress(remote.getAttribute("Host"), remote.getAttributeAsInt("Port"));
            return () -> {
                try (Socket socket = new Socket()) {
                    socket.connect(address, CONNECT_TIMEOUT_MS);
                    return true;
                } catch (IOException e) {
                    LOG.warn("Cache channel service {} not reachable: {}", address, e.getMessage());
                    return false;
                }
            };
        } catch (ConfigurationException e) {
            LOG.error("No usable cache channel settings", e);
            return null;
        }
    }
}
