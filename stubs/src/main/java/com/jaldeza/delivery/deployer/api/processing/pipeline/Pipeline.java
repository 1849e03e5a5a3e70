/* Stand-in for the host deployer service's API: a configured pipeline. */
package com.jaldeza.delivery.deployer.api.processing.pipeline;

public interface Pipeline {

    String getId();
}
