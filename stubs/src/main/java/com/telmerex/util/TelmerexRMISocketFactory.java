/* Stand-in for the maker's utility library: holds the RMI channel listener port (last setter call wins). */
package com.telmerex.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelmerexRMISocketFactory {

    private static final Logger LOG = LoggerFactory.getLogger(TelmerexRMISocketFactory.class);

    private static volatile int rmiChannelListener = -1;

    public static void setRMIChannelListener(int port) {
        rmiChannelListener = port;
        LOG.debug("RMI channel listener port set to {}", port);
    }

    /** Sets the port from text; invalid text is logged and ignored. */
    public static void setRMIChannelListener(String port) {
        try {
            setRMIChannelListener(Integer.parseInt(port));
        } catch (NumberFormatException e) {
            LOG.warn("Ignoring invalid RMI listener port: {}", port);
        }
    }

    /** The listener port, -1 when none was set. */
    public static int getRMIChannelListener() {
        return rmiChannelListener;
    }
}
