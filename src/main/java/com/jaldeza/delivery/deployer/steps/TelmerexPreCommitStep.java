/*
 * Runs the prepared work of a Telmerex transaction before commit. readTransactionLog merges every
 * "TransactionLog" step data entry of the execution into one log. It keeps the first entry's log
 * and transaction id and appends the workers of the other entries in list order. process binds
 * that log to the thread, starts the transaction under its id, and runs each worker with the
 * binary storage's file reader and writer. The first failing worker triggers handleFailure and
 * stops the loop, and the thread binding is cleared on every exit.
 */
package com.jaldeza.delivery.deployer.steps;

import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.deployer.api.processing.annotations.Step;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepResult;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;
import com.jaldeza.delivery.deployer.api.processing.pipeline.data.StepData;
import com.jaldeza.delivery.deployer.impl.model.step.BlobStepData;
import com.telmerex.broker.StorageException;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.services.LocalThreadTransaction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Step("TelmerexPreCommitStep")
public class TelmerexPreCommitStep extends TelmerexTransactionalExecutableStep {
  private static final Logger LOG = LoggerFactory.getLogger(TelmerexPreCommitStep.class);

  @Override
  public ExecutableStepResult process(ProcessingContext context, StepDataProvider provider) throws ProcessingException {
    BinaryStorage storage = provider.getBinaryStorage();
    String executionId = context.getExecutionId();
    // Called outside the try, so a lookup or deserialization error leaves the method without
    // binding a log or calling handleFailure.
    TransactionLog transactionLog  = readTransactionLog(executionId, provider);
    LOG.debug("Retrieved transaction log. ExecutionId:{}", executionId);
    try {
      LocalThreadTransaction.set(transactionLog);
      String transactionId = transactionLog.getTransactionId();
      startTransaction(transactionId);
      // Iterates a copy, so workers that change the log's worker list during doWork do not disturb
      // the loop.
      List<TransactionLogItemWorker> workers = new ArrayList<>(transactionLog.getTransactionWorkers());
      for (TransactionLogItemWorker worker : workers) {
        try {
          LOG.debug("Executing worker. ExecutionId:{}, Class:{}", executionId, worker.getClass().getName());
          worker.setContentReader(storage.fileReader());
          worker.setContentWriter(storage.fileWriter());
          worker.doWork();
        }catch (com.telmerex.deployer.ProcessingException|StorageException e){
          handleFailure(transactionId, e);
          // Legacy processing and storage errors are wrapped with the worker class and transaction
          // id; other exceptions are rethrown here and wrapped by the outer catch.
          throw new ProcessingException("Failed to execute transaction worker. Worker:" + worker.getClass().getName() +
                  " TransactionId:" + transactionId, e);
        }catch (Exception e){
          handleFailure(transactionId, e);
          throw e;
        }
      }
    }catch (ProcessingException e){
      // Keeps already-wrapped errors as they are instead of wrapping them a second time.
      throw e;
    }catch (Exception e) {
      throw new ProcessingException("Unable to prepare transaction: " + executionId, e);
    } finally {
      LocalThreadTransaction.set(null);
    }
    return null;
  }

  TransactionLog readTransactionLog(String executionId, StepDataProvider provider) throws ProcessingException {
    List<StepData> txLogStepData = provider.findMandatoryStepDataStartsWith(executionId, "TransactionLog");
    // Every entry must be a BlobStepData, since each is cast and read as a serialized object
    // stream.
    if (txLogStepData.stream().anyMatch(stepData -> !BlobStepData.class.isInstance(stepData))) {
      throw new ProcessingException("Expected only BlobStepData step types for transaction logs");
    }
    TransactionLog result = deserializeTransactionLog((BlobStepData) txLogStepData.get(0));
    List<TransactionLogItemWorker> workers = new ArrayList<>();
    workers.addAll(result.getTransactionWorkers());
    // e.g. three entries holding 2, 1 and 3 workers yield one log with the first entry's
    // transaction id and 6 workers in that order.
    for (int i = 1; i < txLogStepData.size(); i++) {
      TransactionLog stepTransactionLog = deserializeTransactionLog((BlobStepData) txLogStepData.get(i));
      stepTransactionLog.getTransactionWorkers().forEach(workers::add);
    }
    result.setTransactionWorkers(workers);
    return result;
  }

  private TransactionLog deserializeTransactionLog(BlobStepData transactionLogStepData) throws ProcessingException {
    LOG.trace("De-serializing transaction log for key = {}", transactionLogStepData.getKey());
    try (ObjectInputStream ois = new ObjectInputStream(transactionLogStepData.getValue())) {
      return (TransactionLog) ois.readObject();
    } catch (IOException | ClassNotFoundException e) {
      // Only the key is reported; the underlying I/O or class error is not attached as cause.
      throw new ProcessingException("Couldn't deserialize TransactionLog with key = " + transactionLogStepData.getKey());
    }
  }

}
