/*
 * Maps semantic token type names and their modifiers to Tinto color keys. Unknown types, and
 * keywords without the receiver modifier, return null, so no color is applied to them.
 */
package tf.bop.tinto.intellij

import com.intellij.openapi.editor.colors.TextAttributesKey

object TintoSemanticColors {
    fun key(tokenType: String, modifiers: List<String>): TextAttributesKey? {
        // Apart from receiver on keywords, only these two modifiers matter and the rest are
        // ignored. For example, method with declaration and static gives FUNCTION_DECLARATION.
        val declaration = "declaration" in modifiers
        val defaultLibrary = "defaultLibrary" in modifiers
        return when (tokenType) {
            "enumMember" -> TintoColors.ENUM_VARIANT
            "method" -> if (declaration) TintoColors.FUNCTION_DECLARATION else TintoColors.FUNCTION_CALL
            "property" -> TintoColors.FIELD
            "struct", "enum", "class" -> if (declaration) TintoColors.TYPE_DECLARATION else TintoColors.TYPE_REFERENCE
            "type" -> if (defaultLibrary) TintoColors.BUILTIN_TYPE else TintoColors.TYPE_REFERENCE
            "interface" -> if (declaration) TintoColors.TRAIT_DECLARATION else TintoColors.TYPE_REFERENCE
            "typeParameter" -> TintoColors.TYPE_PARAMETER
            "function" -> when {
                // Declaration is checked first, so a function with both declaration and
                // defaultLibrary gets FUNCTION_DECLARATION, not BUILTIN_FUNCTION.
                declaration -> TintoColors.FUNCTION_DECLARATION
                defaultLibrary -> TintoColors.BUILTIN_FUNCTION
                else -> TintoColors.FUNCTION_CALL
            }
            "parameter" -> TintoColors.PARAMETER
            "keyword" -> if ("receiver" in modifiers) TintoColors.RECEIVER else null
            else -> null
        }
    }
}
