/* Stand-in for the maker's distribution library: a deployer transaction and its steps, saved as the state file. */
package com.telmerex.distribution.deployer;

import com.telmerex.distribution.WorkStepItem;
import com.telmerex.util.JAXBUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The transaction observes its own flags and those of its steps: every notifying change rewrites the state
 * file (atomically, as the queue poller reads it from another thread).
 */
@XmlRootElement(name = "DeployerTransaction")
@XmlAccessorType(XmlAccessType.FIELD)
public class DeployerTransaction extends WorkStepItem {

    private static final Logger LOG = LoggerFactory.getLogger(DeployerTransaction.class);

    private String transactionId;
    private String processorId;
    private String stateFile;
    @XmlElements({
            @XmlElement(name = "UnzipStep", type = UnzipStep.class),
            @XmlElement(name = "ProcessingStep", type = ProcessingStep.class),
            @XmlElement(name = "PreFinalizeStep", type = PreFinalizeStep.class),
            @XmlElement(name = "FinalizeStep", type = FinalizeStep.class)})
    private List<WorkStepItem> workSteps = new ArrayList<>();

    public DeployerTransaction() {
        setObserver(this::save);
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setProcessorId(String processorId) {
        this.processorId = processorId;
    }

    public File getStateFile() {
        return new File(stateFile);
    }

    public void setStateFile(File stateFile) {
        this.stateFile = stateFile.getPath();
    }

    public void addWorkStep(WorkStepItem step) {
        step.setObserver(this::save);
        workSteps.add(step);
    }

    /** Observers are not persisted; called after loading. */
    public void populateObservers() {
        for (WorkStepItem step : workSteps) {
            step.setObserver(this::save);
        }
    }

    public List<WorkStepItem> getWorkSteps() {
        return workSteps;
    }

    public UnzipStep getPrepareStep() {
        return getStep(UnzipStep.class);
    }

    public ProcessingStep getProcessStep() {
        return getStep(ProcessingStep.class);
    }

    public PreFinalizeStep getPreFinalizeStep() {
        return getStep(PreFinalizeStep.class);
    }

    public FinalizeStep getFinalizeStep() {
        return getStep(FinalizeStep.class);
    }

    public void startStep(WorkStepItem step) {
        step.start(true);
    }

    /** By exact class: PreFinalizeStep and FinalizeStep are UnzipSteps too. */
    private <T extends WorkStepItem> T getStep(Class<T> type) {
        for (WorkStepItem step : workSteps) {
            if (step.getClass() == type) {
                return type.cast(step);
            }
        }
        return null;
    }

    private synchronized void save() {
        try {
            JAXBUtil.marshalToFile(this, getStateFile());
        } catch (JAXBException | IOException e) {
            LOG.error("Unable to save the state of transaction {} to {}", transactionId, stateFile, e);
        }
    }
}
