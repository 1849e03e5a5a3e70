/*
 * Abstract base for pipeline steps that wrap storage work in a transaction keyed by execution id,
 * and that decide where a failed run may be retried. configure may read a RetryPoint section
 * naming a pipeline and step. retryPoint refuses any retry when a recorded exception's original
 * cause is an SQL grammar or generic JDBC error; otherwise it returns the configured point or the
 * current pipeline and step. Subclasses call startTransaction, then commitTransaction on success
 * or handleFailure on error; each helper delegates to the static StorageManagerFactory with the
 * same execution id.
 */
package com.jaldeza.delivery.deployer.steps;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStep;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.RetryPoint;
import com.jaldeza.delivery.deployer.impl.model.step.StepRetryPoint;
import com.jaldeza.delivery.deployer.steps.util.TelmerexStepUtil;
import com.telmerex.broker.StorageException;
import com.telmerex.storage.StorageManagerFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.hibernate.exception.GenericJDBCException;
import org.hibernate.exception.SQLGrammarException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates the common logic around transactions
 */
public abstract class TelmerexTransactionalExecutableStep implements ExecutableStep {
    private static final Logger LOG = LoggerFactory.getLogger(TelmerexTransactionalExecutableStep.class);
    /**
     * Stays empty unless configure finds a RetryPoint section; retryPoint prefers it over the
     * current pipeline and step.
     */
    protected Optional<RetryPoint> retryPoint = Optional.empty();

    @Override
    public void configure(Configuration configuration) throws ConfigurationException {
        // A null section leaves retryPoint empty, so retries fall back to the step that failed.
        Configuration retryPointConfig = configuration.getConfiguration("RetryPoint");
        if (retryPointConfig != null) {
            LOG.debug("Retry configuration for step {} is {} ", this.getClass().getSimpleName(), retryPointConfig);
            retryPoint = Optional.of(new StepRetryPoint(retryPointConfig.getValue("PipelineId").asString(),
                    retryPointConfig.getValue("StepId").asString()));
        }
    }

    @Override
    public Optional<RetryPoint> retryPoint(ProcessingContext processingContext) {
        // Matching uses contains on getClass, so only these exact classes block a retry, not their
        // subclasses.
        Set<Class<? extends Throwable>> unrecoverableExceptions = new HashSet<>(Arrays.asList(SQLGrammarException.class,
                GenericJDBCException.class));
        // Example: of three exceptions, if one has a SQLGrammarException root cause, anyMatch is
        // true and empty is returned; with no exceptions anyMatch is false and a retry point is
        // returned.
        boolean isRetryableException = !processingContext.getProcessingExceptions().stream()
                .map(TelmerexStepUtil::findOriginalCause)
                .anyMatch(t -> unrecoverableExceptions.contains(t.getClass()));
        if (!isRetryableException) {
            return Optional.empty();
        }
        if (retryPoint.isPresent()) {
            return retryPoint;
        }
        // Relies on the context having a current pipeline and step, since get() is called without
        // a check.
        return Optional.of(new StepRetryPoint(processingContext.currentPipeline().get().getId(),
                processingContext.currentStep().get().getId()));
    }

    void startTransaction(String executionId) throws ProcessingException {
        try {
            StorageManagerFactory.startTransaction(executionId);
        } catch (StorageException e) {
            // The checked StorageException is wrapped so callers only deal with
            // ProcessingException.
            throw new ProcessingException("Unable to start transactions. ExecutionId:" + executionId, e);
        }
    }

    void commitTransaction(String executionId) throws ProcessingException {
        try {
            StorageManagerFactory.commitTransaction(executionId);
        } catch (StorageException e) {
            throw new ProcessingException("Unable to commit transactions. ExecutionId:" + executionId, e);
        }
    }

    void rollbackTransaction(String executionId) {
        StorageManagerFactory.rollbackTransaction(executionId);
    }

    void handleFailure(String executionId, Exception e) {
        // Only the message is logged at warn; the full stack trace appears at trace level, and the
        // rollback runs after both.
        LOG.warn("Rollback transaction due to error. ExecutionId: {} error: {}", executionId, e.getMessage());
        LOG.trace(this.getClass().getSimpleName() + " exception logged only for debug purposes: ", e);
        rollbackTransaction(executionId);
    }
}
