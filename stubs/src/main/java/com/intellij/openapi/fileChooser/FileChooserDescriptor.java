/*
 * Stand-in for the IntelliJ platform's FileChooserDescriptor: says what a file chooser lets the user
 * pick, files, folders or both.
 */
package com.intellij.openapi.fileChooser;

public class FileChooserDescriptor {
    public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders) {
    }
}
