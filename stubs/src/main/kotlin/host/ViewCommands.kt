/*
 * The host's commands for the view jobs, each through the extension plugin.xml registers, asked as
 * the IDE asks it: fold (the folding builder's regions, placeholders and collapsed states),
 * structure (the structure view's tree as its model sorts and shows it), breadcrumbs (the
 * provider's crumbs around an offset, outermost first), navbar (the file, then the structure path
 * to the model's element at the caret, as the navigation bar extension shows them), spell (the
 * words each element's tokenizer hands the spellchecker) and icon (the file icon providers' icon,
 * else the file type's).
 */
package host

import com.intellij.ide.FileIconProvider
import com.intellij.ide.navigationToolbar.StructureAwareNavBarModelExtension
import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.lang.PsiStructureViewFactory
import com.intellij.lang.folding.FoldingBuilder
import com.intellij.lang.folding.FoldingBuilderEx
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.spellchecker.inspections.Splitter
import com.intellij.spellchecker.tokenizer.SpellcheckingStrategy
import com.intellij.spellchecker.tokenizer.TokenConsumer
import com.intellij.spellchecker.tokenizer.Tokenizer
import com.intellij.ui.breadcrumbs.BreadcrumbsProvider
import javax.swing.Icon

/** The PSI of [path] as opened, or the usage error for a file of no registered language. */
private fun Host.psiOf(path: String): PsiFile =
    open(path).psi ?: throw IllegalArgumentException("$path: not a file of a registered language")

private fun iconText(icon: Icon?): String = icon?.toString() ?: "no icon"

fun fold(host: Host, args: List<String>) {
    val psi = host.psiOf(args.only("fold FILE"))
    val text = psi.text
    val document = DocumentImpl(text)
    for (builder in host.registry.forLanguage<FoldingBuilder>("com.intellij.lang.foldingBuilder", psi.language)) {
        val regions = (builder as FoldingBuilderEx).buildFoldRegions(psi, document, false)
        for (region in regions.sortedWith(compareBy({ it.range.startOffset }, { -it.range.endOffset }))) {
            val range = region.range
            val collapsed = if (builder.isCollapsedByDefault(region.element)) " collapsed" else ""
            println(
                "${position(text, range.startOffset)}..${position(text, range.endOffset)} ${region.element.elementType} " +
                    quote(builder.getPlaceholderText(region.element, range)) + collapsed,
            )
        }
    }
}

/** The structure view's builder and the model it creates for [psi], with an [editor] or none. */
private fun Host.structureView(psi: PsiFile, editor: Editor?): Pair<TreeBasedStructureViewBuilder, StructureViewModel> {
    val factory = registry.forLanguage<PsiStructureViewFactory>("com.intellij.lang.psiStructureViewFactory", psi.language)
        .firstOrNull() ?: throw IllegalArgumentException("no structure view for ${psi.name}")
    val builder = factory.getStructureViewBuilder(psi) as TreeBasedStructureViewBuilder
    return builder to builder.createStructureViewModel(editor)
}

fun structure(host: Host, args: List<String>) {
    val psi = host.psiOf(args.only("structure FILE"))
    val (builder, model) = host.structureView(psi, null)
    val comparator = model.sorters.map { it.comparator }.reduceOrNull { a, b -> a.thenComparing(b) }
    fun children(node: TreeElement) = node.children.toList().let { if (comparator == null) it else it.sortedWith(comparator) }

    // A node's text and icon, then its children sorted, unless the model says it is a leaf.
    fun show(node: TreeElement, indent: String) {
        val presentation = node.presentation
        val leaf = (model as? StructureViewModel.ElementInfoProvider)?.isAlwaysLeaf(node as StructureViewTreeElement) == true
        println("$indent${presentation.presentableText} [${iconText(presentation.getIcon(false))}]" + if (leaf) " leaf" else "")
        if (!leaf) children(node).forEach { show(it, "$indent  ") }
    }
    if (builder.isRootNodeShown) {
        show(model.root, "")
    } else {
        println("(root hidden: ${model.root.presentation.presentableText})")
        children(model.root).forEach { show(it, "") }
    }
}

