package com.telmerex.deployer.model;

import com.telmerex.util.TCMURI;

import java.io.File;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Locale;

/**
 * A deployment package zip in a queue location, named {@code <file-safe transaction id>.<type>.zip}, for
 * example {@code tcm_0-5-66560.Content.zip}. The name alone is parsed; the file need not exist.
 */
public class DeployPackage implements Comparable<DeployPackage> {

    public enum DeployPackageType { CONTENT, PREPARE, COMMIT, ROLLBACK }

    /**
     * Oldest package first, then by type, then by file name.
     */
    private static final Comparator<DeployPackage> ORDER = Comparator
            .comparingLong((DeployPackage p) -> p.lastModified)
            .thenComparing(p -> p.type)
            .thenComparing(p -> p.packageLocation.getName());

    private final TCMURI transactionId;
    private final DeployPackageType type;
    private final long lastModified;
    private File packageLocation;

    public DeployPackage(File packageFile) throws ParseException {
        String name = packageFile.getName();
        if (!name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            throw new ParseException("Not a zip package: " + name, 0);
        }
        String bareName = name.substring(0, name.length() - 4);
        int dot = bareName.lastIndexOf('.');
        if (dot < 0) {
            throw new ParseException("No package type in: " + name, 0);
        }
        try {
            type = DeployPackageType.valueOf(bareName.substring(dot + 1).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new ParseException("Unknown package type in: " + name, dot + 1);
        }
        // The file-safe id has its ':' replaced by '_', so the first '_' is turned back.
        transactionId = new TCMURI(bareName.substring(0, dot).replaceFirst("_", ":"));
        packageLocation = packageFile;
        lastModified = packageFile.lastModified();
    }

    public TCMURI getTransactionId() {
        return transactionId;
    }

    public DeployPackageType getType() {
        return type;
    }

    public File getPackageLocation() {
        return packageLocation;
    }

    public void setPackageLocation(File packageLocation) {
        this.packageLocation = packageLocation;
    }

    public boolean isContent() {
        return type == DeployPackageType.CONTENT;
    }

    /**
     * @return true for Prepare, Commit and Rollback packages
     */
    public boolean isTransactionControl() {
        return type != DeployPackageType.CONTENT;
    }

    /**
     * @return true for Commit and Rollback packages, which end a transaction
     */
    public boolean isFinalStageTransactionControl() {
        return type == DeployPackageType.COMMIT || type == DeployPackageType.ROLLBACK;
    }

    @Override
    public int compareTo(DeployPackage other) {
        return ORDER.compare(this, other);
    }
}
