/* Stand-in for the host deployer service: starts the step plug-in in Spring and runs package zips through its pipelines. */
package com.jaldeza.delivery.host;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.deployer.api.binarystorage.FileSystemBinaryStorage;
import com.jaldeza.delivery.deployer.api.binarystorage.StorageSelector;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStep;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepResult;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Pipeline;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.RetryPoint;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Status;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Step;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;
import com.jaldeza.delivery.deployer.configuration.DeployerConfigurationLoader;
import com.jaldeza.delivery.deployer.configuration.WorkersConfigurationHolder;
import com.jaldeza.delivery.deployer.impl.InMemoryStepDataProvider;
import com.jaldeza.delivery.deployer.impl.model.step.StringStepData;
import com.jaldeza.delivery.deployer.steps.TelmerexCleanupStep;
import com.jaldeza.delivery.deployer.steps.TelmerexCommitStep;
import com.jaldeza.delivery.deployer.steps.TelmerexExecutableStepFactory;
import com.jaldeza.delivery.deployer.steps.TelmerexPreCommitStep;
import com.jaldeza.delivery.deployer.steps.TelmerexRollbackStep;
import com.jaldeza.delivery.deployer.steps.TelmerexUnzipStep;
import com.jaldeza.delivery.deployer.steps.TelmerexWaitStep;
import com.jaldeza.delivery.deployer.steps.extension.TelmerexDeployerPluginActivator;
import com.jaldeza.delivery.service.plugin.model.ConfigurationSource;
import com.jaldeza.delivery.spring.configuration.TelmerexStepConfiguration;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs each package zip {@code <file-safe id>.<verb>.zip} lying in the base path: the unzip pipeline, the pipelines
 * its Verbs step data names (Process, PreCommit, Commit, Wait, Rollback, in that order), then the cleanup pipeline.
 * The execution id is the package's TCM URI, so later packages of the same transaction share step data and states.
 */
