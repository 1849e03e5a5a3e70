package com.telmerex.deployer.model.transaction;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.ProcessingException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * One unit of storage work recorded while a package is processed and run later, inside the
 * storage transaction. Workers are Java-serialized with their TransactionLog, so the content
 * reader is transient and injected again before doWork.
 */
public abstract class TransactionLogItemWorker implements Serializable {

    private transient Function<File, byte[]> contentReader;

    public void setContentReader(Function<File, byte[]> contentReader) {
        this.contentReader = contentReader;
    }

    /**
     * Not kept: the storage writes its own files when the transaction commits.
     */
    public void setContentWriter(BiConsumer<File, byte[]> contentWriter) {
    }

    /**
     * Copies the files this worker needs into folder, so that they outlive the package folder.
     * Nothing to copy by default.
     */
    public void prepareForSerialization(File folder) throws ProcessingException {
    }

    /**
     * Does the storage work under the storage transaction open for the current thread's log.
     */
    public abstract void doWork() throws StorageException, ProcessingException;

    /**
     * Reads a content file through the content reader, or straight from disk when none is set.
     */
    protected byte[] readContent(File file) throws ProcessingException {
        try {
            return contentReader != null ? contentReader.apply(file) : Files.readAllBytes(file.toPath());
        } catch (IOException | UncheckedIOException e) {
            throw new ProcessingException("Could not read content file " + file, e);
        }
    }
}
