/*
 * The host's commands for the typing aids, each through the extensions plugin.xml registers, in
 * the file's editor (Editors.kt): enter (Enter as the editor presses it: a bracket pair around the
 * caret split by the language's enter-between-braces delegate, then the new line indented by the
 * first suitable line indent provider), type (typing char by char: the typed handlers before and
 * after each char, an opening bracket paired as the brace matcher allows, a closer typed over where
 * one of the matcher's right braces stands, a quote paired (not before a word) or stepped over as
 * the quote handler says), comment (a line commented or uncommented with the commenter's
 * line prefix, a range with its block markers), codestyle (each language code style provider's
 * defaults on fresh indent options, and its code sample) and template (whether each live-template
 * context applies at an offset).
 */
package host

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.editorActions.MultiCharQuoteHandler
import com.intellij.codeInsight.editorActions.QuoteHandler
import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.codeInsight.editorActions.enter.EnterBetweenBracesDelegate
import com.intellij.codeInsight.editorActions.enter.EnterBetweenBracesHandler
import com.intellij.codeInsight.template.TemplateActionContext
import com.intellij.codeInsight.template.TemplateContextType
import com.intellij.lang.Commenter
import com.intellij.lang.PairedBraceMatcher
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider
import com.intellij.psi.codeStyle.lineIndent.LineIndentProvider

/** Prints the editor's text a line at a time, quoted, with `<caret>` where the caret is when [caret]. */
private fun printText(editor: HostEditor, caret: Boolean = true) {
    val text = editor.document.text
    val at = editor.caretModel.offset
    val marked = if (caret) text.substring(0, at) + "<caret>" + text.substring(at) else text
    marked.removeSuffix("\n").split('\n').forEachIndexed { i, line -> println("  ${i + 1} ${quote(line)}") }
}

fun enter(host: Host, args: List<String>) {
    if (args.size != 2) throw IllegalArgumentException("usage: enter FILE OFFSET")
    val editor = host.editor(args[0])
    val document = editor.document
    editor.caretModel.moveToOffset(offset(document.charsSequence, args[1]))
    val at = position(document.charsSequence, editor.caretModel.offset)
    val psi = host.psi(editor)
    val delegate = host.registry.forLanguage<EnterBetweenBracesDelegate>("com.intellij.enterBetweenBracesDelegate", psi.language)
        .firstOrNull() ?: EnterBetweenBracesDelegate()
    val split = EnterBetweenBracesHandler.splitBraces(delegate, psi, editor, psi.language)
    // The new line takes the text after the caret, without its leading blanks.
    val caret = editor.caretModel.offset
    val text = document.charsSequence
    var end = caret
    while (end < text.length && (text[end] == ' ' || text[end] == '\t')) end++
    document.replaceString(caret, end, "\n")
    editor.caretModel.moveToOffset(caret + 1)
    val indent = host.registry.instances<LineIndentProvider>("com.intellij.lineIndentProvider")
        .filter { it.isSuitableFor(psi.language) }
        .firstNotNullOfOrNull { provider ->
            provider.getLineIndent(host.project, editor, psi.language, caret + 1)?.let { provider to it }
        }
    indent?.let { document.insertString(caret + 1, it.second) }
    println(
        "${editor.file.name} $at: Enter" + (if (split) ", closer split off by ${delegate.javaClass.simpleName}" else "") +
            (indent?.let { ", indent ${quote(it.second)} from ${it.first.javaClass.simpleName}" } ?: ", no indent"),
    )
    printText(editor)
}

fun type(host: Host, args: List<String>) {
    if (args.size != 3) throw IllegalArgumentException("usage: type FILE OFFSET TEXT")
    val editor = host.editor(args[0])
    val document = editor.document
    editor.caretModel.moveToOffset(offset(document.charsSequence, args[1]))
    println("${editor.file.name} ${position(document.charsSequence, editor.caretModel.offset)}: typed ${quote(args[2])}")
    val handlers = host.registry.instances<TypedHandlerDelegate>("com.intellij.typedHandler")
    val popups = AutoPopupController.getInstance(host.project).scheduled
    for (c in args[2]) {
        val caret = editor.caretModel.offset
        var psi = host.psi(editor)
        val scheduled = popups.size
        handlers.forEach { it.checkAutoPopup(c, host.project, editor, psi) }
        if (popups.size > scheduled) println("  completion popup scheduled at ${position(document.charsSequence, caret)} before '$c'")
        val quotes = host.registry.forLanguage<QuoteHandler>("com.intellij.lang.quoteHandler", psi.language).firstOrNull()
        val text = document.charsSequence
        // The same character at the caret is typed over when it closes a literal or a bracket pair.
        val typedOver = caret < text.length && text[caret] == c && when (c) {
            '"', '\'' -> quotes?.isClosingQuote(host.iterator(editor, caret), caret) == true
            ')', ']', '}' -> closesBrace(host, editor, caret)
            else -> false
        }
        if (typedOver) {
            editor.caretModel.moveToOffset(caret + 1)
            continue
        }
        document.insertString(caret, c.toString())
        if (quotes != null && c in "\"'") pairQuote(host, editor, quotes, caret)
        if (c in "([{") pairBrace(host, editor, c, caret)
        psi = host.psi(editor)
        handlers.forEach { it.charTyped(c, host.project, editor, psi) }
    }
    printText(editor)
}

