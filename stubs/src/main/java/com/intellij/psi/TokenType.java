/*
 * Stand-in for the IntelliJ platform's TokenType: the language-neutral whitespace and bad-character
 * token types, and the type of the error nodes PsiBuilder makes.
 */
package com.intellij.psi;

import com.intellij.psi.tree.IElementType;

public interface TokenType {
    IElementType WHITE_SPACE = new IElementType("WHITE_SPACE", null);
    IElementType BAD_CHARACTER = new IElementType("BAD_CHARACTER", null);
    IElementType ERROR_ELEMENT = new IElementType("ERROR_ELEMENT", null);
}
