/*
 * Prepares a deploy package for later steps: it parses the package type from the archive name,
 * unzips the archive into a "Zip" folder under the storage base path, moves the archive there, and
 * chooses which verbs to run. The verbs come from a static table keyed by package type,
 * transaction control type and a wait flag, and are returned as one ";"-separated string. The wait
 * flag starts from earlier step data and is cleared for a commit package once the
 * Telmerex-Process-Deploy pipeline has succeeded. Results are Action, Verbs and ZipLocation, plus
 * UnzipLocation for content packages, and the unzipped folder is removed if verb selection fails.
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
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Status;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;
import com.jaldeza.delivery.deployer.impl.model.step.BasicExecutableStepResult;
import com.jaldeza.delivery.deployer.impl.model.step.StringStepData;
import com.jaldeza.delivery.deployer.steps.util.TelmerexStepUtil;
import com.telmerex.deployer.model.DeployPackage;
import com.telmerex.transport.TransactionControlType;
import com.telmerex.transport.transportpackage.TransportPackage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unzip relevant zipFile
 */
@Step("TelmerexUnzipStep")
public class TelmerexUnzipStep implements ExecutableStep {
    private static final Logger LOG = LoggerFactory.getLogger(TelmerexUnzipStep.class);
    /**
     * Keys come from makeKey, and there are six entries; any other combination makes identifyVerbs
     * throw. Example: CONTENT with COMMIT and no wait maps to Process;PreCommit;Commit.
     */
    private static final Map<String, Set<String>> VERBS_MAP = new HashMap<>();

    static {
        // makeSet keeps insertion order, so the joined verb string lists the verbs in the order
        // given here.
        VERBS_MAP.put(makeKey(DeployPackage.DeployPackageType.CONTENT,
                TransactionControlType.COMMIT, false),
                makeSet("Process", "PreCommit", "Commit"));
        VERBS_MAP.put(makeKey(DeployPackage.DeployPackageType.CONTENT,
                TransactionControlType.WAIT, false),
                makeSet("Wait"));
        // PREPARE is mapped only with the wait flag set, so a PREPARE package outside wait is
        // rejected.
        VERBS_MAP.put(makeKey(DeployPackage.DeployPackageType.PREPARE,
                TransactionControlType.PREPARE, true),
                makeSet("Process", "PreCommit"));
        VERBS_MAP.put(makeKey(DeployPackage.DeployPackageType.COMMIT,
                TransactionControlType.COMMIT, false),
                makeSet("Commit"));
        VERBS_MAP.put(makeKey(DeployPackage.DeployPackageType.ROLLBACK,
                TransactionControlType.ROLLBACK, false),
                makeSet("Rollback"));
        // A COMMIT package still in wait reruns all three verbs; when the process pipeline has
        // succeeded the flag is cleared and the Commit-only entry is used instead.
        VERBS_MAP.put(makeKey(DeployPackage.DeployPackageType.COMMIT,
                TransactionControlType.COMMIT, true),
                makeSet("Process", "PreCommit", "Commit"));

    }

    @Override
    public void configure(Configuration configuration) throws ConfigurationException {
    }

    @Override
    public ExecutableStepResult process(ProcessingContext context, StepDataProvider provider) throws ProcessingException {

        BinaryStorage storage = provider.getBinaryStorage();
        // The name is used as a relative File to parse the type, and is resolved against the
        // storage base path in unzipAndMove.
        String zipFileName = TelmerexStepUtil.createPackageFileName(context);

        // Parsing the name first means an invalid name fails before any file is written.
        DeployPackage deployPackage = getDeployPackage(new File(zipFileName));
        Path unzipLocation = getUnzipDirectory(storage);

        Path unzippedFilePath = unzipAndMove(storage, zipFileName, unzipLocation);

        TransportPackage transportPackage = new TransportPackage(unzippedFilePath.toFile(), storage);
        String verbs;
        try {
            // On failure only the extracted folder is removed; the archive already moved into the
            // unzip directory is left there.
            verbs = identifyVerbs(context, provider, deployPackage, transportPackage);
        } catch (ProcessingException e) {
            cleanUnzipLocation(storage, unzippedFilePath);
            throw e;
        }

        Map<String, Object> stepDataMap = new HashMap<>();

        // UnzipLocation is published only for content packages, and TelmerexWaitStep requires it.
        if (deployPackage.isContent()) {
            stepDataMap.put("UnzipLocation", transportPackage.getLocation().toString());
        }
        stepDataMap.put("Action", getCommandAction(context.getExecutionId(), transportPackage, provider));
        stepDataMap.put("Verbs", verbs);
        // Points at the archive's new place, where unzipAndMove renamed it into the unzip
        // directory.
        stepDataMap.put("ZipLocation", unzipLocation.resolve(zipFileName).toString());

        return new BasicExecutableStepResult(stepDataMap);
    }

