/*
 * Stand-in for the IntelliJ platform's VirtualFile: a file or directory as the IDE sees it. Its
 * file type comes from the FileTypeRegistry the host sets up.
 */
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import java.io.IOException;
import java.io.InputStream;

public abstract class VirtualFile {
    public abstract String getName();

    /** The path with '/' separators. */
    public abstract String getPath();

    public abstract boolean isDirectory();

    public abstract boolean isValid();

    public abstract InputStream getInputStream() throws IOException;

    /** The name's part after its last dot, or null when it has no dot. */
    public String getExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }

    public FileType getFileType() {
        return FileTypeRegistry.getInstance().getFileTypeByFile(this);
    }

    @Override
    public String toString() {
        return getPath();
    }
}
