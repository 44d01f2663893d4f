/*
 * Stand-in for the IntelliJ platform's CreateFileFromTemplateDialog: the New File dialog. Only its
 * Builder is used: the action fills in the title and the kinds, each with the template it creates
 * from, and the dialog (the host) implements it.
 */
package com.intellij.ide.actions;

import javax.swing.Icon;

public final class CreateFileFromTemplateDialog {
    private CreateFileFromTemplateDialog() {
    }

    public interface Builder {
        Builder setTitle(String title);

        Builder addKind(String kind, Icon icon, String templateName);
    }
}