    private String getCommandAction(final String executionId, TransportPackage transportPackage, final StepDataProvider stepDataProvider) throws ProcessingException {
        // Processor instructions in the package take priority; otherwise the Action recorded
        // earlier for this execution is used.
        if (transportPackage.getProcessorInstructions() != null) {
            return transportPackage.getAction();
        } else {
            return stepDataProvider.findMandatorySingleStepData(executionId,
                    "Action", StringStepData.class).getValue();
        }
    }

    boolean isWaitPackageExists(ProcessingContext context, StepDataProvider provider) throws ProcessingException {
        // WaitLocation is written by TelmerexWaitStep. A missing value throws instead of returning
        // false.
        StringStepData waitLocation = provider.findMandatorySingleStepData(context.getExecutionId(), "WaitLocation", StringStepData.class);
        LOG.debug("Found Wait package location {} for execution Id {}", waitLocation.getValue(), context.getExecutionId());
        return provider.getBinaryStorage().contains(waitLocation.getValue());
    }

    /**
     * <pre>
     * Get filename without any postfix. e.g.,
     * input: PrepPkg_local_S20180523-160600-0750_C10-6037-66f5f9190000.zip
     * output: PrepPkg_local_S20180523-160600-0750_C10-6037-66f5f9190000
     * </pre>
     */
    String getBareFilename(final String completeFileName) {
        // Directories are stripped first, so the pattern applies only to the last path segment.
        // The group is greedy: "a.zip.zip" becomes "a.zip", and a mixed-case "Zip" suffix is not
        // matched, so the name is returned unchanged.
        String fileName = Paths.get(completeFileName).getFileName().toString();
        String fileNamePattern = "(?<bareFileName>.+)(\\.)(zip|ZIP)";
        Matcher matcher = Pattern.compile(fileNamePattern).matcher(fileName);
        if (matcher.matches()) {
            return matcher.group("bareFileName");
        }
        return fileName;
    }

    /**
     * Retrieve the directory location for unzipping the package.
     */
    Path getUnzipDirectory(BinaryStorage storage) {
        Path storageDirectory = Paths.get(storage.getBasePath());
        // Example: base path "/data" gives "/data/Zip".
        return storageDirectory.resolve("Zip");
    }

    Path unzipAndMove(BinaryStorage storage, final String zipFileName, final Path unzipLocation) throws ProcessingException {

        File zipFile = new File(zipFileName);
        // The extracted folder is expected under the bare file name, e.g. "Pkg.zip" unzips to
        // "<unzipLocation>/Pkg".
        Path unzippedFilePath = unzipLocation.resolve(this.getBareFilename(zipFileName));
        File completeFilePath = Paths.get(storage.getBasePath(), zipFileName).toFile();
        try {
            storage.unzip(completeFilePath, unzipLocation.toFile());

            File renamedPackage = new File(unzipLocation.toFile(), zipFileName);
            // The archive is moved next to its extracted folder. A failed rename removes that
            // folder before throwing, while an IOException from unzip is rethrown without cleanup.
            if (storage.renameTo(completeFilePath, renamedPackage)) {
                return unzippedFilePath;
            } else {
                cleanUnzipLocation(storage, unzippedFilePath);
                throw new ProcessingException("Couldn't rename. File:" + zipFile);
            }
        } catch (IOException e) {
            throw new ProcessingException("Couldn't unzip. File:" + zipFile, e);
        }
    }

    void cleanUnzipLocation(BinaryStorage storage, final Path unzippedFilePath) throws ProcessingException {
        try {
            storage.removeFolder(unzippedFilePath.toFile(), true);
        } catch (IOException e) {
            throw new ProcessingException("Couldn't remove unzipped file. Path" + unzippedFilePath, e);
        }
    }

