/*
 * Rolls back the Telmerex transaction keyed by the execution id and then removes the execution's
 * "TransactionLog" step data, returning no result data. It also reports no retry point, overriding
 * the inherited retryPoint.
 */
package com.jaldeza.delivery.deployer.steps;

import com.jaldeza.delivery.deployer.api.processing.annotations.Step;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepResult;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.RetryPoint;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Step("TelmerexRollbackStep")
public class TelmerexRollbackStep extends TelmerexTransactionalExecutableStep {
  private static final Logger LOG = LoggerFactory.getLogger(TelmerexRollbackStep.class);

  @Override
  public Optional<RetryPoint> retryPoint(ProcessingContext processingContext) {
    return Optional.empty();
  }

  @Override
  public ExecutableStepResult process(ProcessingContext context, StepDataProvider stepDataProvider) throws ProcessingException {
    String executionId = context.getExecutionId();
    LOG.debug("Rollback transaction. ExecutionId:" + executionId);
    rollbackTransaction(executionId);
    // Runs only when rollbackTransaction returns normally; a thrown exception leaves the log
    // entries in place.
    stepDataProvider.removeDataStartsWith(executionId, "TransactionLog");
    return null;
  }

}
