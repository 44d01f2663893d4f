/*
 * The host's commands for the file type and syntax jobs, each through the extensions plugin.xml
 * registers: filetype (the file type chosen), tree (the PSI tree with its error messages),
 * highlight (the syntax highlighter's keys per token, the annotators' keys, and the parser errors
 * the highlight error filters let through) and colors (the colour settings pages).
 */
package host

import com.intellij.codeInsight.highlighting.HighlightErrorFilter
import com.intellij.lang.annotation.AnnotationBuilder
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.options.colors.ColorSettingsPage
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.TokenType

fun filetype(host: Host, args: List<String>) {
    val file = host.open(args.only("filetype FILE")).file
    val match = host.fileTypes.match(file)
    println(if (match == null) "${file.name}: no registered file type" else "${file.name}: ${match.first.name} (${match.second})")
}

fun tree(host: Host, args: List<String>) {
    val opened = host.open(args.only("tree FILE"))
    val psi = opened.psi ?: return println("${opened.file.name}: not a file of a registered language")
    printTree(psi, psi.text, "")
}

/** One line per element, whitespace left out: type and range, a leaf's text, a declaration's name, an error's message. */
private fun printTree(element: PsiElement, text: String, indent: String) {
    val type = element.node.elementType
    if (type == TokenType.WHITE_SPACE) return
    val range = element.textRange
    val at = position(text, range.startOffset)
    println(
        indent + when {
            element is PsiErrorElement -> "ERROR $at: ${element.errorDescription}"
            element is PsiFile -> element.toString()
            element.firstChild == null -> "$type $at ${quote(element.text)}"
            else -> "$type $at..${position(text, range.endOffset)}" +
                ((element as? NavigationItem)?.name?.let { " declaration ${quote(it)}" } ?: "")
        },
    )
    element.children.forEach { printTree(it, text, "$indent  ") }
}

fun highlight(host: Host, args: List<String>) {
    val opened = host.open(args.only("highlight FILE"))
    val psi = opened.psi ?: return println("${opened.file.name}: not a file of a registered language")
    val text = psi.text
    println("syntax highlighter:")
    host.registry.forLanguage<SyntaxHighlighterFactory>("com.intellij.lang.syntaxHighlighterFactory", psi.language)
        .forEach { printTokens(it.getSyntaxHighlighter(host.project, opened.file), text) }
    println("annotators:")
    for (element in psi.walk()) {
        host.registry.forLanguage<Annotator>("com.intellij.annotator", element.language)
            .forEach { it.annotate(element, Holder(element, text)) }
    }
    println("errors:")
    val filters = host.registry.instances<HighlightErrorFilter>("com.intellij.highlightErrorFilter")
    psi.walk().filterIsInstance<PsiErrorElement>().filter { error -> filters.all { it.shouldHighlightErrorElement(error) } }
        .forEach { println("  ${position(text, it.textRange.startOffset)} ${it.errorDescription}") }
}

/** Every token the highlighter's lexer gives that has keys: position, text, keys. */
private fun printTokens(highlighter: SyntaxHighlighter, text: String) {
    val lexer = highlighter.highlightingLexer
    lexer.start(text, 0, text.length, 0)
    while (lexer.tokenType != null) {
        val keys = highlighter.getTokenHighlights(lexer.tokenType)
        if (keys.isNotEmpty()) {
            println("  ${position(text, lexer.tokenStart)} ${quote(lexer.tokenText)} ${keys.joinToString(" ")}")
        }
        lexer.advance()
    }
}

/** The holder an annotator gets for one element: each annotation it creates is printed. */
private class Holder(private val element: PsiElement, private val text: String) : AnnotationHolder {
    override fun newSilentAnnotation(severity: HighlightSeverity): AnnotationBuilder = object : AnnotationBuilder {
        private var key: TextAttributesKey? = null

        override fun textAttributes(key: TextAttributesKey): AnnotationBuilder = apply { this.key = key }

        override fun create() =
            println("  ${position(text, element.textRange.startOffset)} ${quote(element.text)} ${key ?: severity}")
    }
}

fun colors(host: Host, args: List<String>) {
    if (args.isNotEmpty()) throw IllegalArgumentException("usage: colors")
    for (page in host.registry.instances<ColorSettingsPage>("com.intellij.colorSettingsPage")) {
        println("page: ${page.displayName}")
        println("attributes:")
        page.attributeDescriptors.forEach { println("  ${it.displayName}: ${it.key.externalName}") }
        val tags = page.additionalHighlightingTagToDescriptorMap
        val (demo, ranges) = untag(page.demoText, tags.keys)
        println("demo:")
        demo.lines().forEach { println("  $it") }
        println("tags:")
        ranges.forEach { (tag, start, end) ->
            println("  ${position(demo, start)} ${quote(demo.substring(start, end))} <$tag> ${tags[tag]}")
        }
        println("highlighted:")
        printTokens(page.highlighter, demo)
    }
}

/** [text] without the tags named in [names], and each tag's name and range in what is left. */
private fun untag(text: String, names: Set<String>): Pair<String, List<Triple<String, Int, Int>>> {
    val out = StringBuilder()
    val open = ArrayDeque<Pair<String, Int>>()
    val ranges = mutableListOf<Triple<String, Int, Int>>()
    var at = 0
    for (tag in Regex("<(/?)(\\w+)>").findAll(text).filter { it.groupValues[2] in names }) {
        out.append(text, at, tag.range.first)
        at = tag.range.last + 1
        if (tag.groupValues[1].isEmpty()) {
            open.addLast(tag.groupValues[2] to out.length)
        } else {
            ranges += Triple(tag.groupValues[2], open.removeLast().second, out.length)
        }
    }
    out.append(text, at, text.length)
    return out.toString() to ranges.sortedBy { it.second }
}
