/*
 * Stand-in for the IntelliJ platform's FileTypeRegistry: tells a file's type, by extension or by
 * the registered detectors. The IDE owns it; here the host installs it through setInstance.
 */
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.util.io.ByteSequence;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class FileTypeRegistry {
    private static FileTypeRegistry instance;

    public static FileTypeRegistry getInstance() {
        if (instance == null) {
            throw new IllegalStateException("no file type registry: the host has set none");
        }
        return instance;
    }

    /** Stand-in only: how the host installs its registry. */
    public static void setInstance(FileTypeRegistry registry) {
        instance = registry;
    }

    public abstract FileType getFileTypeByFile(VirtualFile file);

    /** Recognizes the type of a file its extension does not settle, from its first bytes. */
    public interface FileTypeDetector {
        FileType detect(VirtualFile file, ByteSequence firstBytes, CharSequence firstCharsIfText);

        /** How many of the file's first bytes the detector wants to see. */
        default int getDesiredContentPrefixLength() {
            return 1024;
        }
    }
}
