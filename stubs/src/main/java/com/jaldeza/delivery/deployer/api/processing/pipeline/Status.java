/* Stand-in for the host deployer service's API: a pipeline's outcome. */
package com.jaldeza.delivery.deployer.api.processing.pipeline;

public enum Status {
    SUCCESS,
    FAILED
}
