/* Stand-in for the host deployer service's API: step data kept per execution id, plus the storage. */
package com.jaldeza.delivery.deployer.api.processing.pipeline;

import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.data.StepData;

import java.util.List;
import java.util.Optional;

public interface StepDataProvider {

    <T extends StepData> Optional<T> findSingleStepData(String executionId, String key, Class<T> type) throws ProcessingException;

    /** @throws ProcessingException when there is no such data */
    <T extends StepData> T findMandatorySingleStepData(String executionId, String key, Class<T> type) throws ProcessingException;

    /** The data whose key starts with the prefix, in the order written; throws when there is none. */
    List<StepData> findMandatoryStepDataStartsWith(String executionId, String keyPrefix) throws ProcessingException;

    void removeDataStartsWith(String executionId, String keyPrefix);

    Optional<ExecutionState> getCurrentExecutionState(String executionId);

    BinaryStorage getBinaryStorage();
}
