/*
 * Stand-in for the IntelliJ platform's AnnotationBuilder: one annotation being made, which create
 * adds to the holder.
 */
package com.intellij.lang.annotation;

import com.intellij.openapi.editor.colors.TextAttributesKey;

public interface AnnotationBuilder {
    AnnotationBuilder textAttributes(TextAttributesKey key);

    void create();
}
