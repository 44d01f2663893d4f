/*
 * Stand-in for the IntelliJ platform's TextFieldWithBrowseButton: a text field with a button that
 * opens a file chooser. Here it is a panel around a real text field; there is no chooser dialog to
 * open, so the browse listener does nothing.
 */
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import java.awt.BorderLayout;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TextFieldWithBrowseButton extends JPanel {
    private final JTextField field = new JTextField();

    public TextFieldWithBrowseButton() {
        super(new BorderLayout());
        add(field, BorderLayout.CENTER);
    }

    public void addBrowseFolderListener(Project project, FileChooserDescriptor descriptor) {
    }

    public String getText() {
        return field.getText();
    }

    public void setText(String text) {
        field.setText(text);
    }
}
