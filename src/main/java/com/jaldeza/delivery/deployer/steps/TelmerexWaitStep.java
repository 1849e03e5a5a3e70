/*
 * Moves an unzipped content package folder, found through the UnzipLocation step data, to a
 * sibling folder named with a "." plus WAIT suffix. It then publishes that new path as
 * WaitLocation together with InWait set to true. On failure, a retry of the current pipeline and
 * step is offered only when the first recorded exception's original cause is exactly
 * AccessDeniedException. Any other first exception, and an empty list, give no retry.
 */
package com.jaldeza.delivery.deployer.steps;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.processing.annotations.Step;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStep;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepResult;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.RetryPoint;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;
import com.jaldeza.delivery.deployer.impl.model.step.BasicExecutableStepResult;
import com.jaldeza.delivery.deployer.impl.model.step.StepRetryPoint;
import com.jaldeza.delivery.deployer.impl.model.step.StringStepData;
import com.jaldeza.delivery.deployer.steps.util.TelmerexStepUtil;
import com.telmerex.transport.TransactionControlType;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Moves the unzipped package to its wait location.
 */
@Component
@Step("TelmerexWaitStep")
public class TelmerexWaitStep implements ExecutableStep {

    private static final Logger LOG = LoggerFactory.getLogger(TelmerexWaitStep.class);

    @Override
    public Optional<RetryPoint> retryPoint(ProcessingContext currentContext) {
        // Only the first recorded exception is inspected; later ones never affect the result.
        return currentContext.getProcessingExceptions().stream()
                .findFirst().flatMap(
                        t -> {
                            Throwable rootCause = TelmerexStepUtil.findOriginalCause(t);
                            // A null root cause is treated the same as any other cause, so no
                            // retry is offered.
                            if (null != rootCause) {
                                if (rootCause.getClass().equals(AccessDeniedException.class)) {
                                    // Uses exact class equality, so subclasses of
                                    // AccessDeniedException do not trigger a retry.
                                    return Optional.of(new StepRetryPoint(currentContext.currentPipeline().get().getId(),
                                            currentContext.currentStep().get().getId()));
                                }
                            }
                            return Optional.empty();
                        }
                );
    }

    @Override
    public void configure(Configuration configuration) throws ConfigurationException {

    }

    @Override
    public ExecutableStepResult process(ProcessingContext processingContext, StepDataProvider stepDataProvider) throws ProcessingException {

        // This needs the UnzipLocation that TelmerexUnzipStep stores only for content packages, and
        // it throws if that value is absent.
        Path unzippedPackagePath = loadPackageLocation(processingContext, stepDataProvider);
        // Example: "/base/Zip/Pkg" becomes "/base/Zip/Pkg.WAIT".
        Path waitPackagePath = constructWaitPackageLocation(unzippedPackagePath);
        try {
            LOG.debug("Renaming package from '{}' to '{}'", unzippedPackagePath, waitPackagePath);
            stepDataProvider.getBinaryStorage().move(unzippedPackagePath, waitPackagePath);
        } catch (IOException e) {
            // Each literal quote is doubled because MessageFormat treats a single quote as an
            // escape character.
            throw new ProcessingException(MessageFormat.format("Renaming package from ''{0}'' to ''{1}'' failed", unzippedPackagePath, waitPackagePath), e);
        }

        // Sized for the two entries put below.
        Map<String, Object> stepDataResults = new HashMap<>(2);
        stepDataResults.put("WaitLocation", waitPackagePath.toString());
        // InWait and WaitLocation are read back by TelmerexUnzipStep to pick the wait-dependent
        // verbs and to check that the wait package still exists.
        stepDataResults.put("InWait", true);
        return new BasicExecutableStepResult(stepDataResults);
    }

    private Path loadPackageLocation(ProcessingContext processingContext, StepDataProvider stepDataProvider) throws ProcessingException {
        StringStepData unzipLocation = stepDataProvider.findMandatorySingleStepData(processingContext.getExecutionId(), "UnzipLocation", StringStepData.class);
        return Paths.get(unzipLocation.getValue());
    }

    private String getWaitPackageName(Path packageLocation) {
        // name() gives the constant's declared name, so the suffix is independent of any toString
        // override.
        return packageLocation.getFileName().toString() + '.' + TransactionControlType.WAIT.name();
    }

    private Path constructWaitPackageLocation(Path packageLocation) {
        final String waitPackageName = getWaitPackageName(packageLocation);
        // The new name is placed in the same parent directory, so the move acts as a rename within
        // one folder.
        return Paths.get(packageLocation.getParent().toString(), waitPackageName);
    }

}
