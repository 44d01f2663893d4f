/*
 * Computes editor fold regions for a Tinto syntax tree in three passes that all append to one
 * shared list. The first is a recursive walk that folds multiline braces, parenthesised lists,
 * list expressions, strings and block comments. The second scans the children of the file and of
 * its namespace block and groups consecutive use/import declarations. The third merges runs of
 * adjacent doc comments. Placeholders and the default collapse state are then chosen by each
 * node's element type, and import and doc-comment folds follow the IDE's code-folding settings.
 */
package tf.bop.tinto.intellij

import com.intellij.codeInsight.folding.CodeFoldingSettings
import com.intellij.lang.ASTNode
import com.intellij.lang.folding.FoldingBuilderEx
import com.intellij.lang.folding.FoldingDescriptor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType

/**
 * DumbAware lets folding run during indexing, since only the tree and the document are read.
 */
class TintoFoldingBuilder : FoldingBuilderEx(), DumbAware {
    override fun buildFoldRegions(
        root: PsiElement,
        document: Document,
        quick: Boolean,
    ): Array<FoldingDescriptor> {
        val out = mutableListOf<FoldingDescriptor>()
        collect(root.node, document, out)
        // Import runs are looked for only among direct children of the file and of the first
        // namespace block, because findChildByType returns the first match.
        imports(root.node, out)
        val namespaceBlock = root.node.findChildByType(TintoElements.NAMESPACE_BLOCK)
        if (namespaceBlock != null) {
            imports(namespaceBlock, out)
        }
        docComments(root.node, document, out)
        return out.toTypedArray()
    }

    private fun multiline(
        document: Document,
        range: TextRange,
    ): Boolean =
        range.endOffset <= document.textLength &&
            range.length > 1 &&
            document.getLineNumber(range.startOffset) != document.getLineNumber(range.endOffset)

    private fun collect(
        node: ASTNode,
        document: Document,
        out: MutableList<FoldingDescriptor>,
    ) {
        val type = node.elementType
        val range = node.textRange
        val first = node.firstChildNode?.elementType
        val foldable =
            when {
                // Brace-based nodes fold only when their first child is `{`; a node without one is
                // skipped, though its children are still visited.
                type == TintoElements.BLOCK ||
                    type == TintoElements.BODY ||
                    type == TintoElements.MATCH_BODY ||
                    type == TintoElements.LAMBDA ||
                    type == TintoElements.BRACE_LIT ||
                    type == TintoElements.NAMESPACE_BLOCK -> first == TintoTokens.LBRACE
                type == TintoElements.LIST_EXPR -> true
                type == TintoElements.ARGUMENT_LIST || type == TintoElements.PARAMETER_LIST ->
                    first == TintoTokens.LPAREN
                type == TintoElements.STRING_LITERAL -> true
                type == TintoTokens.BLOCK_COMMENT -> true
                else -> false
            }
        if (foldable && multiline(document, range)) {
            out += FoldingDescriptor(node, range)
        }
        // Recursion continues into every child whether or not this node folded, so nested blocks
        // get their own regions.
        var child = node.firstChildNode
        while (child != null) {
            collect(child, document, out)
            child = child.treeNext
        }
    }

    private fun imports(
        root: ASTNode,
        out: MutableList<FoldingDescriptor>,
    ) {
        // Collects consecutive declarations; whitespace, comments and semicolons between them keep
        // the run going, and any other node flushes it.
        val run = mutableListOf<ASTNode>()
        var child = root.firstChildNode
        while (child != null) {
            val type = child.elementType
            when {
                type == TintoElements.USE_DECL || type == TintoElements.IMPORT_DECL -> run += child
                type != TintoTokens.WHITE_SPACE &&
                    type !in TintoTokens.COMMENTS &&
                    type != TintoTokens.SEMICOLON -> importsFlush(run, out)
            }
            child = child.treeNext
        }
        // Flushes the trailing run, which never meets a breaking node when it ends at the last
        // child.
        importsFlush(run, out)
    }

