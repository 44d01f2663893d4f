/*
 * Stand-in for the IntelliJ platform's TemplateContextType: a named live-template context that says
 * whether templates apply at a place.
 */
package com.intellij.codeInsight.template;

public abstract class TemplateContextType {
    private final String presentableName;

    protected TemplateContextType(String presentableName) {
        this.presentableName = presentableName;
    }

    public String getPresentableName() {
        return presentableName;
    }

    public abstract boolean isInContext(TemplateActionContext context);
}
