/*
 * Stand-in for the IntelliJ platform's CreateFileFromTemplateAction: the New File action. The
 * subclass fills the dialog and names the action; creating the file from the chosen template is the
 * IDE's template machinery, which the host supplies through setFileCreator. Until it does, no file
 * is created and createFileFromTemplate answers null, as it does when creation fails.
 */
package com.intellij.ide.actions;

import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;

public abstract class CreateFileFromTemplateAction extends AnAction {
    /** Creates a file named name from template in dir, or answers null. */
    public interface FileCreator {
        PsiFile create(String name, FileTemplate template, PsiDirectory dir);
    }

    private static FileCreator fileCreator = (name, template, dir) -> null;

    /** The host's hook: the template machinery that createFileFromTemplate uses from now on. */
    public static void setFileCreator(FileCreator creator) {
        fileCreator = creator;
    }

    protected abstract void buildDialog(Project project, PsiDirectory directory, CreateFileFromTemplateDialog.Builder builder);

    protected abstract String getActionName(PsiDirectory directory, String newName, String templateName);

    protected PsiFile createFileFromTemplate(String name, FileTemplate template, PsiDirectory dir) {
        return fileCreator.create(name, template, dir);
    }
}
