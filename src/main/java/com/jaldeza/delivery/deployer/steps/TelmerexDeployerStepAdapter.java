/*
 * Wraps a legacy Telmerex module as a pipeline step. The two-argument configure builds the module
 * from the "Module" child of the legacy configuration and must run before process, which would
 * otherwise dereference a null module. process binds a fresh TransactionLog to the current thread
 * and lets the module work on the unzipped transport package. It then returns the log, prepared
 * for serialization, as step data under a key derived from the step id, and the thread binding is
 * cleared on every exit.
 */
package com.jaldeza.delivery.deployer.steps;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStep;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepResult;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Step;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;
import com.jaldeza.delivery.deployer.api.processing.pipeline.data.StepDataKeyUtil;
import com.jaldeza.delivery.deployer.impl.model.step.BasicExecutableStepResult;
import com.jaldeza.delivery.deployer.steps.util.TelmerexStepUtil;
import com.telmerex.deployer.Module;
import com.telmerex.deployer.ModuleFactory;
import com.telmerex.deployer.Processor;
import com.telmerex.deployer.TransactionStorageInitializer;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.transport.transportpackage.TransportPackage;

import java.io.File;
import java.util.Collections;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelmerexDeployerStepAdapter implements ExecutableStep {
  private static final Logger LOG = LoggerFactory.getLogger(TelmerexDeployerStepAdapter.class);
  private static final String PROPERTY_NAME_MODULE = "Module";

  /**
   * Set by the legacy configure; stays null until then.
   */
  private Module module;

  private TransactionStorageInitializer storageInitializer;
  private BinaryStorage binaryStorage;

  public TelmerexDeployerStepAdapter(TransactionStorageInitializer storageInitializer, BinaryStorage binaryStorage) {
    this.storageInitializer = storageInitializer;
    this.binaryStorage = binaryStorage;
  }

  @Override
  public void configure(Configuration config) throws ConfigurationException {
    // nothing to do here
  }

  public void configure(com.telmerex.configuration.Configuration legacyConfiguration, Processor processor) throws ConfigurationException {
    Objects.requireNonNull(legacyConfiguration);
    com.telmerex.configuration.Configuration moduleConfig = legacyConfiguration.getChild(PROPERTY_NAME_MODULE);
    LOG.debug("Create module based on configuration: " + moduleConfig);
    try {
      module = ModuleFactory.getInstance().createModule(moduleConfig, processor);
      // A null processor is accepted, in which case the module is not added to any processor.
      if (processor != null) {
        processor.addModule(module);
      }
    } catch (com.telmerex.configuration.ConfigurationException e) {
      // Legacy configuration errors are rewrapped into the pipeline's ConfigurationException so
      // callers see one exception type.
      throw new ConfigurationException(e);
    }
  }

  @Override
  public ExecutableStepResult process(ProcessingContext context, StepDataProvider stepDataProvider) throws ProcessingException {
    Objects.requireNonNull(context, "Processing Context should be present.");
    Objects.requireNonNull(stepDataProvider, "StepDataProvider should be present.");
    String executionId = context.getExecutionId();
    // Throws NoSuchElementException if the context has no current step.
    String stepId = context.currentStep().get().getId();
    File transactionLogLocation = storageInitializer.getTransactionLogDirectory().toFile();
    try{
      LOG.debug("Creating new transaction log for execution id: {} and step id: {}", executionId, stepId);
      TransactionLog transactionLog = new TransactionLog(executionId, transactionLogLocation);
      // The module records its work through LocalThreadTransaction rather than a parameter, so the
      // log must be bound before module.process runs.
      LocalThreadTransaction.set(transactionLog);
      File location = TelmerexStepUtil.getPackageUnzipLocation(context, stepDataProvider);
      TransportPackage transportPackage = new TransportPackage(location, binaryStorage);
      module.process(transportPackage);
      // Re-read from the thread binding instead of reusing the local, so a log replaced during
      // processing is the one returned.
      transactionLog = LocalThreadTransaction.get();
      transactionLog.prepareForSerialization(transactionLogLocation);
      return new BasicExecutableStepResult(Collections.singletonMap(StepDataKeyUtil.createTransactionLocationKeyForStep(stepId),
              transactionLog));
    } catch (com.telmerex.deployer.ProcessingException e) {
      // Only the message and the legacy exception's cause are carried over into the pipeline
      // exception.
      throw new ProcessingException(e.getMessage(), e.getCause());
    } finally {
      // Clears the binding even on failure so a reused thread does not carry this execution's log
      // into the next step.
      LocalThreadTransaction.set(null);
    }
  }

  public Module getModule() {
    return module;
  }
}
