/*
 * Adds a DumbAware new-file action, so it stays available during indexing. Its dialog offers three
 * template kinds, and the typed name is reshaped before the standard template machinery creates
 * the file.
 */
package tf.bop.tinto.intellij

import com.intellij.ide.actions.CreateFileFromTemplateAction
import com.intellij.ide.actions.CreateFileFromTemplateDialog
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile

internal class TintoNewFileAction : CreateFileFromTemplateAction(), DumbAware {
    override fun buildDialog(
        project: Project,
        directory: PsiDirectory,
        builder: CreateFileFromTemplateDialog.Builder,
    ) {
        // The third argument of each kind is the template name that later reaches
        // createFileFromTemplate as template.name. All three kinds share the file icon.
        builder.setTitle("New Tinto File")
            .addKind("File", TintoIcons.FILE, TintoTemplates.FILE)
            .addKind("Script", TintoIcons.FILE, TintoTemplates.SCRIPT)
            .addKind("Test", TintoIcons.FILE, TintoTemplates.TEST)
    }

    override fun getActionName(directory: PsiDirectory?, newName: String, templateName: String?): String =
        "Create Tinto file $newName"

    /**
     * The superclass gets the name returned by TintoTemplates.fileName for the typed name and the
     * chosen template's name, not the raw typed name.
     */
    override fun createFileFromTemplate(name: String, template: FileTemplate, dir: PsiDirectory): PsiFile? =
        super.createFileFromTemplate(TintoTemplates.fileName(name, template.name), template, dir)
}
