/*
 * Stand-in for the IntelliJ platform's FileChooserDescriptorFactory: the usual single-choice file
 * chooser descriptors.
 */
package com.intellij.openapi.fileChooser;

/**
 * This stub's descriptor drops both flags, unlike the platform's, which keeps them.
 */
public final class FileChooserDescriptorFactory {
    private FileChooserDescriptorFactory() {
    }

    public static FileChooserDescriptor singleFile() {
        return new FileChooserDescriptor(true, false);
    }

    public static FileChooserDescriptor createSingleFolderDescriptor() {
        return new FileChooserDescriptor(false, true);
    }

    public static FileChooserDescriptor createSingleFileOrFolderDescriptor() {
        return new FileChooserDescriptor(true, true);
    }
}
