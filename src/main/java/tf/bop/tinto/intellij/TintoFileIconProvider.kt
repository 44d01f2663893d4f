/*
 * Chooses the icon for a Tinto file. It tries the role implied by the file name first and falls
 * back to the role cached for the parsed file.
 */
package tf.bop.tinto.intellij

import com.intellij.ide.FileIconProvider
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import javax.swing.Icon

class TintoFileIconProvider : FileIconProvider {
    override fun getIcon(file: VirtualFile, flags: Int, project: Project?): Icon? {
        if (file.isDirectory) return null

        // The name-based role needs no project or PSI, so it applies even when project is null or
        // the file type differs.
        tintoRoleOfName(file.name)?.let { return it.icon }

        if (project == null || file.fileType != TintoFileType) return null

        // PSI must be read inside a read action. A disposed project or an invalid file yields no
        // icon rather than an exception.
        return ReadAction.compute<Icon?, RuntimeException> {
            if (project.isDisposed || !file.isValid) return@compute null
            val psiFile = PsiManager.getInstance(project).findFile(file)
            (psiFile as? TintoFile)?.let(::cachedTintoRole)?.icon
        }
    }
}
