/*
 * Stand-in for the IntelliJ platform's DumbAware: marks an extension as usable while indexes are
 * being built.
 */
package com.intellij.openapi.project;

public interface DumbAware {
}
