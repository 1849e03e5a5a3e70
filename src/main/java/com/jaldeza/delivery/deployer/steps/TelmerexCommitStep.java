/*
 * Finishes a Telmerex transaction for an execution by starting and then committing the transaction
 * keyed by the execution id. On success it drops the serialized transaction logs from step data.
 * Any exception is logged, passed to handleFailure and rethrown unchanged.
 */
package com.jaldeza.delivery.deployer.steps;

import com.jaldeza.delivery.deployer.api.processing.annotations.Step;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepResult;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Step("TelmerexCommitStep")
public class TelmerexCommitStep extends TelmerexTransactionalExecutableStep {
  private static final Logger LOG = LoggerFactory.getLogger(TelmerexCommitStep.class);

  @Override
  public ExecutableStepResult process(ProcessingContext context, StepDataProvider stepDataProvider) throws ProcessingException {

    String executionId = context.getExecutionId();
    try {
      LOG.debug("Starting transaction for execution id {} in TelmerexCommitStep", executionId);
      startTransaction(executionId);
      LOG.debug("Committing transaction for execution id {} in TelmerexCommitStep", executionId);
      commitTransaction(executionId);
      LOG.debug("Removing TransactionLogs for execution id {}", executionId);
      // Runs only after a successful commit; on failure the "TransactionLog" entries stay in step
      // data.
      stepDataProvider.removeDataStartsWith(executionId, "TransactionLog");
      LOG.debug("TelmerexCommitStep completed for execution id {}", executionId);
      return null;
    } catch (Exception e) {
      LOG.error("Commit failed for execution id:" + executionId, e);
      handleFailure(executionId, e);
      throw e;
    }
  }
}
