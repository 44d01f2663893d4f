/*
 * Stand-in for the IntelliJ platform's FileTemplate: a named template that new files are created
 * from.
 */
package com.intellij.ide.fileTemplates;

public interface FileTemplate {
    String getName();
}
