/*
 * Adapts a BinaryStorageBase to the transformer's TransformerBinaryStorage interface, forwarding
 * each reader, writer and directory call unchanged to the wrapped storage.
 */
package com.telmerex.deployer;

import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorageBase;
import com.telmerex.tcdl.transformer.TransformerBinaryStorage;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

public class TransformerStorage implements TransformerBinaryStorage
{

    private BinaryStorageBase baseStorage;

    public TransformerStorage(BinaryStorageBase baseStorage) {
        // A null storage fails here with NullPointerException, so the forwarding methods can
        // dereference the field without checks.
        Objects.requireNonNull(baseStorage);
        this.baseStorage = baseStorage;
    }

    @Override
    public Function<File, byte[]> fileReader() {
        return baseStorage.fileReader();
    }

    @Override
    public BiConsumer<File, byte[]> fileWriter() {
        return baseStorage.fileWriter();
    }

    @Override
    public BiFunction<File, String, Writer> getWriter() {
        return baseStorage.getWriter();
    }

    @Override
    public BiConsumer<Writer, File> flushWriter() {
        return baseStorage.flushWriter();
    }

    @Override
    public void createDirectories(Path... paths) throws IOException {
        // Any IOException from the wrapped storage propagates unchanged to the caller.
        baseStorage.createDirectories(paths);
    }

}