fun breadcrumbs(host: Host, args: List<String>) {
    if (args.size != 2) throw IllegalArgumentException("usage: breadcrumbs FILE OFFSET")
    val psi = host.psiOf(args[0])
    val at = offset(psi.text, args[1])
    val provider = host.registry.instances<BreadcrumbsProvider>("com.intellij.breadcrumbsInfoProvider")
        .firstOrNull { psi.language in it.languages } ?: return println("no breadcrumbs provider for ${psi.language}")
    val crumbs = generateSequence(psi.findElementAt(at)) { it.parent }.takeWhile { it !is PsiFile }
        .filter { provider.acceptElement(it) }.toList().asReversed()
    for (crumb in crumbs) {
        println(
            "${quote(provider.getElementInfo(crumb))} [${iconText(provider.getElementIcon(crumb))}] " +
                "tooltip ${provider.getElementTooltip(crumb)?.let(::quote)}",
        )
    }
}

/** The path of structure nodes from [node] (left out) down to the one whose value is [value], or null. */
private fun pathTo(node: TreeElement, value: Any): List<StructureViewTreeElement>? {
    for (child in node.children) {
        child as StructureViewTreeElement
        if (child.value == value) return listOf(child)
        pathTo(child, value)?.let { return listOf(child) + it }
    }
    return null
}

fun navbar(host: Host, args: List<String>) {
    if (args.size != 2) throw IllegalArgumentException("usage: navbar FILE OFFSET")
    val editor = host.editor(args[0])
    val psi = host.psi(editor)
    editor.moveToOffset(offset(psi.text, args[1]))
    val extension = host.registry.instances<StructureAwareNavBarModelExtension>("com.intellij.navbar")
        .firstOrNull { it.language == psi.language } ?: return println("no navigation bar extension for ${psi.language}")
    val (_, model) = host.structureView(psi, editor)
    val leaf = model.currentEditorElement
    val items = listOf<Any>(psi) + (leaf?.let { pathTo(model.root, it) }.orEmpty().map { it.value })
    for (item in items) {
        println("${extension.getPresentableText(item)?.let(::quote)} [${iconText(extension.getIcon(item))}]")
    }
}

fun spell(host: Host, args: List<String>) {
    val psi = host.psiOf(args.only("spell FILE"))
    val text = psi.text
    val strategies = host.registry.forLanguage<SpellcheckingStrategy>("com.intellij.spellchecker.support", psi.language)
    val consumer = object : TokenConsumer() {
        override fun consumeToken(element: PsiElement, splitter: Splitter) {
            val words = mutableListOf<String>()
            val token = element.text
            splitter.split(token, TextRange(0, token.length)) { words += token.substring(it.startOffset, it.endOffset) }
            if (words.isNotEmpty()) {
                println("${position(text, element.textRange.startOffset)} ${element.node.elementType}: ${words.joinToString(" ")}")
            }
        }
    }
    for (element in psi.walk()) {
        for (strategy in strategies) {
            @Suppress("UNCHECKED_CAST")
            (strategy.getTokenizer(element) as Tokenizer<PsiElement>).tokenize(element, consumer)
        }
    }
}

fun icon(host: Host, args: List<String>) {
    val file = host.open(args.only("icon FILE")).file
    val icon = host.registry.instances<FileIconProvider>("com.intellij.fileIconProvider")
        .firstNotNullOfOrNull { it.getIcon(file, 0, host.project) }
    // With no provider's answer the IDE shows the file type's own icon.
    println("${file.name}: " + (icon ?: file.fileType?.let { "${it.icon} from the file type ${it.name}" } ?: "no icon"))
}
