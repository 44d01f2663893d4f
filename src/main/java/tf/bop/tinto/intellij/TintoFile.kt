/*
 * The root of a Tinto file's tree. It lists the file's declarations and tests, and classifies the
 * file as a test file (by name) or a script (by top-level content).
 */
package tf.bop.tinto.intellij

import com.intellij.extapi.psi.PsiFileBase
import com.intellij.openapi.fileTypes.FileType
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement

class TintoFile(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, TintoLanguage) {
    override fun getFileType(): FileType = TintoFileType

    override fun toString(): String = "Tinto file"

    fun isTestFile(): Boolean = isTintoTestFileName(name)

    fun getDeclarations(): List<TintoDeclaration> = declarationsIn(this)

    fun getTests(): List<TintoDeclaration> = getDeclarations().filter { it.kind == DeclarationKind.TEST }

    /**
     * Returns the first top-level node that is executable code. Nodes whose type is not a
     * TintoElementType are skipped, as are declarations and header items such as imports,
     * namespaces and val groups.
     */
    fun getFirstStatement(): PsiElement? = topLevel(this).firstOrNull {
        val type = it.node.elementType
        type is TintoElementType &&
            it !is TintoDeclaration &&
            type != TintoElements.USE_DECL &&
            type != TintoElements.IMPORT_DECL &&
            type != TintoElements.MODIFIER_LIST &&
            type != TintoElements.NAMESPACE_DECL &&
            type != TintoElements.VAL_GROUP
    }

    /**
     * A script must not be a test file or be named pkg.to, and it must contain at least one
     * top-level statement.
     */
    fun isScript(): Boolean = !isTestFile() && name != PACKAGE_NAME && getFirstStatement() != null
}
