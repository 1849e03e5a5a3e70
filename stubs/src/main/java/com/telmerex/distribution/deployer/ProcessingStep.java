/* Stand-in for the maker's distribution library: the processing step, which may park the transaction. */
package com.telmerex.distribution.deployer;

import com.telmerex.distribution.WorkStepItem;

import java.io.File;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ProcessingStep extends WorkStepItem {

    private String transactionLogFile;
    private boolean waitForCommit;

    public ProcessingStep() {
    }

    public ProcessingStep(File transLogFile) {
        this.transactionLogFile = transLogFile.getPath();
    }

    public boolean isWaitForCommit() {
        return waitForCommit;
    }

    /** Saved at once: another thread reads it from the state file to release the Prepare/Commit package. */
    public void setWaitForCommit(boolean waitForCommit) {
        this.waitForCommit = waitForCommit;
        changed(true);
    }
}
