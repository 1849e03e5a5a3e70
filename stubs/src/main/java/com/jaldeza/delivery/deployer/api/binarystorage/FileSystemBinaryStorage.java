/* Stand-in for the host service's binary storage API: the file-system implementation. */
package com.jaldeza.delivery.deployer.api.binarystorage;

import com.telmerex.util.FileUtils;
import com.telmerex.util.ZipUtils;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Relative paths given to its methods resolve against the base path; absolute ones are used as they are. */
public class FileSystemBinaryStorage implements BinaryStorage {

    private final Path base;

    public FileSystemBinaryStorage(String basePath) {
        this.base = Paths.get(basePath).toAbsolutePath().normalize();
    }

    private Path resolve(Path path) {
        return base.resolve(path);
    }

    private File resolve(File file) {
        return resolve(file.toPath()).toFile();
    }

    @Override
    public String getBasePath() {
        return base.toString();
    }

    @Override
    public Function<File, byte[]> fileReader() {
        return file -> {
            try {
                return Files.readAllBytes(resolve(file.toPath()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    @Override
    public BiConsumer<File, byte[]> fileWriter() {
        return (file, data) -> {
            try {
                Path target = resolve(file.toPath());
                Files.createDirectories(target.getParent());
                Files.write(target, data);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    @Override
    public BiFunction<File, String, String> folderFileReader() {
        return (folder, name) -> new String(fileReader().apply(new File(folder, name)), StandardCharsets.UTF_8);
    }

    @Override
    public Optional<InputStream> get(File file) {
        Path path = resolve(file.toPath());
        if (!Files.isRegularFile(path)) {
            return Optional.empty();
        }
        try {
            return Optional.of(Files.newInputStream(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean contains(String path) {
        return Files.exists(resolve(Paths.get(path)));
    }

    @Override
    public void createDirectories(Path... paths) throws IOException {
        for (Path path : paths) {
            Files.createDirectories(resolve(path));
        }
    }

    @Override
    public List<String> listFolder(String folder) throws IOException {
        Path path = resolve(Paths.get(folder));
        if (!Files.isDirectory(path)) {
            return Collections.emptyList();
        }
        try (Stream<Path> entries = Files.list(path)) {
            return entries.map(p -> p.getFileName().toString()).collect(Collectors.toList());
        }
    }

    @Override
    public void removeFolder(File folder, boolean flag) throws IOException {
        FileUtils.removeFolder(resolve(folder), flag);
    }

    @Override
    public void delete(String path) throws IOException {
        Files.deleteIfExists(resolve(Paths.get(path)));
    }

    @Override
    public void move(Path source, Path target) throws IOException {
        Files.move(resolve(source), resolve(target), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void unzip(File zipFile, File targetDir) throws IOException {
        ZipUtils.unzip(resolve(zipFile), resolve(targetDir));
    }

    @Override
    public boolean renameTo(File source, File target) {
        return resolve(source).renameTo(resolve(target));
    }
}
