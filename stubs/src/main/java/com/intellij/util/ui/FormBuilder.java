/*
 * Stand-in for the IntelliJ platform's FormBuilder: lays out a settings form in a real Swing panel,
 * one row per labelled component, with a tooltip line under a row when given. Each label is a JLabel
 * whose labelFor is its component, so a component can be found by its label.
 */
package com.intellij.util.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class FormBuilder {
    private final JPanel panel = new JPanel(new GridBagLayout());
    private int row;

    private FormBuilder() {
    }

    public static FormBuilder createFormBuilder() {
        return new FormBuilder();
    }

    public FormBuilder addLabeledComponent(String labelText, JComponent component) {
        JLabel label = new JLabel(labelText);
        label.setLabelFor(component);
        panel.add(label, constraints(0, 1, 0));
        panel.add(component, constraints(1, 1, 0));
        row++;
        return this;
    }

    public FormBuilder addTooltip(String text) {
        panel.add(new JLabel(text), constraints(1, 1, 0));
        row++;
        return this;
    }

    public FormBuilder addComponentFillVertically(JComponent component, int verticalSpace) {
        GridBagConstraints c = constraints(0, 2, 1);
        c.fill = GridBagConstraints.BOTH;
        c.insets.top = verticalSpace;
        panel.add(component, c);
        row++;
        return this;
    }

    public JPanel getPanel() {
        return panel;
    }

    private GridBagConstraints constraints(int column, int width, double weighty) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = row;
        c.gridwidth = width;
        c.weightx = column == 0 && width == 1 ? 0 : 1;
        c.weighty = weighty;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        return c;
    }
}
