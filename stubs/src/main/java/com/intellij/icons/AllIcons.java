/*
 * Stand-in for the IntelliJ platform's AllIcons: the IDE's own icons. Each is a blank 16x16
 * placeholder that prints as its name, such as "Nodes.Function".
 */
package com.intellij.icons;

import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

public final class AllIcons {
    private AllIcons() {
    }

    public static final class Nodes {
        public static final Icon Alias = new Placeholder("Nodes.Alias");
        public static final Icon Class = new Placeholder("Nodes.Class");
        public static final Icon ClassInitializer = new Placeholder("Nodes.ClassInitializer");
        public static final Icon Enum = new Placeholder("Nodes.Enum");
        public static final Icon Field = new Placeholder("Nodes.Field");
        public static final Icon Function = new Placeholder("Nodes.Function");
        public static final Icon Interface = new Placeholder("Nodes.Interface");
        public static final Icon Method = new Placeholder("Nodes.Method");
        public static final Icon Parameter = new Placeholder("Nodes.Parameter");
        public static final Icon Static = new Placeholder("Nodes.Static");
        public static final Icon Test = new Placeholder("Nodes.Test");
        public static final Icon Variable = new Placeholder("Nodes.Variable");

        private Nodes() {
        }
    }

    public static final class RunConfigurations {
        private RunConfigurations() {
        }

        public static final class TestState {
            public static final Icon Run = new Placeholder("RunConfigurations.TestState.Run");
            public static final Icon Run_run = new Placeholder("RunConfigurations.TestState.Run_run");

            private TestState() {
            }
        }
    }

    /** A blank 16x16 icon that prints its name; IconLoader's icons are these too. */
    public static final class Placeholder implements Icon {
        private final String name;

        public Placeholder(String name) {
            this.name = name;
        }

        /**
         * Draws nothing, unlike the platform's icons, which paint their image at x and y.
         */
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
