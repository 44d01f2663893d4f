/*
 * The host's editors, standing in for the IDE's open editors: a file's text in a document kept for
 * the rest of the run (so commands joined by `+` see each other's edits), a caret that moves with
 * the changes made before it, as the editor's does, the PSI of the current text through the
 * registered parser definition, and the editor highlighter's iterator over the registered syntax
 * highlighter's lexer.
 */
package host

import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.highlighter.HighlighterIterator
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType
import java.util.WeakHashMap

class HostEditor(val file: VirtualFile, text: CharSequence) : Editor, CaretModel {
    private var caret = 0

    private val document = object : DocumentImpl(text) {
        override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
            super.replaceString(startOffset, endOffset, s)
            if (caret >= endOffset) caret += s.length - (endOffset - startOffset) else if (caret > startOffset) caret = startOffset
        }
    }

    override fun getDocument(): Document = document

    override fun getCaretModel(): CaretModel = this

    override fun getOffset(): Int = caret

    override fun moveToOffset(offset: Int) {
        caret = offset
    }
}

private val editors = WeakHashMap<Host, MutableMap<String, HostEditor>>()

/** Opens [path] as the IDE does and gives its editor, the one already open in this run if any. */
fun Host.editor(path: String): HostEditor {
    val file = open(path).file
    return editors.getOrPut(this) { HashMap() }.getOrPut(file.path) {
        HostEditor(file, file.text())
    }
}

/** The language of the editor's file, or the usage error for a file of no registered language. */
val HostEditor.language
    get() = (file.fileType as? LanguageFileType)?.language
        ?: throw IllegalArgumentException("${file.name}: not a file of a registered language")

/** The PSI of the editor's current text, through the parser definition registered for its language. */
fun Host.psi(editor: HostEditor): PsiFile =
    parse(editor.file, editor.document.text) ?: throw IllegalArgumentException("${editor.file.name}: not a file of a registered language")

/** The editor highlighter's iterator, on the token at [offset] (at its end past the last token). */
fun Host.iterator(editor: HostEditor, offset: Int): HighlighterIterator {
    val factory = registry.forLanguage<SyntaxHighlighterFactory>("com.intellij.lang.syntaxHighlighterFactory", editor.language).first()
    return LexerIterator(editor.document, factory.getSyntaxHighlighter(project, editor.file).highlightingLexer, offset)
}

private class LexerIterator(private val document: Document, lexer: Lexer, offset: Int) : HighlighterIterator {
    private class Token(val type: IElementType, val start: Int, val end: Int)

    private val tokens = ArrayList<Token>()
    private var index: Int

    init {
        val text = document.text
        lexer.start(text, 0, text.length, 0)
        while (lexer.tokenType != null) {
            tokens += Token(lexer.tokenType, lexer.tokenStart, lexer.tokenEnd)
            lexer.advance()
        }
        index = tokens.indexOfFirst { offset < it.end }.let { if (it < 0) tokens.size else it }
    }

    override fun getTokenType(): IElementType = tokens[index].type

    override fun getStart(): Int = tokens[index].start

    override fun getEnd(): Int = tokens[index].end

    override fun advance() {
        index++
    }

    override fun retreat() {
        index--
    }

    override fun atEnd(): Boolean = index !in tokens.indices

    override fun getDocument(): Document = document
}
