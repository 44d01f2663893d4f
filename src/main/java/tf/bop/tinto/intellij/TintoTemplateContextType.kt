/*
 * Registers a live-template context named "Tinto" that only allows templates where
 * TintoTemplates.inCode accepts the template's start offset.
 */
package tf.bop.tinto.intellij

import com.intellij.codeInsight.template.TemplateActionContext
import com.intellij.codeInsight.template.TemplateContextType

/** Gates Tinto live templates to in-code positions. */
class TintoTemplateContextType : TemplateContextType("Tinto") {
    override fun isInContext(context: TemplateActionContext) =
        TintoTemplates.inCode(context.file, context.startOffset)
}