/** After a quote typed at [at]: its closing quote, when the handler finds an opening quote whose literal is not closed. */
private fun pairQuote(host: Host, editor: HostEditor, quotes: QuoteHandler, at: Int) {
    val next = editor.document.charsSequence.getOrNull(at + 1)
    if (next != null && (next.isLetterOrDigit() || next == '_')) return
    val iterator = host.iterator(editor, at)
    if (!quotes.isOpeningQuote(iterator, at) || !quotes.hasNonClosedLiteral(editor, iterator, at)) return
    val closing = (quotes as? MultiCharQuoteHandler)?.getClosingQuote(iterator, at + 1) ?: editor.document.charsSequence[at].toString()
    editor.document.insertString(at + 1, closing)
    editor.caretModel.moveToOffset(at + 1)
}

/** After an opening bracket [c] typed at [at]: its closer, when the brace matcher allows one before the next token. */
private fun pairBrace(host: Host, editor: HostEditor, c: Char, at: Int) {
    val matcher = braceMatcher(host, editor) ?: return
    val type = host.iterator(editor, at).tokenType
    val next = host.iterator(editor, at + 1).let { if (it.atEnd()) null else it.tokenType }
    if (matcher.pairs.none { it.leftBraceType == type } || !matcher.isPairedBracesAllowedBeforeType(type, next)) return
    editor.document.insertString(at + 1, ")]}"["([{".indexOf(c)].toString())
    editor.caretModel.moveToOffset(at + 1)
}

/** Whether the highlighter's token at [at] is the right brace of one of the brace matcher's pairs, which typing steps over. */
private fun closesBrace(host: Host, editor: HostEditor, at: Int): Boolean {
    val type = host.iterator(editor, at).tokenType
    return braceMatcher(host, editor)?.pairs.orEmpty().any { it.rightBraceType == type }
}

private fun braceMatcher(host: Host, editor: HostEditor): PairedBraceMatcher? =
    host.registry.forLanguage<PairedBraceMatcher>("com.intellij.lang.braceMatcher", editor.language).firstOrNull()

fun comment(host: Host, args: List<String>) {
    if (args.size !in 2..3) throw IllegalArgumentException("usage: comment FILE LINE | comment FILE START END")
    val editor = host.editor(args[0])
    val document = editor.document
    val language = editor.language
    val commenter = host.registry.forLanguage<Commenter>("com.intellij.lang.commenter", language).first()
    val text = document.charsSequence
    if (args.size == 2) {
        val start = document.getLineStartOffset(args[1].toInt() - 1)
        val code = (start until document.getLineEndOffset(args[1].toInt() - 1)).firstOrNull { text[it] != ' ' && text[it] != '\t' } ?: start
        val prefix = commenter.lineCommentPrefix
        val commented = text.startsWith(prefix, code)
        if (commented) document.replaceString(code, code + prefix.length, "") else document.insertString(start, prefix)
        println("${editor.file.name} line ${args[1]}: ${if (commented) "uncommented" else "commented"} with ${quote(prefix)}")
    } else {
        val start = offset(text, args[1])
        val end = offset(text, args[2])
        val (prefix, suffix) = commenter.blockCommentPrefix to commenter.blockCommentSuffix
        val range = text.substring(start, end)
        val commented = range.length >= prefix.length + suffix.length && range.startsWith(prefix) && range.endsWith(suffix)
        println(
            "${editor.file.name} ${position(text, start)}..${position(text, end)}: " +
                "${if (commented) "uncommented" else "commented"} with ${quote(prefix)} ${quote(suffix)}",
        )
        if (commented) {
            document.replaceString(end - suffix.length, end, "")
            document.replaceString(start, start + prefix.length, "")
        } else {
            document.insertString(end, suffix)
            document.insertString(start, prefix)
        }
    }
    printText(editor, caret = false)
}

fun codestyle(host: Host, args: List<String>) {
    if (args.isNotEmpty()) throw IllegalArgumentException("usage: codestyle")
    for (provider in host.registry.instances<LanguageCodeStyleSettingsProvider>("com.intellij.langCodeStyleSettingsProvider")) {
        val options = CommonCodeStyleSettings.IndentOptions()
        val fresh = options.describe()
        provider.customizeDefaults(CommonCodeStyleSettings(provider.language), options)
        println("${provider.language.displayName} (${provider.javaClass.simpleName}):")
        fresh.zip(options.describe()).forEach { (before, after) -> println("  ${before.first}: ${before.second} -> ${after.second}") }
        val type = LanguageCodeStyleSettingsProvider.SettingsType.INDENT_SETTINGS
        println("  code sample ($type):")
        provider.getCodeSample(type).removeSuffix("\n").split('\n').forEach { println("    ${quote(it)}") }
    }
}

private fun CommonCodeStyleSettings.IndentOptions.describe(): List<Pair<String, Any>> = listOf(
    "USE_TAB_CHARACTER" to USE_TAB_CHARACTER, "TAB_SIZE" to TAB_SIZE,
    "INDENT_SIZE" to INDENT_SIZE, "CONTINUATION_INDENT_SIZE" to CONTINUATION_INDENT_SIZE,
)

fun template(host: Host, args: List<String>) {
    if (args.size != 2) throw IllegalArgumentException("usage: template FILE OFFSET")
    val editor = host.editor(args[0])
    val psi = host.psi(editor)
    val text = editor.document.charsSequence
    val at = offset(text, args[1])
    val token = psi.findElementAt(at)?.let { "${it.node.elementType} ${quote(it.text)}" } ?: "end of file"
    for (context in host.registry.instances<TemplateContextType>("com.intellij.liveTemplateContext")) {
        val applies = context.isInContext(TemplateActionContext(psi, at))
        println("${editor.file.name} ${position(text, at)} at $token: ${context.presentableName} templates ${if (applies) "apply" else "do not apply"}")
    }
}
