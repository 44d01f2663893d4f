/*
 * Stand-in for the IntelliJ platform's DefaultLanguageHighlighterColors: the language-neutral
 * attribute keys that languages' own keys fall back to.
 */
package com.intellij.openapi.editor;

import static com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey;

import com.intellij.openapi.editor.colors.TextAttributesKey;

public interface DefaultLanguageHighlighterColors {
    TextAttributesKey KEYWORD = createTextAttributesKey("DEFAULT_KEYWORD");
    TextAttributesKey NUMBER = createTextAttributesKey("DEFAULT_NUMBER");
    TextAttributesKey STRING = createTextAttributesKey("DEFAULT_STRING");
    /**
     * Made without a fallback key in this stub, unlike the platform, where FUNCTION_CALL and name
     * keys such as PARAMETER and LOCAL_VARIABLE fall back to IDENTIFIER; the stub's
     * createTextAttributesKey would drop a fallback anyway.
     */
    TextAttributesKey FUNCTION_CALL = createTextAttributesKey("DEFAULT_FUNCTION_CALL");
    TextAttributesKey VALID_STRING_ESCAPE = createTextAttributesKey("DEFAULT_VALID_STRING_ESCAPE");
    TextAttributesKey INVALID_STRING_ESCAPE = createTextAttributesKey("DEFAULT_INVALID_STRING_ESCAPE");
    TextAttributesKey LINE_COMMENT = createTextAttributesKey("DEFAULT_LINE_COMMENT");
    TextAttributesKey BLOCK_COMMENT = createTextAttributesKey("DEFAULT_BLOCK_COMMENT");
    TextAttributesKey DOC_COMMENT = createTextAttributesKey("DEFAULT_DOC_COMMENT");
    TextAttributesKey OPERATION_SIGN = createTextAttributesKey("DEFAULT_OPERATION_SIGN");
    TextAttributesKey BRACES = createTextAttributesKey("DEFAULT_BRACES");
    TextAttributesKey PARENTHESES = createTextAttributesKey("DEFAULT_PARENTHESES");
    TextAttributesKey BRACKETS = createTextAttributesKey("DEFAULT_BRACKETS");
    TextAttributesKey COMMA = createTextAttributesKey("DEFAULT_COMMA");
    TextAttributesKey SEMICOLON = createTextAttributesKey("DEFAULT_SEMICOLON");
    TextAttributesKey DOT = createTextAttributesKey("DEFAULT_DOT");
    TextAttributesKey IDENTIFIER = createTextAttributesKey("DEFAULT_IDENTIFIER");
    TextAttributesKey FUNCTION_DECLARATION = createTextAttributesKey("DEFAULT_FUNCTION_DECLARATION");
    TextAttributesKey CLASS_NAME = createTextAttributesKey("DEFAULT_CLASS_NAME");
    TextAttributesKey INTERFACE_NAME = createTextAttributesKey("DEFAULT_INTERFACE_NAME");
    TextAttributesKey INSTANCE_FIELD = createTextAttributesKey("DEFAULT_INSTANCE_FIELD");
    TextAttributesKey STATIC_FIELD = createTextAttributesKey("DEFAULT_STATIC_FIELD");
    TextAttributesKey PARAMETER = createTextAttributesKey("DEFAULT_PARAMETER");
    TextAttributesKey CLASS_REFERENCE = createTextAttributesKey("DEFAULT_CLASS_REFERENCE");
    TextAttributesKey PREDEFINED_SYMBOL = createTextAttributesKey("DEFAULT_PREDEFINED_SYMBOL");
    TextAttributesKey LOCAL_VARIABLE = createTextAttributesKey("DEFAULT_LOCAL_VARIABLE");
}
