/* Stand-in for the host deployer service's API: a configured pipeline step. */
package com.jaldeza.delivery.deployer.api.processing.pipeline;

public interface Step {

    String getId();
}
