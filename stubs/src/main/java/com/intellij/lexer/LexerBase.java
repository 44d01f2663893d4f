/*
 * Stand-in for the IntelliJ platform's LexerBase: the base class lexers extend.
 */
package com.intellij.lexer;

public abstract class LexerBase extends Lexer {
}
