/*
 * Stand-in for the IntelliJ platform's RunLineMarkerContributor: an extension that answers, for
 * each PSI element, the run marker shown in the gutter beside it (null: none). The marker here is
 * its icon; the run actions of the executors are the IDE's, which the host does not show.
 */
package com.intellij.execution.lineMarker;

import com.intellij.psi.PsiElement;
import javax.swing.Icon;

public abstract class RunLineMarkerContributor {
    public abstract Info getInfo(PsiElement element);

    /** A gutter marker offering the executors' run actions. */
    protected static Info withExecutorActions(Icon icon) {
        return new Info(icon);
    }

    /** One gutter marker. */
    public static class Info {
        public final Icon icon;

        public Info(Icon icon) {
            this.icon = icon;
        }
    }
}
