/*
 * Stand-in for the IntelliJ platform's CreateFileFromTemplateAction: the New File action. The
 * subclass fills the dialog and names the action; creating the file from the chosen template is the
 * IDE's template machinery, which the host supplies through setFileCreator. Until it does, no file
 * is created and createFileFromTemplate answers null, as it does when creation fails. The host
 * runs the action as the New menu does through createFromNewMenu.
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

    /** The New File dialog as the host shows it: filled through the Builder, then answering what was picked. */
    public interface NewFileDialog extends CreateFileFromTemplateDialog.Builder {
        /** The name typed. */
        String getName();

        /** The template of the kind picked. */
        FileTemplate getTemplate();
    }

    /**
     * The host's hook, what choosing the action in the New menu does: buildDialog fills the
     * dialog, and the file is created from the template of the kind picked under the name typed,
     * trimmed. The dialog refuses an empty name: then no file is created and the answer is null.
     */
    public final PsiFile createFromNewMenu(Project project, PsiDirectory dir, NewFileDialog dialog) {
        buildDialog(project, dir, dialog);
        String name = dialog.getName().trim();
        return name.isEmpty() ? null : createFileFromTemplate(name, dialog.getTemplate(), dir);
    }

    protected abstract void buildDialog(Project project, PsiDirectory directory, CreateFileFromTemplateDialog.Builder builder);

    protected abstract String getActionName(PsiDirectory directory, String newName, String templateName);

    protected PsiFile createFileFromTemplate(String name, FileTemplate template, PsiDirectory dir) {
        return fileCreator.create(name, template, dir);
    }
}