    private fun docComments(
        root: ASTNode,
        document: Document,
        out: MutableList<FoldingDescriptor>,
    ) {
        // On a doc comment, the group is extended forward over further doc comments, skipping
        // whitespace that holds at most one newline.
        var child = root.firstChildNode
        while (child != null) {
            if (child.elementType == TintoTokens.DOC_COMMENT) {
                val first = child
                var last = child
                var next = child.treeNext
                while (next != null) {
                    val nextType = next.elementType
                    // E.g. whitespace `\n` between two `///` lines is skipped, but `\n\n` (a blank
                    // line) stops the group.
                    if (nextType == TintoTokens.WHITE_SPACE && next.text.count { it == '\n' } <= 1) {
                        next = next.treeNext
                        continue
                    }
                    if (nextType != TintoTokens.DOC_COMMENT) break
                    last = next
                    next = next.treeNext
                }
                val range = TextRange(first.startOffset, last.textRange.endOffset)
                // A lone doc comment is never folded; a group spans from the start of the first
                // comment to the end of the last one.
                if (last != first && multiline(document, range)) {
                    out += FoldingDescriptor(first, range)
                }
                // Resume after the last merged comment so that group members are not started again
                // as new groups.
                child = last.treeNext
            } else {
                if (child.firstChildNode != null) {
                    docComments(child, document, out)
                }
                child = child.treeNext
            }
        }
    }

    private fun importsFlush(
        run: MutableList<ASTNode>,
        out: MutableList<FoldingDescriptor>,
    ) {
        val single = run.singleOrNull()
        // A run is worth folding when it has two or more declarations, or a single declaration
        // that itself spans lines.
        val worthIt = run.size >= 2 || single?.text?.contains('\n') == true
        if (worthIt) {
            val first = run.first()
            val imp = first.findChildByType(TintoTokens.IMPORT) ?: first.firstChildNode
            val after = imp?.treeNext
            // The fold starts after the import keyword (or the first child) and any whitespace
            // after it, so `import ` stays visible; e.g. `import a` at offset 0 folds from 7.
            val start =
                when {
                    after == null -> first.textRange.startOffset
                    after.elementType == TintoTokens.WHITE_SPACE -> after.textRange.endOffset
                    else -> after.startOffset
                }
            val range = TextRange(start, run.last().textRange.endOffset)
            if (range.length > 0) {
                out += FoldingDescriptor(first, range)
            }
        }
        // Clearing lets the caller reuse the same list for the next run.
        run.clear()
    }

    override fun getPlaceholderText(node: ASTNode): String = placeholder(node)

    override fun getPlaceholderText(
        node: ASTNode,
        range: TextRange,
    ): String =
        when {
            node.elementType == TintoElements.USE_DECL ||
                node.elementType == TintoElements.IMPORT_DECL -> "..."
            // Shows the first comment's text after its `///`, e.g. `/// Adds two numbers ...`.
            node.elementType == TintoTokens.DOC_COMMENT ->
                "/// " + node.text.removePrefix("///").trim() + " ..."
            else -> placeholder(node)
        }

    override fun isCollapsedByDefault(node: ASTNode): Boolean {
        val s = CodeFoldingSettings.getInstance()
        // Only import and doc-comment folds can start collapsed, following the user's settings;
        // every other region starts expanded.
        return when (node.elementType) {
            TintoElements.USE_DECL,
            TintoElements.IMPORT_DECL,
            -> s.COLLAPSE_IMPORTS
            TintoTokens.DOC_COMMENT -> s.COLLAPSE_DOC_COMMENTS
            else -> false
        }
    }

    companion object {
        /**
         * Brace-based nodes and any unmatched type fall back to `{...}`.
         */
        fun placeholder(node: ASTNode): String =
            when (node.elementType) {
                TintoElements.LIST_EXPR -> "[...]"
                TintoElements.ARGUMENT_LIST, TintoElements.PARAMETER_LIST -> "(...)"
                TintoTokens.BLOCK_COMMENT -> "/*...*/"
                TintoElements.STRING_LITERAL -> {
                    // Keeps the string's tag or raw prefix and its opening quote around the dots;
                    // with neither tag nor quote child the result is `'...'`.
                    val tag =
                        node.findChildByType(TintoTokens.STRING_TAG)?.text
                            ?: node.findChildByType(TintoTokens.RAW_PREFIX)?.text
                            ?: ""
                    val q = node.findChildByType(TintoTokens.OPEN_QUOTE)?.text ?: "'"
                    "$tag$q...$q"
                }
                else -> "{...}"
            }
    }
}
