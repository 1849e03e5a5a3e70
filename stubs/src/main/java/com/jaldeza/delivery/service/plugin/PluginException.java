/* Stand-in for the host deployer service's API: a plug-in that cannot start. */
package com.jaldeza.delivery.service.plugin;

public class PluginException extends RuntimeException {

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
