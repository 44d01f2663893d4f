/*
 * Stand-in for the IntelliJ platform's HyperlinkInfo: what a link in the console leads to. The host
 * has no editor to navigate in, so it only reads what a link holds.
 */
package com.intellij.execution.filters;

public interface HyperlinkInfo {
}
