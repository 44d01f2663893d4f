/*
 * Stand-in for the IntelliJ platform's PsiManager: a project's access to the PSI of its files. The
 * IDE owns one per project; here the host supplies them through setInstances.
 */
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.function.Function;

public abstract class PsiManager {
    private static Function<Project, PsiManager> instances = project -> {
        throw new IllegalStateException("no PSI manager for " + project + ": the host has set none");
    };

    public static PsiManager getInstance(Project project) {
        return instances.apply(project);
    }

    /** Stand-in only: how the host hands out each project's PSI manager. */
    public static void setInstances(Function<Project, PsiManager> provider) {
        instances = provider;
    }

    public abstract Project getProject();

    public abstract PsiFile findFile(VirtualFile file);
}
