/*
 * Stand-in for the IntelliJ platform's spellchecker Splitter: how a piece of text is broken into
 * the words that are checked.
 */
package com.intellij.spellchecker.inspections;

public abstract class Splitter {
}
