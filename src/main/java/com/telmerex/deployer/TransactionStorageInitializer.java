/*
 * Resolves storage paths at startup from the selected binary storage and creates its "Transaction"
 * and "Zip" subdirectories. configure runs once after injection, and the getters return null until
 * it has. The lazy selector is resolved only when configure first calls it.
 */
package com.telmerex.deployer;

import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.deployer.api.binarystorage.StorageSelector;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class TransactionStorageInitializer {
    @Lazy
    @Autowired
    private StorageSelector storageSelector;
    private Path storageDirectory;
    private Path transactionLogDirectory;

    public Path getStorageDirectory() {
        return storageDirectory;
    }

    public Path getTransactionLogDirectory() {
        return transactionLogDirectory;
    }


    @PostConstruct
    protected void configure() throws ConfigurationException {
        BinaryStorage binaryStorage = storageSelector.getBinaryStorage();
        // For example, a base path of /data gives /data/Transaction and /data/Zip.
        storageDirectory = Paths.get(binaryStorage.getBasePath());
        transactionLogDirectory = storageDirectory.resolve( "Transaction");
        Path zipDirectory = storageDirectory.resolve("Zip");
        try {
            binaryStorage.createDirectories(transactionLogDirectory, zipDirectory);
        } catch (IOException e) {
            // Throwing here fails this bean's initialization, so the context does not start
            // without these directories.
            throw new ConfigurationException("Could not configure transaction storage initializer: log directory could not be created.", e);
        }
    }
}
