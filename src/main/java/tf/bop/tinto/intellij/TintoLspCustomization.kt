/*
 * Configures how the IDE's LSP client treats Tinto files. Most feature customizers send requests
 * to the server only for files recognized as Tinto, checked either on the virtual file or by PSI
 * language, and the rest keep the platform's default support. Formatting goes to the server alone,
 * and semantic token types are mapped to colors through TintoSemanticColors. Folding is switched
 * off, and document symbols are kept but feed neither the structure view nor the breadcrumbs.
 * Inlay hint labels are rewritten so that the server's padding flags appear in the label text.
 */
package tf.bop.tinto.intellij

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.customization.LspCodeActionsCustomizer
import com.intellij.platform.lsp.api.customization.LspCodeActionsSupport
import com.intellij.platform.lsp.api.customization.LspCustomization
import com.intellij.platform.lsp.api.customization.LspDocumentHighlightsCustomizer
import com.intellij.platform.lsp.api.customization.LspDocumentHighlightsSupport
import com.intellij.platform.lsp.api.customization.LspDocumentSymbolCustomizer
import com.intellij.platform.lsp.api.customization.LspDocumentSymbolSupport
import com.intellij.platform.lsp.api.customization.LspFoldingRangeCustomizer
import com.intellij.platform.lsp.api.customization.LspFoldingRangeDisabled
import com.intellij.platform.lsp.api.customization.LspFormattingCustomizer
import com.intellij.platform.lsp.api.customization.LspFormattingSupport
import com.intellij.platform.lsp.api.customization.LspGoToTypeDefinitionCustomizer
import com.intellij.platform.lsp.api.customization.LspGoToTypeDefinitionSupport
import com.intellij.platform.lsp.api.customization.LspInlayHintCustomizer
import com.intellij.platform.lsp.api.customization.LspInlayHintSupport
import com.intellij.platform.lsp.api.customization.LspRenameCustomizer
import com.intellij.platform.lsp.api.customization.LspRenameSupport
import com.intellij.platform.lsp.api.customization.LspSelectionRangeCustomizer
import com.intellij.platform.lsp.api.customization.LspSelectionRangeSupport
import com.intellij.platform.lsp.api.customization.LspSemanticTokensCustomizer
import com.intellij.platform.lsp.api.customization.LspSemanticTokensSupport
import com.intellij.platform.lsp.api.customization.LspSignatureHelpCustomizer
import com.intellij.platform.lsp.api.customization.LspSignatureHelpSupport
import com.intellij.platform.lsp.api.customization.LspWorkspaceSymbolCustomizer
import com.intellij.platform.lsp.api.customization.LspWorkspaceSymbolSupport
import com.intellij.psi.PsiFile
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.jsonrpc.messages.Either

internal class TintoLspCustomization : LspCustomization() {

  override val formattingCustomizer: LspFormattingCustomizer = object : LspFormattingSupport() {
    // Returns true for every Tinto file whatever the two flags say, so the IDE's own formatter is
    // never used on these files, even when it could format them.
    override fun shouldFormatThisFileExclusivelyByServer(file: VirtualFile, ideCanFormatThisFileItself: Boolean, serverExplicitlyWantsToFormatThisFile: Boolean): Boolean = isTintoFile(file)
  }

  override val semanticTokensCustomizer: LspSemanticTokensCustomizer = object : LspSemanticTokensSupport() {
    override fun shouldAskServerForSemanticTokens(psiFile: PsiFile): Boolean = psiFile.language is TintoLanguage
    // Every token type is resolved together with its modifier list by TintoSemanticColors.key, so
    // the colors shown come from that mapping.
    override fun getTextAttributesKey(tokenType: String, modifiers: List<String>): TextAttributesKey? = TintoSemanticColors.key(tokenType, modifiers)
  }

  override val renameCustomizer: LspRenameCustomizer = object : LspRenameSupport() {
    // Rename through the server is offered only when the PSI file's language is TintoLanguage.
    override fun shouldRunRename(psiFile: PsiFile): Boolean = psiFile.language is TintoLanguage
  }

  override val documentHighlightsCustomizer: LspDocumentHighlightsCustomizer = object : LspDocumentHighlightsSupport() {
    override fun shouldAskServerForDocumentHighlights(psiFile: PsiFile): Boolean = psiFile.language is TintoLanguage
  }

  override val codeActionsCustomizer: LspCodeActionsCustomizer = object : LspCodeActionsSupport() {
    // Server code actions run as refactorings only in files whose language is TintoLanguage.
    override fun shouldRunRefactoring(psiFile: PsiFile): Boolean = psiFile.language is TintoLanguage
  }

  override val documentSymbolCustomizer: LspDocumentSymbolCustomizer = object : LspDocumentSymbolSupport() {
    // Symbols are still taken from the server, but they feed neither the structure view nor the
    // breadcrumbs bar.
    override val structureViewSupport: Boolean = false

    override val breadcrumbsSupport: Boolean = false
  }

  /**
   * Folding ranges are never requested from the server.
   */
  override val foldingRangeCustomizer: LspFoldingRangeCustomizer = LspFoldingRangeDisabled

  override val inlayHintCustomizer: LspInlayHintCustomizer = object : LspInlayHintSupport() {
    override fun shouldAskServerForInlayHints(file: VirtualFile): Boolean = isTintoFile(file)

    // Called for each hint before it is shown. It edits the hint's label in place and always
    // returns true, so no hint is ever hidden.
    override fun shouldDisplayInlayHint(file: VirtualFile, inlayHint: InlayHint): Boolean {
      // A missing label, or a label sent as a list of parts (the right side of the Either), is
      // shown unchanged.
      val labelText = inlayHint.label?.left ?: return true
      // Render the requested padding as thin spaces inside the label text
      val thinSpace = "\u2009"
      // The padding flags are nullable Booleans, so only an explicit true adds a space. The
      // startsWith and endsWith checks stop a second pass over the same hint from adding another
      // one. Example: label "Int" with paddingLeft true and paddingRight null becomes a thin space
      // followed by "Int".
      val prefix = if (inlayHint.paddingLeft == true && !labelText.startsWith(thinSpace)) thinSpace else ""
      val suffix = if (inlayHint.paddingRight == true && !labelText.endsWith(thinSpace)) thinSpace else ""
      // The label is replaced only when a space was added, so hints without padding stay exactly
      // as the server sent them.
      if (prefix.isNotEmpty() || suffix.isNotEmpty()) {
        inlayHint.label = Either.forLeft(prefix + labelText + suffix)
      }
      return true
    }
  }

  /**
   * Signature help, go to type definition and workspace symbols use the platform's default
   * support, with no Tinto file check here.
   */
  override val signatureHelpCustomizer: LspSignatureHelpCustomizer = LspSignatureHelpSupport()

  override val goToTypeDefinitionCustomizer: LspGoToTypeDefinitionCustomizer = LspGoToTypeDefinitionSupport()

  override val workspaceSymbolCustomizer: LspWorkspaceSymbolCustomizer = LspWorkspaceSymbolSupport()

  override val selectionRangeCustomizer: LspSelectionRangeCustomizer = object : LspSelectionRangeSupport() {
    // Selection ranges are requested only for Tinto files.
    override fun shouldAskServerForSelectionRange(file: VirtualFile): Boolean = isTintoFile(file)
  }
}
