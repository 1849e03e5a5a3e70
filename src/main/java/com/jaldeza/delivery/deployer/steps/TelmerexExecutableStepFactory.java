/*
 * Builds pipeline steps backed by legacy Telmerex modules. At startup init walks every pipeline in
 * the legacy configuration. For each step whose Factory attribute names this class and that has an
 * Id, it records the step configuration by id and feeds it to the ModuleFactory singleton. It also
 * links the step to its pipeline and to one Processor per pipeline built from the pipeline's
 * Action. create then looks a step up in these maps, makes a TelmerexDeployerStepAdapter with the
 * selected binary storage, and configures it with the cached step configuration and the pipeline's
 * shared Processor.
 */
package com.jaldeza.delivery.deployer.steps;

import com.jaldeza.delivery.deployer.api.binarystorage.StorageSelector;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStep;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepFactory;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Step;
import com.jaldeza.delivery.deployer.configuration.DeployerConfigurationLoader;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.ModuleFactory;
import com.telmerex.deployer.Processor;
import com.telmerex.deployer.TransactionStorageInitializer;
import com.telmerex.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TelmerexExecutableStepFactory implements ExecutableStepFactory {
  private static final Logger LOG = LoggerFactory.getLogger(TelmerexExecutableStepFactory.class);

  private static final String PIPELINES_ELEMENT = "Pipelines";
  private static final String STEPS_ELEMENT = "Steps";
  private static final String ID = "Id";
  private static final String FACTORY = "Factory";
  private static final String ACTION = "Action";

  @Autowired
  private TransactionStorageInitializer storageInitializer;

  @Autowired
  private StorageSelector storageSelector;

  @Autowired
  private DeployerConfigurationLoader configurationLoader;

  /**
   * Caching the legacy configuration for each of the step
   */
  private Map<String, Configuration> legacyStepConfigurationMap;
  /**
   * One Processor per pipeline id, shared by every adapter of that pipeline; each configured
   * adapter adds its module to it.
   */
  private Map<String, Processor> legacyProcessorMap;
  /**
   * Step id to pipeline id; putIfAbsent keeps the first pipeline seen for a step id.
   */
  private Map<String, String> legacyStepPipelineMap;

  @PostConstruct
  public void init() {
    legacyStepConfigurationMap = new HashMap<>();
    legacyProcessorMap = new HashMap<>();
    legacyStepPipelineMap = new HashMap<>();
    LOG.debug("Initializing Legacy step configuration Map");
    // Must run before create, which reads the maps filled here.
    processPipelineConfiguration(configurationLoader.getLegacyConfiguration());
  }

  private void processPipelineConfiguration(Configuration configuration) {
    configuration.getChild(PIPELINES_ELEMENT).getChildren().forEach(this::registerLegacyPipelineConfiguration);
  }

  public void registerLegacyPipelineConfiguration(Configuration telmerexProcessPipeLine) {
    LOG.debug("Creating Legacy configuration map for Steps of pipeline {}", telmerexProcessPipeLine);
    String pipelineId = getConfigurationId(telmerexProcessPipeLine);
    String action = getConfigurationAttribute(telmerexProcessPipeLine, ACTION, true);
    String className = this.getClass().getCanonicalName();
    telmerexProcessPipeLine.getChild(STEPS_ELEMENT).getChildren().stream()
            .filter(e -> className.equals(getConfigurationFactory(e)))
            .filter(e -> Objects.nonNull(getConfigurationId(e)))
            .forEach(e -> processLegacyStepConfiguration(e, pipelineId, action));
  }

  private void processLegacyStepConfiguration(Configuration stepConfiguration, String pipelineId, String action) {
    String id = getConfigurationId(stepConfiguration);
    // A later step with the same id replaces this configuration, while the pipeline and processor
    // maps keep their first entries.
    legacyStepConfigurationMap.put(id, stepConfiguration);
    try {
      // A ModuleFactory configuration error is only logged, and the step stays registered.
      ModuleFactory.getInstance().configure(stepConfiguration);
    } catch (ConfigurationException e) {
      LOG.error("Couldn't configure ModuleFactory. PipelineId:" + pipelineId);
    }
    // Steps without a pipeline id or action are still cached, but create then passes a null
    // processor to the adapter.
    if (pipelineId == null || action == null) {
      return;
    }
    legacyStepPipelineMap.putIfAbsent(id, pipelineId);
    legacyProcessorMap.putIfAbsent(pipelineId, new Processor(action));

  }

  private String getConfigurationFactory(Configuration configuration) {
    return getConfigurationAttribute(configuration, FACTORY, false);
  }

  private String getConfigurationId(Configuration configuration) {
    return getConfigurationAttribute(configuration, ID, true);
  }

  /**
   * Missing attributes come back as null instead of an exception; warnIfMissing only controls
   * whether that is logged.
   */
  private String getConfigurationAttribute(Configuration configuration, String attribute, boolean warnIfMissing) {
    try {
      return configuration.getAttribute(attribute);
    } catch (ConfigurationException e) {
      if (warnIfMissing) {
        LOG.warn("Couldn't fetch attribute for configuration:" + configuration, e);
      }
      return null;
    }
  }

  @Override
  public Optional<ExecutableStep> create(Step step) throws com.jaldeza.delivery.configuration.ConfigurationException {
    Objects.requireNonNull(step);
    // Only steps registered at init or through registerLegacyPipelineConfiguration can be created.
    if (!legacyStepConfigurationMap.containsKey(step.getId())) {
      throw new com.jaldeza.delivery.configuration.ConfigurationException("Could not find legacy configuration for step " + step.getId());
    }
    TelmerexDeployerStepAdapter adapter = new TelmerexDeployerStepAdapter(storageInitializer, storageSelector.getBinaryStorage());
    final String stepId = step.getId();
    final String pipelineId = legacyStepPipelineMap.get(stepId);
    final Processor processor = pipelineId != null ? legacyProcessorMap.get(pipelineId) : null;
    processConfiguration(adapter, stepId, processor);
    LOG.info("Initialized executable step {} using {} factory", step.getId(), this.getClass().getSimpleName());
    return Optional.of(adapter);
  }

  private void processConfiguration(TelmerexDeployerStepAdapter adapter, String stepId, Processor processor) throws com.jaldeza.delivery.configuration.ConfigurationException {
    String classProperty = null;
    try {
      classProperty = legacyStepConfigurationMap.get(stepId).getChild("Module").getAttribute("Class");
    } catch (ConfigurationException e) {
      LOG.error("It was unable to find class property. Skipping");
    }
    // An empty or unreadable Module Class attribute triggers a rebuild of the step configuration
    // map from the loader. Only that map is replaced, so the pipeline and processor maps keep
    // their entries, and putIfAbsent leaves them unchanged.
    if (StringUtils.isEmpty(classProperty)) {
      LOG.debug("Class property was not properly initialized. Reloading the configuration map");
      legacyStepConfigurationMap = new HashMap<>();
      processPipelineConfiguration(configurationLoader.getLegacyConfiguration());
    }
    // After a reload that no longer lists the step, get returns null and the adapter's
    // requireNonNull throws NullPointerException.
    adapter.configure(legacyStepConfigurationMap.get(stepId), processor);
  }
}
