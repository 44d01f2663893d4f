/*
 * Stand-in for the IntelliJ platform's AnnotationHolder: collects the annotations an annotator
 * makes for the element it is given. The host implements it.
 */
package com.intellij.lang.annotation;

public interface AnnotationHolder {
    /** Starts an annotation with no message, over the element being annotated. */
    AnnotationBuilder newSilentAnnotation(HighlightSeverity severity);
}