    DeployPackage getDeployPackage(final File packageFile) throws ProcessingException {
        try {
            return new DeployPackage(packageFile);
        } catch (ParseException | IndexOutOfBoundsException e) {
            throw new ProcessingException("Invalid file name for package:" + packageFile, e);
        }
    }

    /**
     * Identifies the verbs to process for the package.
     *
     * @param context:          @{@link ProcessingContext}
     * @param provider:         @{@link StepDataProvider}
     * @param deployPackage     : @{@link DeployPackage}
     * @param transportPackage: @{@link TransportPackage}
     * @return Verbs separated by ;
     * @throws ProcessingException if the wait state is inconsistent or the package types are not supported
     */
    String identifyVerbs(ProcessingContext context, StepDataProvider provider, DeployPackage deployPackage,
                         TransportPackage transportPackage) throws ProcessingException {
        final String executionId = context.getExecutionId();
        TransactionControlType controlType = transportPackage.getTransactionControl();
        DeployPackage.DeployPackageType packageType = deployPackage.getType();
        StringJoiner sj = new StringJoiner(";");

        boolean isInWait = TelmerexStepUtil.isInWait(context, provider);
        if (isInWait) {
            // a commit package leaves the wait state once the process pipeline has succeeded
            LOG.debug("IsInWait was set to true for execution id:{}", executionId);
            // A wait flag with no matching wait package in storage throws rather than guessing
            // which verbs to run.
            if (!isWaitPackageExists(context, provider)) {
                throw new ProcessingException("Inconsistent WAIT state. ExecutionId:" + executionId);
            }

            if (deployPackage.getType().equals(DeployPackage.DeployPackageType.COMMIT)) {
                LOG.debug("Handling commit package for execution id:{},Checking if we already processed wait packages", executionId);

                ExecutionState executionState = provider.getCurrentExecutionState(executionId).orElseThrow(() -> new ProcessingException("Could not find execution state for id:" + executionId));
                // Only the first pipeline state with this id is checked.
                Optional<PipelineState> processPipeline = executionState.getPipelineStates().stream().filter(pipelineState -> "Telmerex-Process-Deploy".equals(pipelineState.getPipelineId())).findFirst();
                // Once the Telmerex-Process-Deploy pipeline has succeeded for this execution, the
                // commit package is treated as out of wait. This selects the Commit-only entry
                // instead of rerunning Process and PreCommit.
                if (processPipeline.isPresent() && processPipeline.get().getStatus().equals(Status.SUCCESS)) {
                    LOG.debug("Wait package was successfully processed for execution id:{}", executionId);
                    isInWait = false;
                }
            }
        }
        // Looks up the table with the possibly cleared flag. Example: COMMIT package, COMMIT
        // control, in wait, with the process pipeline in SUCCESS, so the flag becomes false and
        // the verb string is "Commit".
        Set<String> verbs = VERBS_MAP.get(makeKey(packageType, controlType, isInWait));

        if (null == verbs) {
            // Example: a CONTENT package with PREPARE control has no entry and ends here.
            throw new ProcessingException("Bad types. DeployPackageType:" + packageType + " TransactionControlType:" + controlType + " InWait:" + isInWait);
        }

        verbs.forEach(sj::add);
        return sj.toString();
    }

    static Set<String> makeSet(String ... verbs) {
        // A single verb gives an immutable singleton; several give a LinkedHashSet that keeps
        // order and drops duplicates.
        return verbs.length == 1 ? Collections.singleton(verbs[0]) :
                Arrays.asList(verbs).stream().collect(Collectors.toCollection(LinkedHashSet::new));
    }

    static String makeKey(DeployPackage.DeployPackageType packageType, TransactionControlType controlType, boolean isInWait) {
        final String WAIT = "WAIT";
        // Parts are joined with no separator, and the wait flag only appends the suffix, using
        // each enum's toString.
        StringBuilder keyBuilder = new StringBuilder(packageType.toString()).append(controlType.toString());
        return isInWait ? keyBuilder.append(WAIT).toString() : keyBuilder.toString();
    }
}
