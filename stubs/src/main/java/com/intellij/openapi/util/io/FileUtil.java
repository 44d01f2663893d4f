/*
 * Stand-in for the IntelliJ platform's FileUtil: file path helpers.
 */
package com.intellij.openapi.util.io;

import java.nio.file.Paths;

public final class FileUtil {
    private FileUtil() {
    }

    /** Whether two paths name the same file once normalized; two nulls are equal. */
    public static boolean pathsEqual(String path1, String path2) {
        if (path1 == null || path2 == null) {
            return path1 == path2;
        }
        return Paths.get(path1).normalize().equals(Paths.get(path2).normalize());
    }
}
