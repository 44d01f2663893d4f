/*
 * Stand-in for the IntelliJ platform's FileIconProvider: an extension that may give a file its icon
 * in the project view and editor tabs; null leaves the choice to others.
 */
package com.intellij.ide;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import javax.swing.Icon;

public interface FileIconProvider {
    Icon getIcon(VirtualFile file, int flags, Project project);
}
