/*
 * Stand-in for the IntelliJ platform's ComboBox: a Swing combo box over the given items.
 */
package com.intellij.openapi.ui;

import javax.swing.JComboBox;

public class ComboBox<E> extends JComboBox<E> {
    public ComboBox(E[] items) {
        super(items);
    }
}
