/*
 * Stand-in for the IntelliJ platform's LocalFileSystem: virtual files over the machine's real
 * files. One file is one VirtualFile object, as in the IDE.
 */
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    private final Map<Path, VirtualFile> files = new ConcurrentHashMap<>();

    public static LocalFileSystem getInstance() {
        return INSTANCE;
    }

    /** The file at [file], or null when nothing exists there. */
    public VirtualFile findFileByIoFile(File file) {
        Path path = file.toPath().toAbsolutePath().normalize();
        if (!Files.exists(path)) {
            return null;
        }
        return files.computeIfAbsent(path, LocalFile::new);
    }

    private static final class LocalFile extends VirtualFile {
        private final Path path;

        LocalFile(Path path) {
            this.path = path;
        }

        @Override
        public String getName() {
            Path name = path.getFileName();
            return name == null ? path.toString() : name.toString();
        }

        @Override
        public String getPath() {
            return path.toString().replace(File.separatorChar, '/');
        }

        @Override
        public boolean isDirectory() {
            return Files.isDirectory(path);
        }

        @Override
        public boolean isValid() {
            return Files.exists(path);
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return Files.newInputStream(path);
        }
    }
}