public class DeployerHost implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(DeployerHost.class);
    /** How many times one run may resume at a step's retry point. */
    private static final int MAX_RETRIES = 3;
    private static final List<String> VERB_ORDER = List.of("Process", "PreCommit", "Commit", "Wait", "Rollback");

    record HostPipeline(String getId, List<HostStep> steps) implements Pipeline {
    }

    record HostStep(String getId, ExecutableStep executable) implements Step {
    }

    final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    final InMemoryStepDataProvider provider;
    final Map<String, HostPipeline> pipelines = new HashMap<>();

    public DeployerHost(String basePath, String pipelinesXml, boolean cleanup) throws ConfigurationException {
        BinaryStorage storage = new FileSystemBinaryStorage(basePath);
        provider = new InMemoryStepDataProvider(storage);
        context.registerBean(StorageSelector.class, () -> () -> storage);
        context.registerBean(StepDataProvider.class, () -> provider);
        context.registerBean(DeployerConfigurationLoader.class, () -> new DeployerConfigurationLoader(pipelinesXml));
        context.registerBean(WorkersConfigurationHolder.class, () -> new WorkersConfigurationHolder(cleanup));
        context.register(TelmerexStepConfiguration.class);
        context.refresh();
        context.getBean(TelmerexDeployerPluginActivator.class)
                .activate(new ConfigurationSource(Map.of("xmlFileName", pipelinesXml)));

        TelmerexExecutableStepFactory factory = context.getBean(TelmerexExecutableStepFactory.class);
        com.telmerex.configuration.Configuration root = context.getBean(DeployerConfigurationLoader.class).getLegacyConfiguration();
        for (com.telmerex.configuration.Configuration pipeline : root.getChild("Pipelines").getChildren()) {
            List<HostStep> steps = new ArrayList<>();
            for (com.telmerex.configuration.Configuration step : pipeline.getChild("Steps").getChildren()) {
                String stepId = step.getAttribute("Id", null);
                steps.add(new HostStep(stepId, factory.create(() -> stepId).orElseThrow()));
            }
            addPipeline(pipeline.getAttribute("Id", null), steps);
        }
        addPipeline("Telmerex-Unzip", List.of(createStep(TelmerexUnzipStep.class)));
        addPipeline("Telmerex-PreCommit-TX", List.of(createStep(TelmerexPreCommitStep.class)));
        // A failed commit has rolled back its transaction: its retry redoes the pre-commit.
        addPipeline("Telmerex-Commit-TX", List.of(createStep(TelmerexCommitStep.class,
                Map.of("RetryPoint", Map.of("PipelineId", "Telmerex-PreCommit-TX", "StepId", "TelmerexPreCommitStep")))));
        addPipeline("Telmerex-Wait", List.of(createStep(TelmerexWaitStep.class)));
        addPipeline("Telmerex-Rollback-TX", List.of(createStep(TelmerexRollbackStep.class)));
        addPipeline("Telmerex-Cleanup", List.of(createStep(TelmerexCleanupStep.class)));
    }

    private void addPipeline(String id, List<HostStep> steps) {
        pipelines.put(id, new HostPipeline(id, steps));
        LOG.info("Pipeline {}: steps {}", id, steps.stream().map(HostStep::getId).collect(Collectors.toList()));
    }

    private HostStep createStep(Class<? extends ExecutableStep> type) throws ConfigurationException {
        return createStep(type, Map.of());
    }

    /** A @Step class, created and autowired by the Spring context, with the given step configuration. */
    private HostStep createStep(Class<? extends ExecutableStep> type, Map<String, ?> configuration) throws ConfigurationException {
        ExecutableStep step = context.getAutowireCapableBeanFactory().createBean(type);
        step.configure(new Configuration(configuration));
        return new HostStep(type.getAnnotation(com.jaldeza.delivery.deployer.api.processing.annotations.Step.class).value(), step);
    }

    /** Runs one package (its file name; the zip lies in the base path); true when no pipeline failed. */
    public boolean run(String packageName) {
        String[] parts = Paths.get(packageName).getFileName().toString().split("\\.");
        HostContext execution = new HostContext(parts[0].replaceFirst("_", ":"), parts.length > 1 ? parts[1] : "");
        String executionId = execution.getExecutionId();
        LOG.info("Execution {}: package {}", executionId, packageName);
        boolean success = runPipelines(execution, List.of("Telmerex-Unzip"));
        if (success) {
            List<String> verbs = Arrays.asList(provider.findSingleStepData(executionId, "Verbs", StringStepData.class)
                    .map(StringStepData::getValue).orElse("").split(";"));
            String action = provider.findSingleStepData(executionId, "Action", StringStepData.class)
                    .map(StringStepData::getValue).orElse("");
            success = runPipelines(execution, VERB_ORDER.stream().filter(verbs::contains)
                    .map(verb -> "Process".equals(verb) ? "Telmerex-Process-" + action
                            : "Wait".equals(verb) ? "Telmerex-Wait" : "Telmerex-" + verb + "-TX")
                    .collect(Collectors.toList()));
        }
        runPipelines(execution, List.of("Telmerex-Cleanup"));
        LOG.info("Execution {}: package {} {}", executionId, packageName, success ? "succeeded" : "failed");
        return success;
    }

    /** Runs the pipelines in order, recording each one's state; a failed step may resume at its retry point. */
    private boolean runPipelines(HostContext context, List<String> pipelineIds) {
        String executionId = context.getExecutionId();
        int retries = 0;
        int pipelineIndex = 0;
        int stepIndex = 0;
        while (pipelineIndex < pipelineIds.size()) {
            String pipelineId = pipelineIds.get(pipelineIndex);
            HostPipeline pipeline = pipelines.get(pipelineId);
            if (pipeline == null) {
                LOG.error("Execution {}: no pipeline {}", executionId, pipelineId);
                provider.setPipelineState(executionId, pipelineId, Status.FAILED);
                return false;
            }
            if (stepIndex == pipeline.steps().size()) {
                provider.setPipelineState(executionId, pipelineId, Status.SUCCESS);
                pipelineIndex++;
                stepIndex = 0;
                continue;
            }
            HostStep step = pipeline.steps().get(stepIndex);
            context.pipeline = pipeline;
            context.step = step;
            LOG.info("Execution {}: pipeline {} step {}", executionId, pipelineId, step.getId());
            try {
                ExecutableStepResult result = step.executable().process(context, provider);
                if (result != null) {
                    provider.put(executionId, result.getStepData());
                }
                stepIndex++;
            } catch (Exception e) {
                LOG.error("Execution {}: pipeline {} step {} failed", executionId, pipelineId, step.getId(), e);
                context.exceptions.add(e);
                provider.setPipelineState(executionId, pipelineId, Status.FAILED);
                Optional<RetryPoint> retryPoint = step.executable().retryPoint(context);
                if (retryPoint.isEmpty() || retries++ == MAX_RETRIES) {
                    return false;
                }
                HostPipeline target = pipelines.get(retryPoint.get().getPipelineId());
                pipelineIndex = pipelineIds.indexOf(retryPoint.get().getPipelineId());
                stepIndex = target == null || pipelineIndex < 0 ? -1 : target.steps().stream()
                        .map(HostStep::getId).collect(Collectors.toList()).indexOf(retryPoint.get().getStepId());
                if (stepIndex < 0) {
                    LOG.error("Execution {}: retry point {}/{} is not in this run", executionId,
                            retryPoint.get().getPipelineId(), retryPoint.get().getStepId());
                    return false;
                }
                LOG.info("Execution {}: retrying at pipeline {} step {}", executionId,
                        retryPoint.get().getPipelineId(), retryPoint.get().getStepId());
            }
        }
        return true;
    }

    @Override
    public void close() {
        context.close();
    }

    /** The running execution as its steps see it. */
    static final class HostContext implements ProcessingContext {
        private final String executionId;
        private final List<String> verbs;
        final List<Throwable> exceptions = new ArrayList<>();
        Pipeline pipeline;
        Step step;

        HostContext(String executionId, String verb) {
            this.executionId = executionId;
            this.verbs = List.of(verb);
        }

        @Override
        public String getExecutionId() {
            return executionId;
        }

        @Override
        public Optional<Step> currentStep() {
            return Optional.ofNullable(step);
        }

        @Override
        public Optional<Pipeline> currentPipeline() {
            return Optional.ofNullable(pipeline);
        }

        @Override
        public List<Throwable> getProcessingExceptions() {
            return exceptions;
        }

        @Override
        public Collection<String> getVerbs() {
            return verbs;
        }
    }

    /** Arguments: base path, pipelines XML, package zip names; -Dcleanup=true deletes processed zips. */
    public static void main(String[] args) throws ConfigurationException {
        if (args.length < 2) {
            throw new IllegalArgumentException("Usage: DeployerHost <base path> <pipelines XML> <package zip name>...");
        }
        int failed = 0;
        try (DeployerHost host = new DeployerHost(args[0], args[1], Boolean.getBoolean("cleanup"))) {
            for (String packageName : Arrays.copyOfRange(args, 2, args.length)) {
                failed += host.run(packageName) ? 0 : 1;
            }
        }
        if (failed > 0) {
            throw new IllegalStateException(failed + " package(s) failed");
        }
    }
}
