/*
 * Connects the Tinto lexer, parser, token sets and PSI classes to the platform's parsing pipeline.
 */
package tf.bop.tinto.intellij

import com.intellij.lang.ASTNode
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiParser
import com.intellij.lexer.Lexer
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet

internal class TintoParserDefinition : ParserDefinition {
    override fun createLexer(project: Project?): Lexer = TintoLexer()
    override fun createParser(project: Project?): PsiParser = TintoParser()
    override fun getFileNodeType(): IFileElementType = TintoElements.FILE
    /**
     * The comment and whitespace sets tell the tree builder which tokens to leave outside node
     * boundaries.
     */
    override fun getCommentTokens(): TokenSet = TintoTokens.COMMENTS
    override fun getWhitespaceTokens(): TokenSet = TintoTokens.WHITESPACES
    override fun getStringLiteralElements(): TokenSet = TintoTokens.STRING_CONTENT
    /**
     * Nodes whose type is in DECLARATIONS become TintoDeclaration, the type that the outline and
     * navigation bar check for. Every other node becomes a generic TintoElement.
     */
    override fun createElement(node: ASTNode): PsiElement =
        if (TintoElements.DECLARATIONS.contains(node.elementType)) TintoDeclaration(node) else TintoElement(node)
    override fun createFile(viewProvider: FileViewProvider): PsiFile = TintoFile(viewProvider)
}
