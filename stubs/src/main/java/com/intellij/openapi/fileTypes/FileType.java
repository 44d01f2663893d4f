/*
 * Stand-in for the IntelliJ platform's FileType: a kind of file, with its name, description,
 * default extension and icon.
 */
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

public interface FileType {
    String getName();

    String getDescription();

    String getDefaultExtension();

    Icon getIcon();
}
