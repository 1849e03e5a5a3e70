/*
 * Tidies storage after a Telmerex execution. process first looks up the execution state, then
 * deletes or archives the original zip package. When a commit or rollback pipeline took part in
 * the execution, it also removes the unzipped package folders and the transaction log folder. Each
 * helper catches and logs its own I/O and processing errors, so a failure in the zip handling does
 * not stop the folder cleanup, and neither failure stops the pipeline. The step keeps no state
 * apart from the injected workers configuration and storage initializer, and configure does
 * nothing.
 */
package com.jaldeza.delivery.deployer.steps;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.deployer.api.processing.annotations.Step;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStep;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepResult;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutionState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Status;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;
import com.jaldeza.delivery.deployer.configuration.WorkersConfigurationHolder;
import com.jaldeza.delivery.deployer.impl.model.step.StringStepData;
import com.telmerex.deployer.TransactionStorageInitializer;
import com.telmerex.util.URIUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Step("TelmerexCleanupStep")
public class TelmerexCleanupStep implements ExecutableStep {
  private static final Logger LOG = LoggerFactory.getLogger(TelmerexCleanupStep.class);

  @Autowired
  private WorkersConfigurationHolder workersConfigurationHolder;

  @Autowired
  private TransactionStorageInitializer storageInitializer;

  /**
   * Pipeline ids whose presence in the execution state marks the last stage, after which unzipped
   * content and transaction logs are removed.
   */
  private static final List<String> FINAL_STAGE_PIPELINES =
      Arrays.asList("Telmerex-Commit-TX", "Telmerex-Rollback-TX");

  @Override
  public void configure(Configuration configuration) throws ConfigurationException {
  }

  @Override
  public ExecutableStepResult process(ProcessingContext context, StepDataProvider stepDataProvider) throws ProcessingException {
    String executionId = context.getExecutionId();
    Optional<ExecutionState> executionState = stepDataProvider.getCurrentExecutionState(executionId);
    // Without a state neither helper can decide what to do, so the step logs and returns without
    // touching storage; null is returned on both paths, so the step yields no result data.
    if (!executionState.isPresent()) {
      LOG.error("Cleanup failed for execution id:{} as the execution state could not be found", executionId);
      return null;
    }
    // Zip handling runs on every execution that has a state, while the folder cleanup below is
    // gated on the final stage.
    cleanupOrMoveProcessedZipPackages(executionId, stepDataProvider, executionState.get());
    cleanupPackages(context, stepDataProvider, executionState.get());
    return null;
  }

  private void cleanupPackages(ProcessingContext context, StepDataProvider stepDataProvider, ExecutionState state) {
    try {
      // True when any pipeline state of the execution carries one of the final-stage ids; for
      // earlier stages both folders stay in place.
      boolean isFinalStage = state.getPipelineStates().stream()
              .anyMatch(pipelineState -> FINAL_STAGE_PIPELINES.contains(pipelineState.getPipelineId()));
      if (isFinalStage) {
        cleanupUnzipFolder(context, stepDataProvider);
        cleanupTransactionFolder(context, stepDataProvider);
      }
    } catch (IOException e) {
      LOG.error("Cleanup of unzipped packages failed due to error :", e);
    }
  }

  private void cleanupUnzipFolder(ProcessingContext context, StepDataProvider stepDataProvider) throws IOException {
    BinaryStorage binaryStorage = stepDataProvider.getBinaryStorage();
    // Prefix match on the file-safe execution id: every folder under "Zip" whose name starts with
    // that id is removed, whatever follows the id.
    Set<String> foldersToDelete = binaryStorage.listFolder("Zip").stream()
            .filter(f -> f.startsWith(URIUtils.createFileSafeName(context.getExecutionId())))
            .collect(Collectors.toSet());
    for (String folderToDelete : foldersToDelete) {
      // listFolder yields names that are matched against the id prefix, so the full path is
      // rebuilt from the storage base path and "Zip" before removal.
      binaryStorage.removeFolder(new File(Paths.get(
              binaryStorage.getBasePath(), "Zip", folderToDelete).toUri()), false);
    }
  }

  private void cleanupTransactionFolder(ProcessingContext context, StepDataProvider stepDataProvider) throws IOException {
    BinaryStorage binaryStorage = stepDataProvider.getBinaryStorage();
    Path transactionLogPath = Paths.get(binaryStorage.getBasePath())
            .resolve("Transaction")
            .resolve(URIUtils.createFileSafeName(context.getExecutionId()));
    LOG.debug("Cleaning up transaction log folder: {}", transactionLogPath);
    File transactionLogLocation = new File(transactionLogPath.toUri());
    binaryStorage.removeFolder(transactionLogLocation, false);
  }

  private void cleanupOrMoveProcessedZipPackages(String executionId, StepDataProvider stepDataProvider, ExecutionState state) {
    try {
      BinaryStorage binaryStorage = stepDataProvider.getBinaryStorage();
      // The zip path is read from the "ZipLocation" step data stored for this execution; when it
      // is absent only a warning is logged.
      Optional<StringStepData> zipLocation = stepDataProvider.findSingleStepData(executionId, "ZipLocation", StringStepData.class);
      if (zipLocation.isPresent()) {
        Path location = Paths.get(zipLocation.get().getValue());
        // With cleanup enabled the package is deleted outright; otherwise it is kept and filed by
        // outcome.
        if (workersConfigurationHolder.isCleanup()) {
          LOG.debug("Removing package {} of execution:{}.", location, executionId);
          binaryStorage.delete(location.toString());
        } else { // do not clean up, move to Success or Failed Directory
          // A single FAILED pipeline state is enough to file the package under Failed.
          boolean hasFailedPipeline = state.getPipelineStates().stream()
                  .anyMatch(pipelineState -> Status.FAILED.equals(pipelineState.getStatus()));
          Path moveLocation = storageInitializer.getStorageDirectory()
                  .resolve(hasFailedPipeline ?
                          "Failed" :
                          "Success");
          LOG.debug("Processed packages of execution id:{} will be moved to {}", executionId, moveLocation);
          // Creates the target directory first so the move has an existing parent; e.g.
          // /in/pkg.zip with no failed pipeline ends up at <storage dir>/Success/pkg.zip, keeping
          // its file name.
          binaryStorage.createDirectories(moveLocation);
          binaryStorage.move(location, moveLocation.resolve(location.getFileName()));
        }
      } else {
        LOG.warn("Could not locate original zip location for execution id {}", executionId);
      }
    } catch (ProcessingException | IOException e) {
      LOG.error("Cleanup of original zipped packages failed due to error :", e);
    }
  }
}
