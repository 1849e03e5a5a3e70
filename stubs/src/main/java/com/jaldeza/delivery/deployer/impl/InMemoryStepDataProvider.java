/* Stand-in for the host deployer service's simple implementation: step data and pipeline states in memory, per execution id. */
package com.jaldeza.delivery.deployer.impl;

import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutionState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Status;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;
import com.jaldeza.delivery.deployer.api.processing.pipeline.data.StepData;
import com.jaldeza.delivery.deployer.impl.model.step.BlobStepData;
import com.jaldeza.delivery.deployer.impl.model.step.BooleanStepData;
import com.jaldeza.delivery.deployer.impl.model.step.StringStepData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class InMemoryStepDataProvider implements StepDataProvider {

    private record State(String getPipelineId, Status getStatus) implements PipelineState {
    }

    private final BinaryStorage binaryStorage;
    /** Execution id to its step data by key, in the order first written. */
    private final Map<String, Map<String, StepData>> stepData = new HashMap<>();
    /** Execution id to its pipeline states by pipeline id. */
    private final Map<String, Map<String, PipelineState>> pipelineStates = new HashMap<>();

    public InMemoryStepDataProvider(BinaryStorage binaryStorage) {
        this.binaryStorage = binaryStorage;
    }

    /** Keeps each entry: a String as StringStepData, a Boolean as BooleanStepData, anything else serialized as BlobStepData. */
    public void put(String executionId, Map<String, ?> data) {
        Map<String, StepData> store = stepData.computeIfAbsent(executionId, id -> new LinkedHashMap<>());
        data.forEach((key, value) -> store.put(key, value instanceof String ? new StringStepData(key, (String) value)
                : value instanceof Boolean ? new BooleanStepData(key, (Boolean) value)
                : new BlobStepData(key, serialize(value))));
    }

    private static byte[] serialize(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot serialize step data " + value, e);
        }
        return bytes.toByteArray();
    }

    /** Records the pipeline's latest status for the execution. */
    public void setPipelineState(String executionId, String pipelineId, Status status) {
        pipelineStates.computeIfAbsent(executionId, id -> new LinkedHashMap<>()).put(pipelineId, new State(pipelineId, status));
    }

    private Map<String, StepData> data(String executionId) {
        return stepData.getOrDefault(executionId, new LinkedHashMap<>());
    }

    @Override
    public <T extends StepData> Optional<T> findSingleStepData(String executionId, String key, Class<T> type) {
        return Optional.ofNullable(data(executionId).get(key)).filter(type::isInstance).map(type::cast);
    }

    @Override
    public <T extends StepData> T findMandatorySingleStepData(String executionId, String key, Class<T> type) throws ProcessingException {
        return findSingleStepData(executionId, key, type).orElseThrow(() -> new ProcessingException(
                "No " + type.getSimpleName() + " " + key + " for execution id " + executionId));
    }

    @Override
    public List<StepData> findMandatoryStepDataStartsWith(String executionId, String keyPrefix) throws ProcessingException {
        List<StepData> found = data(executionId).values().stream()
                .filter(d -> d.getKey().startsWith(keyPrefix)).collect(Collectors.toList());
        if (found.isEmpty()) {
            throw new ProcessingException("No step data " + keyPrefix + "* for execution id " + executionId);
        }
        return found;
    }

    @Override
    public void removeDataStartsWith(String executionId, String keyPrefix) {
        data(executionId).keySet().removeIf(key -> key.startsWith(keyPrefix));
    }

    @Override
    public Optional<ExecutionState> getCurrentExecutionState(String executionId) {
        Map<String, PipelineState> states = pipelineStates.get(executionId);
        return states == null ? Optional.empty() : Optional.of(() -> new ArrayList<>(states.values()));
    }

    @Override
    public BinaryStorage getBinaryStorage() {
        return binaryStorage;
    }
}
