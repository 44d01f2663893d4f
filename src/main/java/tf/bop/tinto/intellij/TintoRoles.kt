/*
 * Assigns a Tinto file a role from its name, its first real token or whether it is a script, and
 * caches that answer on the PSI file. The name wins first, then a leading namespace declaration,
 * then the script check, and cachedTintoRole stores the result so it is recomputed when the file
 * changes.
 */
package tf.bop.tinto.intellij

import com.intellij.psi.PsiElement
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiTreeUtil

internal const val PACKAGE_NAME = "pkg.to"
private const val LOCK_NAME = "pkg.lock"

/** The role a file plays by name alone, if any. */
fun tintoRoleOfName(name: String): TintoRole? = when {
    // Exact names are checked before the test-name rule, so the name alone can settle the role
    // without reading the file.
    name == LOCK_NAME -> TintoRole.LOCK
    name == PACKAGE_NAME -> TintoRole.SCRIPT
    isTintoTestFileName(name) -> TintoRole.TEST
    else -> null
}

/**
 * The file's first significant token, skipping comments and blank space.
 */
private fun firstToken(file: TintoFile): PsiElement? {
    // Walks leaves from the first one, so a file that is empty or holds only whitespace and
    // comments yields null and declaresNamespace is false for it.
    var leaf: PsiElement? = PsiTreeUtil.firstChild(file)
    while (
        leaf != null &&
        (leaf.node.elementType == TintoTokens.WHITE_SPACE ||
            leaf.node.elementType in TintoTokens.COMMENTS)
    ) {
        leaf = PsiTreeUtil.nextLeaf(leaf)
    }
    return leaf
}

/** True when the file declares a directory-wide namespace first thing. */
fun declaresNamespace(file: TintoFile): Boolean =
    firstToken(file)?.node?.elementType == TintoTokens.NAMESPACE

/**
 * Resolve a file's role, checking (in order) the file name, a leading
 * `namespace` declaration, and whether the file is a script.
 */
fun tintoRole(file: TintoFile): TintoRole? {
    val name = file.name
    // A name match wins, so a file named pkg.to is a SCRIPT even if it starts with a namespace
    // declaration.
    return tintoRoleOfName(name)
        ?: when {
            declaresNamespace(file) -> TintoRole.NAMESPACE
            file.isScript() -> TintoRole.SCRIPT
            else -> null
        }
}

/**
 * Compute a file's role as a cached result keyed on the file itself, so
 * the resolution re-runs only when the file changes.
 */
fun tintoRoleResult(file: TintoFile): CachedValueProvider.Result<TintoRole?> =
    CachedValueProvider.Result.create(tintoRole(file), file)

/** Resolve a file's role through the PSI cache. */
fun cachedTintoRole(file: TintoFile): TintoRole? =
    CachedValuesManager.getCachedValue(file) { tintoRoleResult(file) }
