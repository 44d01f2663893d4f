/*
 * Stand-in for the IntelliJ platform's OpenFileHyperlinkInfo: a console link to a file at a line
 * and column, both counted from 0.
 */
package com.intellij.execution.filters;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class OpenFileHyperlinkInfo implements HyperlinkInfo {
    private final Project project;
    private final VirtualFile file;
    private final int documentLine;
    private final int documentColumn;

    public OpenFileHyperlinkInfo(Project project, VirtualFile file, int documentLine, int documentColumn) {
        this.project = project;
        this.file = file;
        this.documentLine = documentLine;
        this.documentColumn = documentColumn;
    }

    public Project getProject() {
        return project;
    }

    public VirtualFile getVirtualFile() {
        return file;
    }

    public int getDocumentLine() {
        return documentLine;
    }

    public int getDocumentColumn() {
        return documentColumn;
    }
}
