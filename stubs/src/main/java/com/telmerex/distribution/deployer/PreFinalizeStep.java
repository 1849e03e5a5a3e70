/* Stand-in for the maker's distribution library: the pre-commit step of a deployer transaction. */
package com.telmerex.distribution.deployer;

import java.io.File;

public class PreFinalizeStep extends UnzipStep {

    public PreFinalizeStep() {
    }

    public PreFinalizeStep(File zipLocation) {
        super(zipLocation);
    }
}
