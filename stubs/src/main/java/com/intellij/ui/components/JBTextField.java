/*
 * Stand-in for the IntelliJ platform's JBTextField: a Swing text field.
 */
package com.intellij.ui.components;

import javax.swing.JTextField;

public class JBTextField extends JTextField {
}
