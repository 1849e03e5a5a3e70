/* Stand-in for the host deployer service's API: step data key names. */
package com.jaldeza.delivery.deployer.api.processing.pipeline.data;

public final class StepDataKeyUtil {

    private StepDataKeyUtil() {
    }

    /** "TransactionLog_" + the step id. */
    public static String createTransactionLocationKeyForStep(String stepId) {
        return "TransactionLog_" + stepId;
    }
}
