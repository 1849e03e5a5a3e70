/* Stand-in for the maker's distribution library: the commit step of a deployer transaction. */
package com.telmerex.distribution.deployer;

import java.io.File;

public class FinalizeStep extends UnzipStep {

    public FinalizeStep() {
    }

    public FinalizeStep(File zipLocation) {
        super(zipLocation);
    }
}
