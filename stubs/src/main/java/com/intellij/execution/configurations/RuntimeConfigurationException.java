/*
 * Stand-in for the IntelliJ platform's RuntimeConfigurationException: a run configuration's check
 * failed, and the message says why.
 */
package com.intellij.execution.configurations;

public class RuntimeConfigurationException extends Exception {
    public RuntimeConfigurationException(String message) {
        super(message);
    }
}
