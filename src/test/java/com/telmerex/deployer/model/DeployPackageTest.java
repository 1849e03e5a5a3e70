/*
 * Checks how a deploy package reads a queued file's name and how packages sort. A name such as
 * tcm_0-5-66560.Prepare.zip gives the transaction id, with the underscore read as the URI's colon,
 * and the package type. Names that break this pattern throw ParseException. In a list of packages,
 * an older modification time comes first.
 */
package com.telmerex.deployer.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.deployer.model.DeployPackage.DeployPackageType;
import com.telmerex.util.TCMURI;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DeployPackageTest {

    @Test
    void parsesFileName() throws Exception {
        // The queue folder and file are never created, yet the constructor succeeds, so here it
        // works from the name alone.
        File file = new File("queue", "tcm_0-5-66560.Prepare.zip");

        DeployPackage pkg = new DeployPackage(file);

        assertEquals(new TCMURI("tcm:0-5-66560"), pkg.getTransactionId());
        assertEquals(DeployPackageType.PREPARE, pkg.getType());
        // A Prepare package counts as transaction control but not as final-stage control.
        assertTrue(pkg.isTransactionControl());
        assertFalse(pkg.isFinalStageTransactionControl());
        assertEquals(file, pkg.getPackageLocation());
    }

    /**
     * Each name breaks the pattern differently: no .zip suffix, no type part, Abort as the type,
     * and a hyphen instead of the underscore after tcm.
     */
    @ParameterizedTest
    @ValueSource(strings = {"tcm_0-5-66560.Content", "tcm_0-5-66560.zip", "tcm_0-5-66560.Abort.zip", "tcm-0-5-66560.Commit.zip"})
    void rejectsMalformedName(String name) {
        assertThrows(ParseException.class, () -> new DeployPackage(new File(name)));
    }

    @Test
    void sortsOldestFirstThenByType(@TempDir Path dir) throws Exception {
        File rollback = dir.resolve("tcm_0-9-66560.Rollback.zip").toFile();
        File commit = dir.resolve("tcm_0-8-66560.Commit.zip").toFile();
        File content = dir.resolve("tcm_0-7-66560.Content.zip").toFile();
        for (File file : Arrays.asList(rollback, commit, content)) {
            Files.createFile(file.toPath());
            // All three files first share one time, so only the content file differs once it is
            // moved later below.
            file.setLastModified(1_000_000_000_000L);
        }
        content.setLastModified(2_000_000_000_000L);
        List<DeployPackage> packages = new ArrayList<>();
        // The files are added in an order other than the expected one, so the sort has to reorder
        // them.
        for (File file : Arrays.asList(content, rollback, commit)) {
            packages.add(new DeployPackage(file));
        }

        Collections.sort(packages);

        // Content is newest and goes last; commit and rollback share a time, and commit comes
        // before rollback.
        assertEquals(Arrays.asList(commit, rollback, content),
                Arrays.asList(packages.get(0).getPackageLocation(), packages.get(1).getPackageLocation(), packages.get(2).getPackageLocation()));
    }
}
