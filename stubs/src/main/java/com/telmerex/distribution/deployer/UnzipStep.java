/* Stand-in for the maker's distribution library: the step that unzips a package into the Zip folder. */
package com.telmerex.distribution.deployer;

import com.telmerex.distribution.WorkStepItem;

import java.io.File;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class UnzipStep extends WorkStepItem {

    private String unzipFileLocation;

    public UnzipStep() {
    }

    public UnzipStep(File zipLocation) {
        this.unzipFileLocation = zipLocation.getPath();
    }

    public File getUnzipFileLocation() {
        return new File(unzipFileLocation);
    }
}
